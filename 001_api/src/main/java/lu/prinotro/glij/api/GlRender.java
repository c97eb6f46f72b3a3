package lu.prinotro.glij.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates methods that specify the implementation for a GPU rendering step
 * (fragment or vertex shader). The version and profile correspond to GLSL
 * (OpenGL Shading Language) version and profile.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface GlRender {

	/**
	 * GLSL version number; defaults to 460.
	 */
	public int version() default 460;

	/**
	 * GLSL profile name; defaults to "core".
	 */
	public String profile() default "core";

}
