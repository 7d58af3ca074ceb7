/*
 * Appends one line per player command to a dated log file under the plugin's data folder, after
 * masking the arguments of configured commands. logCommand reads the enabled flag, the folder name
 * and, through sanitizeCommand, the ignored-command list from the config on every call.
 * sanitizeCommand is public and can mask a command without writing anything.
 */
package com.obnolin.managers;

import com.obnolin.ObnoLin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;

public class CommandLogger {

    private final ObnoLin plugin;
    /**
     * Timestamp written at the start of each record.
     */
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Date part of the file name, so each local day gets its own log file.
     */
    private final DateTimeFormatter fileDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public CommandLogger(ObnoLin plugin) {
        this.plugin = plugin;
    }

    public void logCommand(Player player, String command) {
        // Logging is on when the key is missing.
        if (!plugin.getConfig().getBoolean("command-logging.enabled", true)) {
            return;
        }

        if (command == null || command.trim().isEmpty()) {
            return;
        }

        // Sanitize the command (mask secret arguments/passwords)
        String sanitizedCommand = sanitizeCommand(command);

        // Ensure log directory exists
        String subFolderName = plugin.getConfig().getString("command-logging.log-folder", "logs");
        // The folder is resolved inside the plugin data folder, and mkdirs also creates the data
        // folder itself if it is absent.
        File logsDir = new File(plugin.getDataFolder(), subFolderName);
        if (!logsDir.exists()) {
            logsDir.mkdirs();
        }

        // Generate filename with date stamp: commands-yyyy-MM-dd.log
        String todayStr = LocalDate.now().format(fileDateFormatter);
        File targetFile = new File(logsDir, "commands-" + todayStr + ".log");

        // Format Log Record: [timestamp] Player: name (UUID: uuid) | Command: /command
        String timestamp = LocalDateTime.now().format(timeFormatter);
        String logLine = String.format("[%s] Player: %s (UUID: %s) | Command: %s", 
                timestamp, player.getName(), player.getUniqueId(), sanitizedCommand);

        // Append the record to the daily log file
        try (PrintWriter writer = new PrintWriter(new FileWriter(targetFile, true))) {
            writer.println(logLine);
        } catch (IOException e) {
            // A failure is only logged as a warning and is not rethrown, so the calling event
            // handler carries on.
            plugin.getLogger().warning("Failed to log command to " + targetFile.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Returns the trimmed command, or, for a command matching an ignored-commands entry, its first
     * word followed by eight asterisks; null gives an empty string.
     */
    public String sanitizeCommand(String rawCommand) {
        if (rawCommand == null) return "";
        
        String trimmed = rawCommand.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);

        List<String> ignoredCommands = plugin.getConfig().getStringList("command-logging.ignored-commands");
        for (String ignoredCmd : ignoredCommands) {
            if (ignoredCmd == null || ignoredCmd.trim().isEmpty()) continue;
            String lowerIgnored = ignoredCmd.trim().toLowerCase(Locale.ROOT);

            // Check if command starts with the configured sensitive prefix/word
            if (lower.equals(lowerIgnored) || lower.startsWith(lowerIgnored + " ")) {
                // Find index of first space to split command from arguments
                int spaceIndex = trimmed.indexOf(' ');
                // An exact match has no arguments and so no space; it falls through and is
                // returned unchanged. For example, entry "/login" turns "/LOGIN secret" into
                // "/LOGIN ********", keeping the command word's original case.
                if (spaceIndex != -1) {
                    // Mask arguments but keep spacing pattern: "/login ********"
                    String baseCmd = trimmed.substring(0, spaceIndex);
                    return baseCmd + " ********";
                }
            }
        }

        return trimmed;
    }
}
