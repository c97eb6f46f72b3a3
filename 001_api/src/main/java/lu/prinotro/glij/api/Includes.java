/*
 * Container that the compiler builds when Include is repeated on one method or type; kept only in
 * source.
 */
package lu.prinotro.glij.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Container for multiple {@link Include @Include} annotations. */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Includes {

	public Include[] value();

}
