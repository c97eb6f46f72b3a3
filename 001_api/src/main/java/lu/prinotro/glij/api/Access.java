/*
 * Parameter annotation holding one AccessMode, kept only in source, so run-time reflection cannot
 * see it.
 */
package lu.prinotro.glij.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the access mode of a parameter.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.PARAMETER})
public @interface Access {

	public AccessMode value() default AccessMode.READ_WRITE;

}
