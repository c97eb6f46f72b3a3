package lu.prinotro.glij.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Specifies the GPU workgroup size for a compute kernel. */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface GroupSize {

	// Each axis defaults to 1, so setting only x gives an x-by-1-by-1 group.
	public int x() default 1;

	public int y() default 1;

	public int z() default 1;

}
