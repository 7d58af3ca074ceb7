// Stand-in for the Paper API (not served by any registry): only the members ObnoLin calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

/**
 * What a plug-in's plugin.yml says: name, version, main class and command names.
 */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Set<String> commands;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> yaml = new Yaml().load(stream);
        name = String.valueOf(yaml.get("name"));
        version = String.valueOf(yaml.get("version"));
        main = String.valueOf(yaml.get("main"));
        commands = ((Map<String, Object>) yaml.getOrDefault("commands", Map.of())).keySet();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Set<String> getCommands() {
        return commands;
    }
}
