/*
 * Starts the agent before the application's main method: it loads and re-saves the configuration,
 * lets each AgentService found by ServiceLoader register mixins into one shared MixinCollection,
 * then installs the transformer built from that collection.
 */
package io.github.normelix.agent;

import io.github.normelix.agent.api.AgentService;
import io.github.normelix.agent.asm.MixinCollection;
import io.github.normelix.agent.configuration.Configuration;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.ServiceLoader;

public class Main {
    
    private static final ServiceLoader<AgentService> AGENT_SERVICES = ServiceLoader.load(AgentService.class);
    
    public static void premain(String agentArgs, Instrumentation inst) throws IOException {
        Configuration configuration = new Configuration();
        configuration.loadConfiguration();
        configuration.saveConfiguration();
        
        MixinCollection mixins = new MixinCollection(configuration.getOverrideConfig());
        for (AgentService service : AGENT_SERVICES) {
            service.initialize(mixins);
        }
        
        // The transformer is built only after every service has registered, and it is marked
        // retransformation-capable only when the JVM supports that.
        inst.addTransformer(mixins.buildMixinTransformer(), inst.isRetransformClassesSupported());
    }
}
