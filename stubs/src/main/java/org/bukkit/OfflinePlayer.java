// Stand-in for the Paper API (not served by any registry): only the members ObnoLin calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

    UUID getUniqueId();

    /**
     * Null for an id the server has no name for.
     */
    String getName();

    /**
     * The online player with this id, or null.
     */
    Player getPlayer();
}
