package lu.prinotro.glij.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the vertex attribute location for a parameter.
 *
 * @see GlRender GlRender for vertex inputs.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.PARAMETER})
public @interface AttributeLocation {

	/** @return the attribute location index */
	public int value();

}
