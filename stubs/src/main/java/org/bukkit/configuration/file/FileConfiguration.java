// Stand-in for the Paper API (not served by any registry): only the members ObnoLin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    protected FileConfiguration() {
        super(new LinkedHashMap<>());
    }

    public abstract void save(File file) throws IOException;
}
