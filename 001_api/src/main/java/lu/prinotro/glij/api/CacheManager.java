package lu.prinotro.glij.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Controls caching of the kernel implementation.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface CacheManager {

	/**
	 * The cache file or key to use; empty by default.
	 * @return cache identifier.
	 */
	public String value() default "";

}
