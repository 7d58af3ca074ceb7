// Stand-in for the Paper API (not served by any registry): only the members ObnoLin calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
