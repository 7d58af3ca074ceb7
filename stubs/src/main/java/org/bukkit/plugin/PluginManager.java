// Stand-in for the Paper API (not served by any registry): only the members ObnoLin calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginManager {

    /**
     * Registers every method of the listener marked with EventHandler.
     */
    void registerEvents(Listener listener, JavaPlugin plugin);
}
