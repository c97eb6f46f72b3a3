package lu.prinotro.glij.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Specifies the memory layout for buffer arguments. */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.PARAMETER})
public @interface Layout {

	/**
	 * Returns the layout string (default is "std430").
	 *
	 * @return layout specifier
	 */
	public String value() default "std430";

}
