/*
 * Marker annotation with no attributes, allowed on classes and methods and kept at runtime so its
 * presence can be checked by reflection.
 */
package com.github.melrevia.web.advice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface NotWrapResponseBody {
}
