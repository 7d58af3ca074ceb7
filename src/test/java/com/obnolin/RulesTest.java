/*
 * Checks the rules behind the features by calling the enabled plug-in's managers directly, on a
 * new server for each test. Config changes are made by rewriting config.yml text and calling
 * reloadConfig. Stored mute data is changed by writing mutes.yml and calling loadMutes. A few
 * checks still type console lines where a rule shows only in how chat or commands are handled.
 */
package com.obnolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnolin.managers.FilterManager;
import com.obnolin.managers.MuteManager;
import com.obnolin.managers.SpamManager;

import java.io.File;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the features rest on, through the managers of the plug-in as the server enabled it.
 */
class RulesTest {

    /**
     * One day in milliseconds, the unit of the lastTime and expiry values in mutes.yml.
     */
    private static final long DAY = 24L * 3600L * 1000L;

    @TempDir
    File folder;
    TestServer server;
    MuteManager mutes;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer(folder);
        // The same manager instance the plug-in uses, so reloads of its config reach it.
        mutes = server.plugin.getMuteManager();
    }

    @Test
    void durationsParseAndFormat() {
        // Units add up: 1h30m is 3600 + 1800 = 5400 seconds. Surrounding spaces are trimmed, and a
        // spelled, capitalized unit such as Hours is read.
        assertEquals(5400, MuteManager.parseDuration("1h30m"));
        assertEquals(7200, MuteManager.parseDuration(" 2 Hours "));
        assertEquals(604800 + 86400, MuteManager.parseDuration("1w1d"));
        // A bare number counts as seconds. An unknown unit leaves just the number, so 5x is 5,
        // while text with no number, or null, gives the 3600 second default.
        assertEquals(90, MuteManager.parseDuration("90"));
        assertEquals(5, MuteManager.parseDuration("5x"));
        assertEquals(3600, MuteManager.parseDuration("abc"));
        assertEquals(3600, MuteManager.parseDuration(null));

        // 90061 = 86400 + 3600 + 60 + 1, one of each unit, in singular. Units of zero are left
        // out, and a negative value prints as 0 seconds.
        assertEquals("1 day 1 hour 1 minute 1 second", mutes.formatDuration(90061));
        assertEquals("2 weeks 3 hours", mutes.formatDuration(2 * 604800 + 3 * 3600));
        assertEquals("1 week", mutes.formatDuration(604800));
        assertEquals("59 seconds", mutes.formatDuration(59));
        assertEquals("0 seconds", mutes.formatDuration(-5));
    }

    @Test
    void progressiveDurationsFallBackToKeyFourAndTheMuteDurationWhenOff() throws Exception {
        UUID id = UUID.randomUUID();
        // Steps of 5 minutes, 30 minutes, 2 hours and 1 day; the fifth violation has no step of
        // its own and reuses the fourth.
        long[] expected = {300, 1800, 7200, 86400, 86400};
        for (int i = 0; i < expected.length; i++) {
            MuteManager.MuteDetails details = mutes.processProfanityViolation(id);
            assertEquals(i + 1, details.getViolationNumber());
            assertEquals(expected[i], details.getDurationSeconds());
        }
        // With progressive muting off, the sixth violation gets the plain 3600 seconds instead of
        // the 1 day step.
        server.edit("config.yml", "progressive-mute:\n  enabled: true", "progressive-mute:\n  enabled: false");
        server.plugin.reloadConfig();
        assertEquals(3600, mutes.processProfanityViolation(id).getDurationSeconds());
    }

    @Test
    void violationsResetAfterTheConfiguredDaysAndBadRecordsAreSkipped() throws Exception {
        UUID stale = UUID.randomUUID();
        UUID recent = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // Four records built by hand: a mute under a key that is no UUID, an expired mute, and
        // histories 4 and 2 days old against reset-after-days of 3.
        YamlConfiguration stored = new YamlConfiguration();
        stored.set("active-mutes.not-a-uuid", now + DAY);
        stored.set("active-mutes." + recent, now - 1);
        stored.set("violations." + stale + ".count", 3);
        stored.set("violations." + stale + ".lastTime", now - 4 * DAY);
        stored.set("violations." + recent + ".count", 3);
        stored.set("violations." + recent + ".lastTime", now - 2 * DAY);
        stored.save(server.file("mutes.yml"));
        mutes.loadMutes();

        // Neither mute loads: the bad key is skipped and the expired one dropped.
        assertTrue(mutes.getMuteMap().isEmpty());
        // Two days is inside the limit, so three violations stand and this is #4. Four days is
        // past it, so stale starts from 0 and gets #1.
        assertEquals(4, mutes.processProfanityViolation(recent).getViolationNumber());
        assertEquals(0, mutes.getViolationCount(stale));
        assertEquals(1, mutes.processProfanityViolation(stale).getViolationNumber());

        // With 0 days, stale's stored count of 3 is kept on loading, so the next is #4.
        server.edit("config.yml", "reset-after-days: 3", "reset-after-days: 0");
        server.plugin.reloadConfig();
        mutes.loadMutes();
        assertEquals(4, mutes.processProfanityViolation(stale).getViolationNumber());
    }

    @Test
    void blacklistMatchesWholeWordsInAnyCaseInListOrder() {
        FilterManager filter = server.plugin.getFilterManager();
        // Words match whole and in any case, with punctuation as a boundary. Idiots and snoobs
        // only contain a word and do not match; nor does blank text.
        assertTrue(filter.containsBadWord("You IDIOT!"));
        assertTrue(filter.containsBadWord("noob."));
        assertFalse(filter.containsBadWord("idiots and snoobs"));
        assertFalse(filter.containsBadWord("   "));
        // The list is tried in its own order, not the message's. Idiot is returned as typed,
        // though NOOB comes first in the text.
        assertEquals("Idiot", filter.getMatchedBadWord("a NOOB, an Idiot"));
        assertNull(filter.getMatchedBadWord("hello"));
    }

    @Test
    void blockedAndMaskedCommandsMatchTheWholeCommandInAnyCase() {
        // The command word matches in any case and /r is blocked too, while /msgs is another
        // command and passes.
        server.run("join alice", "join bob", "mute alice 10m");
        assertTrue(server.run("alice: /MSG bob hi").contains("cannot use"));
        assertTrue(server.run("alice: /r").contains("cannot use"));
        assertFalse(server.run("alice: /msgs bob hi").contains("cannot use"));

        // The line is trimmed and the command word kept as typed, while all arguments become one
        // mask. With no arguments, or for /loginx, nothing changes.
        assertEquals("/LOGIN ********", server.plugin.getCommandLogger().sanitizeCommand("  /LOGIN secret pass "));
        assertEquals("/login", server.plugin.getCommandLogger().sanitizeCommand("/login"));
        assertEquals("/loginx a b", server.plugin.getCommandLogger().sanitizeCommand("/loginx a b"));
    }

    @Test
    void cooldownCountsWholeSecondsAndZeroNeverBlocks() throws Exception {
        SpamManager spam = server.plugin.getSpamManager();
        UUID id = UUID.randomUUID();
        // With a 5 second cooldown, an immediate second message is refused with all 5 whole
        // seconds remaining.
        server.edit("config.yml", "cooldown-seconds: 2", "cooldown-seconds: 5");
        server.plugin.reloadConfig();
        assertTrue(spam.processChat(id).isAllowed());
        SpamManager.CheckResult refused = spam.processChat(id);
        assertFalse(refused.isAllowed());
        assertEquals(5, refused.getRemainingSeconds());

        server.edit("config.yml", "cooldown-seconds: 5", "cooldown-seconds: 0");
        server.plugin.reloadConfig();
        assertTrue(spam.processChat(id).isAllowed());
        assertTrue(spam.processChat(id).isAllowed());
    }

    @Test
    void messagesTakeMiniMessageOrAmpersandCodesAndThePrefixOnce() throws Exception {
        // By default the prefix is prepended and MiniMessage tags apply, with the message as the
        // last child. false omits the prefix, text naming ObnoLin gets none, and null gives an
        // empty component.
        Component mini = server.plugin.parseMessage("<red>Stop</red>");
        assertEquals("[ObnoLin] Stop", plain(mini));
        assertEquals(NamedTextColor.RED, mini.children().get(mini.children().size() - 1).color());
        assertEquals("Stop", plain(server.plugin.parseMessage("<red>Stop</red>", false)));
        assertEquals("ObnoLin says hi", plain(server.plugin.parseMessage("ObnoLin says hi")));
        assertEquals(Component.empty(), server.plugin.parseMessage(null));

        // &c colours the text red through the legacy parser.
        Component legacy = server.plugin.parseMessage("&cStop", false);
        assertEquals("Stop", plain(legacy));
        assertEquals(NamedTextColor.RED, legacy.color());
        // An '&' sends the MiniMessage prefix through the legacy parser too, tags and all.
        assertEquals("<dark_gray>[<red>ObnoLin</red>]</dark_gray> Stop", plain(server.plugin.parseMessage("&cStop")));
    }

    /**
     * Plain text drops all styling, so only the characters are compared.
     */
    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
