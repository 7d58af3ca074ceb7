// Stand-in for the Paper API (not served by any registry): only the members ObnoLin calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {

    PluginManager getPluginManager();

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    Collection<? extends Player> getOnlinePlayers();

    void broadcast(Component message);
}
