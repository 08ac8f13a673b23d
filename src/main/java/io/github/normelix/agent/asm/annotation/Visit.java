/*
 * Runtime-retained type annotation describing a class header to target: version, access flags,
 * name, signature, superclass and interfaces.
 */
package io.github.normelix.agent.asm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NotNull;

@Repeatable(Visit.List.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Visit {
    
    int version() default -1;
    
    int access() default -1;
    
    @NotNull
    String name() default "";
    
    @NotNull
    String signature() default "";
    
    @NotNull
    String superName() default "";
    
    @NotNull
    String[] interfaces() default {};
    
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface List {
        
        @NotNull
        Visit[] value();
    }
}
