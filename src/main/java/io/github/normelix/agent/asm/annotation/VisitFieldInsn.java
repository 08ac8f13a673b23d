/*
 * Runtime-retained method annotation describing a field instruction by opcode, owner, name and
 * descriptor; it is not repeatable, so one method carries at most one.
 */
package io.github.normelix.agent.asm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NotNull;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface VisitFieldInsn {
    
    int opcode() default -1;
    
    @NotNull
    String owner() default "";
    
    @NotNull
    String name() default "";
    
    @NotNull
    String descriptor() default "";
}
