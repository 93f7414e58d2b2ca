/*
 * Runtime-retained annotation for method parameters that carries one int value, which defaults to
 * 0.
 */
package com.tencent.wecomic.net.ann;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface CachePolicy {
    int value() default 0;
}
