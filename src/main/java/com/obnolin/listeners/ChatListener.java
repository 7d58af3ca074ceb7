/*
 * Enforces chat moderation on players' chat and command events by handing each check to the
 * plugin's mute, filter, spam and command-log managers. Chat goes through a fixed sequence: bypass
 * permission, active mute, blacklist match, then spam cooldown. The first check that fails cancels
 * the message and sends a configurable reply built from a tagged template. Commands are logged
 * first, then checked against a blocked-command list, but only while the sender is muted. Quitting
 * clears the player's spam-tracking state.
 */
package com.obnolin.listeners;

import com.obnolin.ObnoLin;
import com.obnolin.managers.MuteManager;
import com.obnolin.managers.SpamManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ChatListener implements Listener {

    private final ObnoLin plugin;

    public ChatListener(ObnoLin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority runs this handler ahead of listeners at higher priorities. ignoreCancelled
     * skips messages that an earlier listener already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Let players with bypass permission skip all chat checks
        if (player.hasPermission("obnolin.bypass")) {
            return;
        }

        // 1. Check Mute Status
        if (plugin.getMuteManager().isMuted(uuid)) {
            // Mute is checked before the filter, so a muted player's profane message is dropped
            // without adding a violation or extending the mute.
            event.setCancelled(true);
            long remainingSeconds = plugin.getMuteManager().getRemainingSeconds(uuid);
            String formattedTime = plugin.getMuteManager().formatDuration(remainingSeconds);
            String messageTemplate = plugin.getConfig().getString("messages.still-muted", 
                    "<red>Your mute is still active! Time remaining: <yellow>{duration}</yellow></red>");
            String formattedMessage = messageTemplate.replace("{duration}", formattedTime);
            player.sendMessage(plugin.parseMessage(formattedMessage));
            return;
        }

        // Extract raw text for checking against blacklists and spam filter
        String rawMessage = PlainTextComponentSerializer.plainText().serialize(event.message());

        // 2. Check for Profanity / Blacklisted words
        if (plugin.getFilterManager().containsBadWord(rawMessage)) {
            event.setCancelled(true);

            // Call order matters here. processProfanityViolation bumps the violation count in
            // memory only, and mutePlayer then saves that count to disk along with the new mute.
            MuteManager.MuteDetails muteDetails = plugin.getMuteManager().processProfanityViolation(uuid);
            // The patterns are run again to get the matched text, since containsBadWord only
            // answers yes or no.
            String matchedBadWord = plugin.getFilterManager().getMatchedBadWord(rawMessage);
            
            // The mute records "ObnoLin" as the muter and the plain-text message as evidence. The
            // same call also writes the mute log and broadcasts the mute.
            plugin.getMuteManager().mutePlayer(
                uuid, 
                player.getName(), 
                "ObnoLin", 
                muteDetails.getDurationSeconds(), 
                muteDetails.getViolationNumber(), 
                matchedBadWord, 
                rawMessage, 
                "Automated profanity filter"
            );

            String formattedDuration = plugin.getMuteManager().formatDuration(muteDetails.getDurationSeconds());
            String messageTemplate = plugin.getConfig().getString("messages.muted-for-bad-word", 
                    "<red>You have been muted for <yellow>{duration}</yellow> (Violation #{violation}) due to using forbidden language!</red>");
            String formattedMessage = messageTemplate.replace("{duration}", formattedDuration)
                                                     .replace("{violation}", String.valueOf(muteDetails.getViolationNumber()));
            
            player.sendMessage(plugin.parseMessage(formattedMessage));
            // Returning here means a filtered message never reaches processChat, so blocked
            // messages don't count toward the spam cooldown.
            return;
        }

        // 3. Check Spam / Cooldown
        SpamManager.CheckResult spamResult = plugin.getSpamManager().processChat(uuid);
        // The message is cancelled only when the spam result is not allowed; an allowed message
        // falls through uncancelled.
        if (!spamResult.isAllowed()) {
            event.setCancelled(true);
            // The remaining time is shown as a bare number of seconds, unlike mute times, which go
            // through formatDuration.
            String timeStr = String.valueOf(spamResult.getRemainingSeconds());
            String template = plugin.getConfig().getString("messages.general-cooldown", 
                    "<red>Please wait <yellow>{time}</yellow> seconds before sending another message!</red>");
            player.sendMessage(plugin.parseMessage(template.replace("{time}", timeStr)));
        }
    }

    // Blocked command enforcement and logging
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // getMessage includes the leading slash, so blocked-command entries need it too, for
        // example "/msg".
        String fullCommand = event.getMessage().trim();
        
        // Log the command usage (masking arguments of configured sensitive commands)
        if (plugin.getCommandLogger() != null) {
            // Because ignoreCancelled is false and logging comes before the bypass check, commands
            // that are already cancelled and commands from bypass players are still logged. The
            // null check covers getCommandLogger returning null.
            plugin.getCommandLogger().logCommand(player, fullCommand);
        }

        // 1. Bypass check
        if (player.hasPermission("obnolin.bypass")) {
            return;
        }

        // 2. Mute State check
        if (plugin.getMuteManager().isMuted(uuid)) {
            // Both sides are lowercased with Locale.ROOT, so matching ignores case and does not
            // depend on the server's locale.
            String lowerCmd = fullCommand.toLowerCase(Locale.ROOT);
            List<String> blockedCommands = plugin.getConfig().getStringList("blocked-commands");

            // A match needs the whole command or the command followed by a space. For example,
            // entry "/msg" blocks "/msg Steve hi" and "/MSG" but not "/msgall".
            for (String blockedCmd : blockedCommands) {
                if (blockedCmd == null || blockedCmd.trim().isEmpty()) continue;
                String trimmedBlocked = blockedCmd.trim().toLowerCase(Locale.ROOT);

                // Check for exact matching command or argumented usage with a space
                if (lowerCmd.equals(trimmedBlocked) || lowerCmd.startsWith(trimmedBlocked + " ")) {
                    event.setCancelled(true);
                    
                    long remainingSeconds = plugin.getMuteManager().getRemainingSeconds(uuid);
                    String formattedTime = plugin.getMuteManager().formatDuration(remainingSeconds);
                    String template = plugin.getConfig().getString("messages.blocked-command-muted", 
                            "<red>You cannot use private messaging commands while muted! Time remaining: <yellow>{duration}</yellow></red>");
                    
                    player.sendMessage(plugin.parseMessage(template.replace("{duration}", formattedTime)));
                    // Stops at the first match, so the player gets one reply even if several
                    // entries match.
                    break;
                }
            }
        }
    }

    // Cleanup spam tracking records when a player quits to avoid memory leaks
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Only spam state is dropped on quit; mutes and violation histories stay in MuteManager.
        plugin.getSpamManager().clearPlayer(event.getPlayer().getUniqueId());
    }
}
