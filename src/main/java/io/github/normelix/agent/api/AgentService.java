/*
 * Plugin hook, found through ServiceLoader, that registers mixins during agent startup.
 */
package io.github.normelix.agent.api;

import io.github.normelix.agent.asm.MixinCollection;

import org.jetbrains.annotations.NotNull;

public interface AgentService {
    
    void initialize(@NotNull MixinCollection mixins);
}
