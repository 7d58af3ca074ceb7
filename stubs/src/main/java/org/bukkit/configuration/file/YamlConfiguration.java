// Stand-in for the Paper API (not served by any registry): only the members ObnoLin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A configuration read from and written to a YAML file by SnakeYAML.
 */
public class YamlConfiguration extends FileConfiguration {

    /**
     * An unreadable file gives an empty configuration, with the reason on standard error.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            if (new Yaml().load(reader) instanceof Map<?, ?> map) {
                config.values.putAll(withStringKeys(map));
            }
        } catch (IOException | YAMLException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    /**
     * YAML reads a key such as 2: as a number; paths name every key as text.
     */
    private static Map<String, Object> withStringKeys(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((key, value) -> copy.put(String.valueOf(key), value instanceof Map<?, ?> inner ? withStringKeys(inner) : value));
        return copy;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(values));
    }
}
