package lu.prinotro.glij.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates methods that specify the GPU compute kernel (GLSL implementation).
 * The version and profile correspond to the GLSL (OpenGL Shading Language)
 * version and profile.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface GlCompute {

	/**
	 * GLSL version number; defaults to 460.
	 */
	public int version() default 460;

	/**
	 * GLSL profile name; defaults to "core".
	 */
	public String profile() default "core";

}
