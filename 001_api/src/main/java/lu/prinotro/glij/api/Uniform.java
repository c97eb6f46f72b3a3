package lu.prinotro.glij.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps an argument of the kernel function to a GLSL uniform variable.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.PARAMETER)
public @interface Uniform {

	/**
	 * Optional name to be used in the generated shader.
	 *
	 * @return uniform variable name
	 */
	public String name() default "";

	/**
	 * Optional default value (in GLSL syntax) to be used in the generated shader.
	 *
	 * @return GLSL default value
	 */
	public String defaultValue() default "";

}
