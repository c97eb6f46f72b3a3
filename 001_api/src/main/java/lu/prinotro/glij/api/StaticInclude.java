package lu.prinotro.glij.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies external static shader code to be included before the main kernel code.
 *
 * @see StaticIncludes StaticIncludes for multiple includes.
 * @see GlRender GlRender
 * @see GlCompute GlCompute
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.TYPE})
@Repeatable(StaticIncludes.class)
public @interface StaticInclude {

	/**
	 * Path to the shader source file.
	 *
	 * @return file path.
	 */
	public String path() default "";

	/**
	 * Shader class type to inline its code.
	 *
	 * @return shader class.
	 */
	public Class<?> type() default Void.class;

	/**
	 * Name of method in the specified shader class to inline.
	 *
	 * @return method name.
	 */
	public String methodName() default "";

}
