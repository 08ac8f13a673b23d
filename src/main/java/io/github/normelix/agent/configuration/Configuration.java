/*
 * Holds the override properties read from and written to agent.properties in the working
 * directory. getOverrideConfig returns the same live object, so a later load changes what its
 * holders see.
 */
package io.github.normelix.agent.configuration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class Configuration {
    
    private static final Path FILE = Path.of("agent.properties");
    
    private final Properties overrideConfig = new Properties();
    
    public void loadConfiguration() throws IOException {
        // A missing file leaves the properties empty instead of failing.
        if (Files.exists(FILE)) {
            try (var in = Files.newInputStream(FILE)) {
                overrideConfig.load(in);
            }
        }
    }
    
    public void saveConfiguration() throws IOException {
        try (var out = Files.newOutputStream(FILE)) {
            overrideConfig.store(out, null);
        }
    }
    
    @NotNull
    public Properties getOverrideConfig() {
        return overrideConfig;
    }
}
