package com.obnolin.managers;

import com.obnolin.ObnoLin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns each blacklist entry into a case-insensitive whole-word pattern, kept in config list
 * order.
 */
public class FilterManager {

    private final ObnoLin plugin;
    private final List<Pattern> compiledPatterns = new ArrayList<>();

    public FilterManager(ObnoLin plugin) {
        this.plugin = plugin;
        loadPatterns();
    }

    public void loadPatterns() {
        // Clearing first lets a reload replace the list instead of appending to it.
        compiledPatterns.clear();
        List<String> blacklist = plugin.getConfig().getStringList("blacklist");

        for (String word : blacklist) {
            if (word == null || word.trim().isEmpty()) continue;
            
            String trimmedWord = word.trim();
            // Build regex: (?iu) makes it case-insensitive and Unicode-aware
            // The lookarounds ask for no word character next to the entry, so an entry that
            // begins or ends with a symbol, such as "$hit", matches on its own too
            String regex = "(?iu)(?<!\\w)" + Pattern.quote(trimmedWord) + "(?!\\w)";
            
            try {
                // Pattern.quote makes entries literal, and the lookarounds keep "ass" from
                // matching inside "class".
                Pattern pattern = Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS);
                compiledPatterns.add(pattern);
            } catch (Exception e) {
                plugin.getLogger().warning("Skipped invalid regex word: " + word);
            }
        }
        plugin.getLogger().info("Loaded " + compiledPatterns.size() + " blacklisted word patterns.");
    }

    public boolean containsBadWord(String message) {
        // Blank messages never match.
        if (message == null || message.trim().isEmpty()) {
            return false;
        }

        for (Pattern pattern : compiledPatterns) {
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                return true;
            }
        }
        return false;
    }

    public String getMatchedBadWord(String message) {
        if (message == null || message.trim().isEmpty()) {
            return null;
        }

        for (Pattern pattern : compiledPatterns) {
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                // Returns the matched text from the message, not the config entry. The first
                // pattern in list order wins.
                return matcher.group();
            }
        }
        return null;
    }
}
