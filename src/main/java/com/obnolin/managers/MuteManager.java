/*
 * Keeps each player's mute expiry and profanity violation history in memory, persists both to
 * mutes.yml in the data folder, and appends a line per mute to mutes.log. Three concurrent maps
 * keyed by UUID hold expiry times in epoch milliseconds, violation counts and the time of the last
 * violation. An automatic mute runs processProfanityViolation to pick the number and duration,
 * then mutePlayer to store, save, log and broadcast it. Expired mutes are pruned lazily when read,
 * and saveMutes rewrites the whole file from the maps each time.
 */
package com.obnolin.managers;

import com.obnolin.ObnoLin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class MuteManager {

    private final ObnoLin plugin;
    /**
     * Expiry time per muted player. An entry past its time counts as not muted and is removed by
     * the next isMuted or getMuteMap call.
     */
    private final Map<UUID, Long> muteMap = new ConcurrentHashMap<>();
    /**
     * Violation count per player. It must be kept in step with lastViolationTimeMap, since
     * saveMutes writes a count only when a time exists for it.
     */
    private final Map<UUID, Integer> violationCountMap = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds of each player's last violation, used to reset the count after the
     * configured number of days.
     */
    private final Map<UUID, Long> lastViolationTimeMap = new ConcurrentHashMap<>();
    private final File mutesFile;
    private final File logFile;
    private final DateTimeFormatter logDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Holds whichever YAML was last loaded or built for saving. It stays null until a save, or a
     * load that finds the file.
     */
    private FileConfiguration mutesConfig;

    /**
     * Result of processProfanityViolation: the violation number just recorded and the mute length
     * in seconds chosen for it.
     */
    public static class MuteDetails {
        private final int violationNumber;
        private final long durationSeconds;

        public MuteDetails(int violationNumber, long durationSeconds) {
            this.violationNumber = violationNumber;
            this.durationSeconds = durationSeconds;
        }

        public int getViolationNumber() {
            return violationNumber;
        }

        public long getDurationSeconds() {
            return durationSeconds;
        }
    }

    /**
     * Compact form using the largest unit that divides evenly, checked from weeks down. For
     * example, 1209600 gives "2w", 5400 gives "90m" and 90 gives "90s". Each output parses back to
     * the same value through parseDuration.
     */
    public static String formatRawDuration(long totalSeconds) {
        if (totalSeconds <= 0) return "0s";
        if (totalSeconds % (7 * 24 * 3600) == 0) return (totalSeconds / (7 * 24 * 3600)) + "w";
        if (totalSeconds % (24 * 3600) == 0) return (totalSeconds / (24 * 3600)) + "d";
        if (totalSeconds % 3600 == 0) return (totalSeconds / 3600) + "h";
        if (totalSeconds % 60 == 0) return (totalSeconds / 60) + "m";
        return totalSeconds + "s";
    }

    /**
     * Parses a custom duration string (e.g., "2h", "10m", "15s", "1d", "1w") into seconds.
     * Supports plain numbers (interpreted as seconds) or combined string formats.
     */
    public static long parseDuration(String input) {
        // Null or blank input falls back to one hour, the same result as text with no number-unit
        // pair.
        if (input == null || input.trim().isEmpty()) {
            return 3600; // Default 1 hour
        }

        String str = input.trim().toLowerCase(Locale.ROOT);
        // A bare number is taken as seconds, so "45" gives 45.
        try {
            // Check if it's just a raw number (seconds)
            return Long.parseLong(str);
        } catch (NumberFormatException ignored) {
            // Continue to suffix parsing
        }

        // Each number-unit pair is added to the total, and the \s* allows a space between number
        // and unit. For example, "1h 30m" gives 3600 + 1800 = 5400.
        long totalSeconds = 0;
        // Match sequences of digits followed by a unit word
        Pattern pattern = Pattern.compile("(\\d+)\\s*([a-z]+)");
        Matcher matcher = pattern.matcher(str);
        boolean foundAny = false;

        while (matcher.find()) {
            foundAny = true;
            long value = Long.parseLong(matcher.group(1));
            String unit = matcher.group(2);

            switch (unit) {
                case "s":
                case "sec":
                case "second":
                case "seconds":
                    totalSeconds += value;
                    break;
                case "m":
                case "min":
                case "minute":
                case "minutes":
                    totalSeconds += value * 60;
                    break;
                case "h":
                case "hr":
                case "hour":
                case "hours":
                    totalSeconds += value * 3600;
                    break;
                case "d":
                case "day":
                case "days":
                    totalSeconds += value * 86400;
                    break;
                case "w":
                case "wk":
                case "week":
                case "weeks":
                    totalSeconds += value * 604800;
                    break;
                // Unknown unit words count as seconds, so "5x" gives 5.
                default:
                    totalSeconds += value; // Assume seconds
                    break;
            }
        }

        // Text such as "abc" matches no pair and falls back to 3600.
        return foundAny ? totalSeconds : 3600;
    }

    public MuteManager(ObnoLin plugin) {
        this.plugin = plugin;
        // mutes.yml holds state that is rewritten in full; mutes.log only ever grows.
        this.mutesFile = new File(plugin.getDataFolder(), "mutes.yml");
        this.logFile = new File(plugin.getDataFolder(), "mutes.log");
        // Loading here means the maps hold the saved state before any handler queries them.
        loadMutes();
    }

    /**
     * Processes a violation and returns the mute duration and violation number.
     */
    public MuteDetails processProfanityViolation(UUID uuid) {
        long now = System.currentTimeMillis();
        long resetDays = plugin.getConfig().getLong("progressive-mute.reset-after-days", 3);
        // A resetDays of 0 or less turns the reset off, because the resetMillis > 0 test then
        // fails.
        long resetMillis = resetDays * 24L * 3600L * 1000L;

        Long lastViolation = lastViolationTimeMap.get(uuid);
        int currentViolations = violationCountMap.getOrDefault(uuid, 0);

        // Reset if enough days have passed since the last violation
        if (lastViolation != null && resetMillis > 0 && (now - lastViolation) > resetMillis) {
            // For example, with the default 3 days, a violation 4 days after the previous one
            // starts again at violation 1.
            currentViolations = 0;
        }

        // Increment the violation counter
        int nextViolation = currentViolations + 1;
        // Only memory is updated here; the saveMutes call inside mutePlayer persists it.
        violationCountMap.put(uuid, nextViolation);
        lastViolationTimeMap.put(uuid, now);

        // Determine dynamic duration
        boolean progressiveEnabled = plugin.getConfig().getBoolean("progressive-mute.enabled", true);
        long durationSeconds;

        if (progressiveEnabled) {
            // Durations are keyed by violation number, so the second violation reads
            // progressive-mute.durations.2.
            String path = "progressive-mute.durations." + nextViolation;
            if (plugin.getConfig().contains(path)) {
                String valStr = plugin.getConfig().getString(path);
                durationSeconds = parseDuration(valStr);
            } else {
                // No duration configured for this violation number: use the value under key "4"
                String maxStr = plugin.getConfig().getString("progressive-mute.durations.4", "1d");
                // If key 4 is absent as well, "1d" is used, so every violation past the configured
                // ones gets the same length.
                durationSeconds = parseDuration(maxStr);
            }
        } else {
            // With progression off, every violation gets the flat mute-duration, one hour by
            // default.
            String defaultStr = plugin.getConfig().getString("mute-duration", "1h");
            durationSeconds = parseDuration(defaultStr);
        }

        return new MuteDetails(nextViolation, durationSeconds);
    }

    public void mutePlayer(UUID targetUuid, String targetName, String muterName, long durationSeconds, int violationCount, String matchedWord, String fullMessage, String reason) {
        // The expiry is absolute, now plus the duration; for example, 3600 s gives now + 3,600,000
        // ms. A new mute replaces any existing expiry instead of adding to it.
        long expireTime = System.currentTimeMillis() + (durationSeconds * 1000L);
        muteMap.put(targetUuid, expireTime);
        // This save also persists the violation count that processProfanityViolation bumped.
        saveMutes();
        
        logMuteToFile(targetName, muterName, violationCount, matchedWord, fullMessage, reason);
        broadcastMute(targetName, muterName, durationSeconds);
    }

    /**
     * Clears the history so the next violation counts as #1. Always returns true.
     */
    public boolean resetViolations(UUID uuid) {
        violationCountMap.remove(uuid);
        lastViolationTimeMap.remove(uuid);
        saveMutes();
        return true;
    }

    public int getViolationCount(UUID uuid) {
        long now = System.currentTimeMillis();
        long resetDays = plugin.getConfig().getLong("progressive-mute.reset-after-days", 3);
        long resetMillis = resetDays * 24L * 3600L * 1000L;
        Long lastViolation = lastViolationTimeMap.get(uuid);

        // A stale history is dropped from memory here without saving; the file catches up on the
        // next saveMutes.
        if (lastViolation != null && resetMillis > 0 && (now - lastViolation) > resetMillis) {
            violationCountMap.remove(uuid);
            lastViolationTimeMap.remove(uuid);
            return 0;
        }

        return violationCountMap.getOrDefault(uuid, 0);
    }

    public void broadcastMute(String targetName, String muterName, long durationSeconds) {
        String template = plugin.getConfig().getString("messages.broadcast-mute", 
                "<gradient:#FF416C:#FF4B2B><bold>ObnoLin</bold></gradient> <dark_gray>|</dark_gray> <yellow>{player}</yellow> was muted ({duration}). Muted by: <red>{muter}</red>");
        
        String durationStr = formatDuration(durationSeconds);
        // Null names become "Unknown" and "ObnoLin", so the text never shows "null".
        String broadcastMsg = template
                .replace("{player}", targetName != null ? targetName : "Unknown")
                .replace("{muter}", muterName != null ? muterName : "ObnoLin")
                .replace("{duration}", durationStr);

        Bukkit.broadcast(plugin.parseMessage(broadcastMsg, false));
    }

    public void logMuteToFile(String targetName, String muterName, int violationCount, String matchedWord, String fullMessage, String reason) {
    // The data folder is created first so FileWriter can create mutes.log inside it.
    if (!plugin.getDataFolder().exists()) {
        plugin.getDataFolder().mkdirs();
    }

    // "yyyy-MM-dd HH:mm:ss"
    String timestamp = LocalDateTime.now().format(logDateFormatter);

    // Missing fields are written as N/A, or "Profanity filter" for the reason, so every line has
    // the same shape.
    String matchedStr = (matchedWord != null) ? matchedWord : "N/A";
    String msgStr = (fullMessage != null) ? fullMessage : "N/A";
    String reasonStr = (reason != null) ? reason : "Profanity filter";

    String logLine = String.format("[%s] Muted: %s | By: %s | Violation #: %d | Matched: '%s' | Message: '%s' | Reason: %s", 
            timestamp, 
            targetName != null ? targetName : "Unknown", 
            muterName != null ? muterName : "ObnoLin", 
            violationCount, 
            matchedStr, 
            msgStr, 
            reasonStr);

    // Append mode adds one line per mute without rewriting earlier lines.
    try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
        writer.println(logLine);
    } catch (IOException e) {
        plugin.getLogger().severe("Failed to write to mutes.log: " + e.getMessage());
    }
}

    /**
     * Returns false when there is no entry. An entry already past expiry but not yet pruned still
     * counts and returns true.
     */
    public boolean unmutePlayer(UUID uuid) {
        if (muteMap.containsKey(uuid)) {
            muteMap.remove(uuid);
            saveMutes();
            return true;
        }
        return false;
    }

    public boolean isMuted(UUID uuid) {
        Long expireTime = muteMap.get(uuid);
        if (expireTime == null) return false;

        // Expiry is checked on read: the first call at or after the expiry time removes the entry
        // and rewrites mutes.yml.
        if (System.currentTimeMillis() >= expireTime) {
            muteMap.remove(uuid);
            saveMutes();
            return false;
        }
        return true;
    }

    public long getRemainingSeconds(UUID uuid) {
        Long expireTime = muteMap.get(uuid);
        if (expireTime == null) return 0;
        
        long remainingMillis = expireTime - System.currentTimeMillis();
        // Integer division rounds down, so 1999 ms left gives 1 second; a past expiry gives 0
        // rather than a negative value.
        return remainingMillis > 0 ? remainingMillis / 1000 : 0;
    }

    public Map<UUID, Long> getMuteMap() {
        // Clean expired ones first
        muteMap.entrySet().removeIf(entry -> System.currentTimeMillis() >= entry.getValue());
        return new HashMap<>(muteMap);
    }

    /**
     * Splits seconds into weeks, days, hours, minutes and seconds and leaves out zero parts. For
     * example, 93784 gives "1 day 2 hours 3 minutes 4 seconds" and 3600 gives "1 hour".
     */
    public String formatDuration(long totalSeconds) {
        if (totalSeconds <= 0) return "0 seconds";

        long weeks = totalSeconds / 604800;
        long afterWeeks = totalSeconds % 604800;
        long days = afterWeeks / 86400;
        long afterDays = afterWeeks % 86400;
        long hours = afterDays / 3600;
        long afterHours = afterDays % 3600;
        long minutes = afterHours / 60;
        long seconds = afterHours % 60;

        StringBuilder sb = new StringBuilder();
        if (weeks > 0) sb.append(weeks).append(weeks == 1 ? " week " : " weeks ");
        if (days > 0) sb.append(days).append(days == 1 ? " day " : " days ");
        if (hours > 0) sb.append(hours).append(hours == 1 ? " hour " : " hours ");
        if (minutes > 0) sb.append(minutes).append(minutes == 1 ? " minute " : " minutes ");
        if (seconds > 0 || sb.length() == 0) sb.append(seconds).append(seconds == 1 ? " second" : " seconds");

        // trim removes the space left after the last unit when the seconds part is zero.
        return sb.toString().trim();
    }

    public void loadMutes() {
        // The maps are cleared first so a reload replaces state instead of merging with it. With
        // no file, the manager starts empty.
        muteMap.clear();
        violationCountMap.clear();
        lastViolationTimeMap.clear();

        if (!mutesFile.exists()) return;

        mutesConfig = YamlConfiguration.loadConfiguration(mutesFile);
        
        // Load active mutes that have not yet expired
        if (mutesConfig.isConfigurationSection("active-mutes")) {
            ConfigurationSection section = mutesConfig.getConfigurationSection("active-mutes");
            if (section != null) {
                // Keys that are not valid UUIDs are skipped by the catch below, and mutes that
                // have already expired are not loaded.
                for (String key : section.getKeys(false)) {
                    try {
                        UUID uuid = UUID.fromString(key);
                        long expireTime = section.getLong(key);
                        if (expireTime > System.currentTimeMillis()) {
                            muteMap.put(uuid, expireTime);
                        }
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        }

        // Load violation counts
        if (mutesConfig.isConfigurationSection("violations")) {
            ConfigurationSection section = mutesConfig.getConfigurationSection("violations");
            if (section != null) {
                for (String key : section.getKeys(false)) {
                    try {
                        UUID uuid = UUID.fromString(key);
                        int count = section.getInt(key + ".count", 0);
                        long lastTime = section.getLong(key + ".lastTime", 0L);
                        // Histories with a zero count are dropped. A missing lastTime defaults to
                        // 0, which a positive reset period treats as long past.
                        if (count > 0) {
                            violationCountMap.put(uuid, count);
                            lastViolationTimeMap.put(uuid, lastTime);
                        }
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        }
        plugin.getLogger().info("Loaded " + muteMap.size() + " active mute records and " + violationCountMap.size() + " violation histories.");
    }

    /**
     * Synchronized because isMuted and mutePlayer also save from the async chat thread.
     */
    public synchronized void saveMutes() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        // Starting from an empty configuration means anything removed from the maps disappears
        // from the file on this save.
        mutesConfig = new YamlConfiguration();
        
        // 1. Save Active Mutes
        for (Map.Entry<UUID, Long> entry : muteMap.entrySet()) {
            // Expired mutes still in the map are skipped, so they are never written back.
            if (entry.getValue() > System.currentTimeMillis()) {
                mutesConfig.set("active-mutes." + entry.getKey().toString(), entry.getValue());
            }
        }

        // 2. Save Violation Histories
        for (Map.Entry<UUID, Integer> entry : violationCountMap.entrySet()) {
            UUID uuid = entry.getKey();
            int count = entry.getValue();
            Long lastTime = lastViolationTimeMap.get(uuid);
            if (count > 0 && lastTime != null) {
                mutesConfig.set("violations." + uuid.toString() + ".count", count);
                mutesConfig.set("violations." + uuid.toString() + ".lastTime", lastTime);
            }
        }

        try {
            mutesConfig.save(mutesFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save mutes.yml: " + e.getMessage());
        }
    }
}
