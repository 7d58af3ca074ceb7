/*
 * Turns /mute, /unmute and /obnolin subcommands into calls on the plugin's MuteManager and
 * FilterManager, and offers tab completion for the same commands. Each branch checks permission
 * first, then argument count, and then hands the parsed arguments to a private handler. Every
 * reply passes through the plugin's parseMessage, so config text and the inline MiniMessage
 * strings are formatted the same way. The shortcut commands take the player as args[0], while
 * /obnolin subcommands move everything one place right. That is why the mute branch copies args
 * from index 1 before calling the same handler. The class keeps no state beyond the plugin
 * reference.
 */
package com.obnolin.commands;

import com.obnolin.ObnoLin;
import com.obnolin.managers.MuteManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A single executor and tab completer shared by /obnolin, /mute and /unmute. It dispatches on
 * the command's name, so a namespaced label or an alias reaches the same branch.
 */
public class ObnoLinCommand implements CommandExecutor, TabCompleter {

    /**
     * The only state here: it supplies config, managers and message formatting, and each handler
     * fetches the managers through it at call time.
     */
    private final ObnoLin plugin;

    public ObnoLinCommand(ObnoLin plugin) {
        this.plugin = plugin;
    }

    /**
     * A sender with only obnolin.admin passes every check in both onCommand and onTabComplete, and
     * sees every help line and every suggestion.
     */
    private boolean hasPermission(CommandSender sender, String permission) {
        // obnolin.admin grants every sub-permission checked in this class.
        return sender.hasPermission("obnolin.admin") || sender.hasPermission(permission);
    }

    /**
     * Every path returns true, so Bukkit never falls back to the usage text from the plugin
     * descriptor; usage and error replies are sent from here instead. The shortcut checks come
     * before the /obnolin logic because all three commands share this executor.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Handle shortcut commands /mute and /unmute
        if (command.getName().equalsIgnoreCase("mute")) {
            // Permission is tested before argument count, so a sender without the node gets the
            // no-permission reply even when the player name is also missing. If
            // messages.no-permission is absent, getString returns null and parseMessage turns it
            // into an empty component.
            if (!hasPermission(sender, "obnolin.mute")) {
                sender.sendMessage(plugin.parseMessage(plugin.getConfig().getString("messages.no-permission")));
                return true;
            }
            if (args.length < 1) {
                sender.sendMessage(plugin.parseMessage("<yellow>Usage: /mute <player> [10m/2h/1d/1w] [reason]</yellow>"));
                return true;
            }
            handleStaffMute(sender, args);
            return true;
        }

        if (command.getName().equalsIgnoreCase("unmute")) {
            if (!hasPermission(sender, "obnolin.unmute")) {
                sender.sendMessage(plugin.parseMessage(plugin.getConfig().getString("messages.no-permission")));
                return true;
            }
            if (args.length < 1) {
                sender.sendMessage(plugin.parseMessage("<yellow>Usage: /unmute <player></yellow>"));
                return true;
            }
            handleUnmute(sender, args[0]);
            return true;
        }

        // Main /obnolin command logic
        if (args.length == 0) {
            sendHelpMenu(sender);
            return true;
        }

        // Lowercased so /obnolin RELOAD and /obnolin reload reach the same case; the player
        // argument after it keeps its case.
        String subCommand = args[0].toLowerCase();
        switch (subCommand) {
            case "reload":
                if (!hasPermission(sender, "obnolin.reload")) {
                    sender.sendMessage(plugin.parseMessage(plugin.getConfig().getString("messages.no-permission")));
                    return true;
                }
                // The config is reread before loadPatterns, so anything loadPatterns takes from
                // getConfig sees the new file rather than the cached one.
                plugin.reloadConfig();
                plugin.getFilterManager().loadPatterns();
                sender.sendMessage(plugin.parseMessage(plugin.getConfig().getString("messages.reload-success")));
                break;

            case "mute":
                if (!hasPermission(sender, "obnolin.mute")) {
                    sender.sendMessage(plugin.parseMessage(plugin.getConfig().getString("messages.no-permission")));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(plugin.parseMessage("<yellow>Usage: /obnolin mute <player> [10m/2h/1d/1w] [reason]</yellow>"));
                    return true;
                }
                // Pass arguments starting from args[1] to handleStaffMute
                String[] muteArgs = Arrays.copyOfRange(args, 1, args.length);
                // For example /obnolin mute Steve 2h spam becomes [Steve, 2h, spam], the same
                // shape /mute Steve 2h spam delivers.
                handleStaffMute(sender, muteArgs);
                break;

            // reset is accepted here as a second name, but tab completion offers only
            // resetviolations.
            case "resetviolations":
            case "reset":
                if (!hasPermission(sender, "obnolin.resetviolations")) {
                    sender.sendMessage(plugin.parseMessage(plugin.getConfig().getString("messages.no-permission")));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(plugin.parseMessage("<yellow>Usage: /obnolin resetviolations <player></yellow>"));
                    return true;
                }
                handleResetViolations(sender, args[1]);
                break;

            case "unmute":
                if (!hasPermission(sender, "obnolin.unmute")) {
                    sender.sendMessage(plugin.parseMessage(plugin.getConfig().getString("messages.no-permission")));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(plugin.parseMessage("<yellow>Usage: /obnolin unmute <player></yellow>"));
                    return true;
                }
                handleUnmute(sender, args[1]);
                break;

            case "mutelist":
            case "list":
                if (!hasPermission(sender, "obnolin.mutelist")) {
                    sender.sendMessage(plugin.parseMessage(plugin.getConfig().getString("messages.no-permission")));
                    return true;
                }
                handleMuteList(sender);
                break;

            // An unknown word shows the help menu instead of an error, just as a bare /obnolin
            // does above.
            default:
                sendHelpMenu(sender);
                break;
        }
        return true;
    }

    /**
     * The header and the two closing lines go to every sender, and each command line appears only
     * when hasPermission passes. hasAny adds the no-permission notice when no line was shown. The
     * header mentions ObnoLin, so parseMessage leaves it unprefixed, while the closing lines get
     * the configured prefix.
     */
    private void sendHelpMenu(CommandSender sender) {
        boolean hasAny = false;
        sender.sendMessage(plugin.parseMessage("<gradient:#FF416C:#FF4B2B><bold>=== ObnoLin v" + plugin.getDescription().getVersion() + " ===</bold></gradient>"));
        
        if (hasPermission(sender, "obnolin.reload")) {
            sender.sendMessage(plugin.parseMessage("<gray>• <yellow>/obnolin reload</yellow> <dark_gray>- <gray>Reload configuration and filters</gray>"));
            hasAny = true;
        }
        if (hasPermission(sender, "obnolin.mute")) {
            sender.sendMessage(plugin.parseMessage("<gray>• <yellow>/obnolin mute <player> [time] [reason]</yellow> <dark_gray>- <gray>Mute a player (e.g. 30m, 2h, 1d, 1w)</gray>"));
            hasAny = true;
        }
        if (hasPermission(sender, "obnolin.unmute")) {
            sender.sendMessage(plugin.parseMessage("<gray>• <yellow>/obnolin unmute <player></yellow> <dark_gray>- <gray>Unmute a muted player</gray>"));
            hasAny = true;
        }
        if (hasPermission(sender, "obnolin.resetviolations")) {
            sender.sendMessage(plugin.parseMessage("<gray>• <yellow>/obnolin resetviolations <player></yellow> <dark_gray>- <gray>Reset player violation count</gray>"));
            hasAny = true;
        }
        if (hasPermission(sender, "obnolin.mutelist")) {
            sender.sendMessage(plugin.parseMessage("<gray>• <yellow>/obnolin mutelist</yellow> <dark_gray>- <gray>List active muted players</gray>"));
            hasAny = true;
        }
        
        if (!hasAny) {
            sender.sendMessage(plugin.parseMessage("<red>You do not have permission to view or use ObnoLin commands.</red>"));
        }
        
        sender.sendMessage(plugin.parseMessage("<dark_gray>--------------------------------------------------</dark_gray>"));
        sender.sendMessage(plugin.parseMessage("<gray>Made by <gradient:#FF416C:#FF4B2B><bold>ExampleDev</bold></gradient></gray>"));
    }

    /**
     * Expects args[0] to be the player name, followed by an optional duration and then the reason
     * words.
     */
    private void handleStaffMute(CommandSender sender, String[] args) {
        String targetName = args[0];
        @SuppressWarnings("deprecation")
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        UUID targetUuid = target.getUniqueId();

        // Parse duration from config default or inputs
        long durationSeconds = MuteManager.parseDuration(plugin.getConfig().getString("mute-duration", "1h"));
        int reasonStartIndex = 1;

        // matches needs the whole token to fit the pattern. So [Steve, 1h30m, bad, words] gives a
        // 1h30m mute with the reason "bad words", while [Steve, spam] keeps the default duration
        // and uses "spam" as the reason. A split time such as 1h 30m takes only 1h, and 30m
        // becomes the first word of the reason.
        if (args.length >= 2) {
            String potentialTime = args[1];
            // Taken as the duration only when it reads as one: a bare number, or number-and-unit
            // pairs in the units parseDuration knows, such as 30m or 1h30m
            if (potentialTime.matches("(?i)-?\\d+|(\\d+(s|sec|seconds?|m|min|minutes?|h|hr|hours?|d|days?|w|wk|weeks?))+")) {
                durationSeconds = MuteManager.parseDuration(potentialTime);
                // Moving the start index past the duration token keeps it out of the reason text.
                reasonStartIndex = 2;
            }
        }

        // Assemble reason string
        StringBuilder reasonBuilder = new StringBuilder();
        if (args.length > reasonStartIndex) {
            for (int i = reasonStartIndex; i < args.length; i++) {
                reasonBuilder.append(args[i]).append(" ");
            }
        }
        // Words are joined with single spaces and the trailing space is trimmed. With nothing
        // after the name and duration, the reason falls back to Muted by staff.
        String reason = reasonBuilder.length() > 0 ? reasonBuilder.toString().trim() : "Muted by staff";
        String muterName = sender.getName();

        // Get current violation count
        int currentViolations = plugin.getMuteManager().getViolationCount(targetUuid);

        // Execute mute
        plugin.getMuteManager().mutePlayer(
                targetUuid,
                targetName,
                muterName,
                durationSeconds,
                currentViolations,
                "N/A",
                "N/A",
                reason
        );
    }

    /**
     * Clears the count that handleStaffMute passes to mutePlayer on the next manual mute. The
     * count is keyed by the UUID Bukkit gives for the typed name.
     */
    private void handleResetViolations(CommandSender sender, String targetName) {
        @SuppressWarnings("deprecation")
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        UUID targetUuid = target.getUniqueId();

        plugin.getMuteManager().resetViolations(targetUuid);
        
        // The typed name fills {player}, so the reply echoes the sender's spelling rather than a
        // stored profile name.
        String msg = plugin.getConfig().getString("messages.violations-reset", "<green>Successfully reset violations for <yellow>{player}</yellow>.</green>")
                .replace("{player}", targetName);
        sender.sendMessage(plugin.parseMessage(msg));
    }

    /**
     * Only a true result from unmutePlayer sends the success reply and the notice to the player. A
     * false result sends the not-muted reply, and nothing goes to the target.
     */
    private void handleUnmute(CommandSender sender, String targetName) {
        @SuppressWarnings("deprecation")
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        UUID targetUuid = target.getUniqueId();

        boolean unmuted = plugin.getMuteManager().unmutePlayer(targetUuid);
        if (unmuted) {
            String msg = plugin.getConfig().getString("messages.player-unmuted", "<green>Successfully unmuted player <yellow>{player}</yellow>.</green>")
                    .replace("{player}", targetName);
            sender.sendMessage(plugin.parseMessage(msg));
            
            // Notify target if online
            Player onlineTarget = target.getPlayer();
            // getPlayer returns null for an offline player, so an unmute done while the target is
            // away sends no notice.
            if (onlineTarget != null && onlineTarget.isOnline()) {
                onlineTarget.sendMessage(plugin.parseMessage(plugin.getConfig().getString("messages.unmuted-notify")));
            }
        } else {
            String msg = plugin.getConfig().getString("messages.player-not-muted", "<yellow>{player}</yellow> is not currently muted.")
                    .replace("{player}", targetName);
            sender.sendMessage(plugin.parseMessage(msg));
        }
    }

    /**
     * Lists every entry getMuteMap returns, and asks MuteManager for each player's remaining time
     * instead of reading the stored value directly.
     */
    private void handleMuteList(CommandSender sender) {
        Map<UUID, Long> muteMap = plugin.getMuteManager().getMuteMap();
        if (muteMap.isEmpty()) {
            sender.sendMessage(plugin.parseMessage("<yellow>There are no currently muted players.</yellow>"));
            return;
        }

        sender.sendMessage(plugin.parseMessage("<gradient:#FF416C:#FF4B2B><bold>=== Active Muted Players ===</bold></gradient>"));
        for (Map.Entry<UUID, Long> entry : muteMap.entrySet()) {
            UUID uuid = entry.getKey();
            @SuppressWarnings("deprecation")
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
            // A player the server has never seen by name has a null getName, so the UUID string
            // becomes the label instead.
            String name = offlinePlayer.getName() != null ? offlinePlayer.getName() : uuid.toString();
            long remainingSeconds = plugin.getMuteManager().getRemainingSeconds(uuid);
            String timeStr = plugin.getMuteManager().formatDuration(remainingSeconds);
            sender.sendMessage(plugin.parseMessage("<gray>- <yellow>" + name + "</yellow>: <red>" + timeStr + "</red> remaining</gray>"));
        }
        sender.sendMessage(plugin.parseMessage("<dark_gray>--------------------------------------------------</dark_gray>"));
        sender.sendMessage(plugin.parseMessage("<gray>Made by <gradient:#FF416C:#FF4B2B><bold>ExampleDev</bold></gradient></gray>"));
    }

    /**
     * Returns an empty list rather than null when nothing applies, which stops Bukkit from filling
     * in online player names by default. A sender without permission therefore gets no hints.
     * Argument positions mirror onCommand: /mute completes names at position 1 and times at
     * position 2, and /obnolin does the same one position later.
     */
    @Override
    @Nullable
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();

        if (command.getName().equalsIgnoreCase("mute")) {
            if (!hasPermission(sender, "obnolin.mute")) return completions;
            if (args.length == 1) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                        completions.add(p.getName());
                    }
                }
            } else if (args.length == 2) {
                List<String> timeSuggestions = List.of("10m", "30m", "1h", "3h", "12h", "1d", "1w");
                for (String t : timeSuggestions) {
                    // Input is lowercased to match the lowercase suggestions, so typing 3 offers
                    // 30m and 3h.
                    if (t.startsWith(args[1].toLowerCase())) {
                        completions.add(t);
                    }
                }
            }
            return completions;
        }

        if (command.getName().equalsIgnoreCase("unmute")) {
            if (!hasPermission(sender, "obnolin.unmute")) return completions;
            if (args.length == 1) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                        completions.add(p.getName());
                    }
                }
            }
            return completions;
        }

        // The subcommand list is built from permissions first, so a sender is offered only the
        // words they could run.
        if (args.length == 1) {
            List<String> available = new ArrayList<>();
            if (hasPermission(sender, "obnolin.reload")) available.add("reload");
            if (hasPermission(sender, "obnolin.mute")) available.add("mute");
            if (hasPermission(sender, "obnolin.unmute")) available.add("unmute");
            if (hasPermission(sender, "obnolin.resetviolations")) available.add("resetviolations");
            if (hasPermission(sender, "obnolin.mutelist")) available.add("mutelist");

            for (String sub : available) {
                if (sub.startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
        } else if (args.length == 2) {
            // Only the exact long names count here, so typing reset or list as the subcommand
            // produces no player names, even though onCommand accepts those words.
            String sub = args[0].toLowerCase();
            boolean canMute = sub.equals("mute") && hasPermission(sender, "obnolin.mute");
            boolean canUnmute = sub.equals("unmute") && hasPermission(sender, "obnolin.unmute");
            boolean canReset = sub.equals("resetviolations") && hasPermission(sender, "obnolin.resetviolations");
            
            if (canMute || canUnmute || canReset) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(p.getName());
                    }
                }
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("mute") && hasPermission(sender, "obnolin.mute")) {
            List<String> timeSuggestions = List.of("10m", "30m", "1h", "3h", "12h", "1d", "1w");
            for (String t : timeSuggestions) {
                if (t.startsWith(args[2].toLowerCase())) {
                    completions.add(t);
                }
            }
        }

        return completions;
    }
}
