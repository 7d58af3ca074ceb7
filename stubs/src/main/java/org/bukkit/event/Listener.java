// Stand-in for the Paper API (not served by any registry): only the members ObnoLin calls.
package org.bukkit.event;

public interface Listener {
}
