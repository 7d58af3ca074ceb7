// Stand-in for the Paper API (not served by any registry): only the members ObnoLin calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * A line a player typed that starts with a slash, before its command runs.
 */
public class PlayerCommandPreprocessEvent {

    private final Player player;
    private final String message;
    private boolean cancelled;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
