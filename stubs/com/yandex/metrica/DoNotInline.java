/*
 * Stand-in for the AppMetrica SDK's DoNotInline annotation (an analytics service, not rebuilt
 * here): it marks classes whose calls must stay out of line, and does nothing else.
 */
package com.yandex.metrica;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface DoNotInline {
}
