package lu.prinotro.glij.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a Java type or method to a GLSL type or function.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER})
public @interface GpuType {

	/**
	 * Returns the corresponding GLSL type or function name.
	 *
	 * @return the GPU type mapping
	 */
	String value();

}
