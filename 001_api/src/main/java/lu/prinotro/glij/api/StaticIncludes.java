/*
 * Container that the compiler creates when StaticInclude is repeated on one method or type.
 */
package lu.prinotro.glij.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Container for multiple {@link StaticInclude @StaticInclude} annotations. */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface StaticIncludes {

	// Holds the repeated entries in the order they were written.
	public StaticInclude[] value();

}
