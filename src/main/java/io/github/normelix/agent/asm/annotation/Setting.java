/*
 * Runtime-retained annotation that attaches a setting key to a type, method or field, with an
 * inherit flag that is true unless set.
 */
package io.github.normelix.agent.asm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NotNull;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
public @interface Setting {
    
    @NotNull
    String value();
    
    boolean inherit() default true;
}
