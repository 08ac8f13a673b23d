/*
 * Tests the agent end to end, with this class acting as the mixin: it carries the @Visit filters
 * and three hooks that log to EVENTS. Target is the Runnable the hooks are inserted into. The
 * helper run transforms a class file, loads the result as a hidden class and runs it, so EVENTS
 * records the order in which the hooks and the original code ran.
 */
package io.github.normelix.agent;

import io.github.normelix.agent.api.AgentService;
import io.github.normelix.agent.asm.MixinCollection;
import io.github.normelix.agent.asm.annotation.*;
import io.github.normelix.agent.asm.exception.MixinException;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Neither tested class is named demo/None, so Target matches only through the second filter, whose
 * interface list must be exactly java/lang/Runnable.
 */
@Setting("agent")
@Visit(name = "demo/None")
@Visit(interfaces = "java/lang/Runnable")
public class AgentTest implements AgentService {
    
    /**
     * Shared log written by the hooks and by Target; run clears it before each use.
     */
    static final StringBuilder EVENTS = new StringBuilder();
    
    static class Target implements Runnable {
        
        static int length;
        
        @Override
        public void run() {
            EVENTS.append("run ");
            // This gives the call hook an EVENTS.length() invocation and the field hook a write to
            // length, both after "run " is logged.
            length = EVENTS.length();
        }
    }
    
    @Override
    public void initialize(@NotNull MixinCollection mixins) {
        mixins.addMixin(AgentTest.class);
    }
    
    @VisitMethod(name = "run")
    public static void start() {
        EVENTS.append("start ");
    }
    
    @Setting("field")
    @VisitFieldInsn(name = "length")
    public static void field() {
        EVENTS.append("field ");
    }
    
    /**
     * Because inherit is false, this hook stays on when "agent" is false. It runs before the
     * length() call inside run, not at the start of run.
     */
    @Setting(value = "call", inherit = false)
    @VisitMethod(name = "run")
    @VisitMethodInsn(name = "length")
    public static void call() {
        EVENTS.append("call ");
    }
    
    @Test
    public void premainInsertsHooksAndKeepsConfiguration() throws Exception {
        Path file = Path.of("agent.properties");
        Files.writeString(file, "kept=yes\n");
        ClassFileTransformer[] installed = new ClassFileTransformer[1];
        // The proxy stores the first argument of any call that has arguments as the installed
        // transformer, and returns a boolean for every call.
        Main.premain(null, (Instrumentation) Proxy.newProxyInstance(null, new Class<?>[] {Instrumentation.class}, (proxy, method, args) -> args != null && (installed[0] = (ClassFileTransformer) args[0]) != null));
        assertEquals("start run call field ", run(installed[0], "AgentTest$Target"));
        // AgentTest implements AgentService, not Runnable, so no @Visit matches and the
        // transformer returns null.
        assertNull(run(installed[0], "AgentTest"));
        assertTrue(Files.readString(file).contains("kept=yes"));
    }
    
    @Test
    public void mixinRules() throws Exception {
        Properties config = new Properties();
        config.setProperty("agent", "false");
        MixinCollection mixins = new MixinCollection(config);
        // Target has no @Visit, so it is rejected with its name in the message.
        assertTrue(assertThrows(MixinException.class, () -> mixins.addMixin(Target.class)).getMessage().contains("Target"));
        mixins.addMixin(AgentTest.class);
        // With agent=false, start (which has no setting) and field (which does not set
        // inherit=false) drop out, leaving only call.
        assertEquals("run call ", run(mixins.buildMixinTransformer(), "AgentTest$Target"));
    }
    
    @Nullable
    private static String run(@NotNull ClassFileTransformer transformer, @NotNull String name) throws Exception {
        EVENTS.setLength(0);
        byte[] bytes = transformer.transform(null, null, null, null, AgentTest.class.getResourceAsStream(name + ".class").readAllBytes());
        if (bytes == null) {
            return null;
        }
        ((Runnable) MethodHandles.lookup().defineHiddenClass(bytes, true).lookupClass().getDeclaredConstructor().newInstance()).run();
        return EVENTS.toString();
    }
}
