package lu.prinotro.glij.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a compute kernel invocation as blocking. When applied to a parameter,
 * it specifies that the kernel call will wait until completion.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface Blocking {

	/** @return true if the call is blocking (default is true). */
	public boolean value() default true;

}
