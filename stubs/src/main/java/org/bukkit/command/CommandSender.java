// Stand-in for the Paper API (not served by any registry): only the members ObnoLin calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/**
 * Receives messages through Audience.sendMessage(Component).
 */
public interface CommandSender extends Audience {

    boolean hasPermission(String permission);

    String getName();
}
