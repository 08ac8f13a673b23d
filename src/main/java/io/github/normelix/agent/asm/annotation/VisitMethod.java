/*
 * Runtime-retained method annotation describing a method to target by access flags, name,
 * descriptor, signature and declared exceptions.
 */
package io.github.normelix.agent.asm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NotNull;

@Repeatable(VisitMethod.List.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface VisitMethod {
    
    int access() default -1;
    
    @NotNull
    String name() default "";
    
    @NotNull
    String descriptor() default "";
    
    @NotNull
    String signature() default "";
    
    @NotNull
    String[] exceptions() default {};
    
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface List {
        
        @NotNull
        VisitMethod[] value();
    }
}
