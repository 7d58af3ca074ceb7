// Stand-in for the Paper API (not served by any registry): only the members ObnoLin calls.
package org.bukkit.event;

/**
 * Handlers run in this order, LOWEST first.
 */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
