// Stand-in for the Paper API (not served by any registry): only the members ObnoLin calls.
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    /**
     * The name declared in plugin.yml, whatever label or namespace was typed.
     */
    public String getName() {
        return name;
    }
}
