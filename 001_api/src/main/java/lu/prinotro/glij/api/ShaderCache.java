package lu.prinotro.glij.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Controls caching of the shader implementation.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface ShaderCache {

	/**
	 * The cache file location to use; empty by default.
	 * @return cache file location identifier.
	 */
	public String value() default "";

}
