// Stand-in for the Paper API (not served by any registry): only the members ObnoLin calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {

    boolean isOnline();
}
