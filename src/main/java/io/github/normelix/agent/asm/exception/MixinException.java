/*
 * Unchecked exception for mixin errors, so callers need no throws clause; each constructor accepts
 * a null message or cause.
 */
package io.github.normelix.agent.asm.exception;

import org.jetbrains.annotations.Nullable;

public class MixinException extends RuntimeException {
    
    public MixinException(@Nullable String message) {
        super(message);
    }
    
    public MixinException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }
    
    public MixinException(@Nullable Throwable cause) {
        super(cause);
    }
}
