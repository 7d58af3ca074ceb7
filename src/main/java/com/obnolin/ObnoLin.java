package com.obnolin;

import com.obnolin.commands.ObnoLinCommand;
import com.obnolin.listeners.ChatListener;
import com.obnolin.managers.CommandLogger;
import com.obnolin.managers.FilterManager;
import com.obnolin.managers.MuteManager;
import com.obnolin.managers.SpamManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point. It builds the managers, registers the chat listener, and routes
 * /obnolin, /mute and /unmute to a single shared executor.
 */
public class ObnoLin extends JavaPlugin {

    private FilterManager filterManager;
    private MuteManager muteManager;
    private SpamManager spamManager;
    private CommandLogger commandLogger;

    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacyAmpersand();

    @Override
    public void onEnable() {
        // Save the default config.yml if it doesn't exist
        saveDefaultConfig();

        // Initialize Managers
        muteManager = new MuteManager(this);
        // The managers are assigned before the listener and the command executor are registered.
        // Both receive this plugin, and an event or command could reach a getter as soon as
        // registration is done.
        filterManager = new FilterManager(this);
        spamManager = new SpamManager(this);
        commandLogger = new CommandLogger(this);

        // Register Events
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);

        // Register Commands
        ObnoLinCommand commandExecutor = new ObnoLinCommand(this);
        // getCommand returns null when the command is not declared in plugin.yml. Each command is
        // checked on its own so one missing entry does not stop the others from being wired.
        if (getCommand("obnolin") != null) {
            getCommand("obnolin").setExecutor(commandExecutor);
            getCommand("obnolin").setTabCompleter(commandExecutor);
        }
        if (getCommand("mute") != null) {
            getCommand("mute").setExecutor(commandExecutor);
            getCommand("mute").setTabCompleter(commandExecutor);
        }
        if (getCommand("unmute") != null) {
            getCommand("unmute").setExecutor(commandExecutor);
            getCommand("unmute").setTabCompleter(commandExecutor);
        }

        // Plugin loaded log message
        getLogger().info("========================================");
        getLogger().info(" ObnoLin v" + getDescription().getVersion() + " Enabled!");
        getLogger().info(" Smart Filter, Standalone Mute & Anti-Spam Active.");
        getLogger().info(" Command Logger (logs/) Active.");
        getLogger().info(" Made by ExampleDev");
        getLogger().info("========================================");
    }

    @Override
    public void onDisable() {
        // This stays null if onEnable stopped before the managers were created.
        if (muteManager != null) {
            muteManager.saveMutes();
        }
        getLogger().info("ObnoLin disabled. Mute data saved successfully.");
    }

    public FilterManager getFilterManager() {
        return filterManager;
    }

    public MuteManager getMuteManager() {
        return muteManager;
    }

    public SpamManager getSpamManager() {
        return spamManager;
    }

    public CommandLogger getCommandLogger() {
        return commandLogger;
    }

    /**
     * Parses messages from config supporting both MiniMessage tags and legacy ampersand color codes (&c).
     * Automatically adds the plugin prefix from config (if not already included).
     */
    public Component parseMessage(String input) {
        return parseMessage(input, true);
    }

    /**
     * Parses messages from config supporting both MiniMessage tags and legacy ampersand color codes (&c).
     * Automatically adds the plugin prefix from config if requested (and if not already included).
     */
    public Component parseMessage(String input, boolean addPrefix) {
        // A missing config key reaches here as null and produces an empty component instead of
        // throwing.
        if (input == null || input.isEmpty()) return Component.empty();

        String prefix = getConfig().getString("messages.prefix", "");
        String fullInput = input;

        // Prepend prefix if requested and not already present
        if (addPrefix && !prefix.isEmpty() && !input.startsWith(prefix) && !input.contains("[ObnoLin]") && !input.contains("ObnoLin")) {
            // The prefix is skipped whenever the text mentions ObnoLin anywhere. For example,
            // the help header "=== ObnoLin v..." never gets a prefix.
            fullInput = prefix + input;
        }

        // If the string contains any ampersand, treat it as legacy
        if (fullInput.contains("&")) {
            // Any '&', including one inside the prefix, sends the whole string through the legacy
            // serializer. MiniMessage tags in that same string are then shown as literal text.
            return legacySerializer.deserialize(fullInput);
        }

        // Otherwise, parse as MiniMessage
        try {
            return miniMessage.deserialize(fullInput);
        } catch (Exception e) {
            // Fallback to legacy if MiniMessage fails
            return legacySerializer.deserialize(fullInput);
        }
    }
}
