/*
 * Drives the plug-in end to end by typing console lines. Each test gets a new server in its own
 * temporary folder, so config, mutes and logs start from their defaults. TestServer.run accepts
 * several kinds of line: join lines with optional permissions, "name: text" chat or commands, tab
 * requests and plain console commands. It returns everything printed meanwhile, with each line
 * tagged by its receiver, such as [alice] or [console]. Assertions check that text and, where
 * state matters, the mutes.yml, mutes.log and daily command log files in the plug-in's data
 * folder.
 */
package com.obnolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a feature, typed at the stand-in server's console as a server owner and players would.
 */
class FeaturesTest {

    /**
     * JUnit makes a new empty folder for each test, so nothing one test writes is seen by another.
     */
    @TempDir
    File folder;
    TestServer server;

    @BeforeEach
    void start() throws Exception {
        // Built before each test body, so every test starts with a freshly written config.yml and
        // no mutes or violations.
        server = new TestServer(folder);
    }

    /**
     * Substring checks against the whole captured output; the failure message carries all of it,
     * so the order of events can be read.
     */
    private static void assertHas(String output, String... expected) {
        for (String line : expected) {
            assertTrue(output.contains(line), "missing «" + line + "» in:\n" + output);
        }
    }

    /**
     * For text that must not appear, such as a chat line the plug-in cancelled.
     */
    private static void assertLacks(String output, String... unexpected) {
        for (String line : unexpected) {
            assertFalse(output.contains(line), "unexpected «" + line + "» in:\n" + output);
        }
    }

    @Test
    void startWritesTheConfigAndLogsTheBanner() {
        // Enabling writes config.yml, whose default blacklist holds the three patterns the banner
        // counts.
        assertTrue(server.file("config.yml").isFile());
        assertHas(server.startLog, "[ObnoLin] Loaded 3 blacklisted word patterns.", "[ObnoLin]  ObnoLin v1.0.0 Enabled!");
    }

    @Test
    void blacklistedWordCancelsTheChatAndMutesProgressively() throws Exception {
        // The line matches the blacklist, so it is never shown as chat. Alice gets the first
        // progressive step of 5 minutes, and the notice reaches every online player and the
        // console.
        String out = server.run("join alice", "join bob", "alice: you IDIOT");
        assertLacks(out, "<alice>");
        assertHas(out, "[alice] [ObnoLin] You have been muted for 5 minutes (Violation #1) due to using forbidden language!",
                "[bob] ObnoLin | alice was muted (5 minutes). Muted by: ObnoLin",
                "[console] ObnoLin | alice was muted (5 minutes). Muted by: ObnoLin");
        // Both sections of mutes.yml are keyed by UUID, so the name is resolved first.
        // active-mutes holds the expiry in epoch milliseconds, which must lie ahead of now.
        UUID alice = server.plugin.getServer().getOfflinePlayer("alice").getUniqueId();
        YamlConfiguration mutes = YamlConfiguration.loadConfiguration(server.file("mutes.yml"));
        assertTrue(mutes.getLong("active-mutes." + alice) > System.currentTimeMillis());
        assertEquals(1, mutes.getInt("violations." + alice + ".count", 0));
        // Automatic mutes record the matched word as typed and the whole message.
        assertHas(server.read("mutes.log"), "Muted: alice | By: ObnoLin | Violation #: 1 | Matched: 'IDIOT' | Message: 'you IDIOT' | Reason: Automated profanity filter");

        // Unmuting lifts the mute but keeps the count, so the next bad word is violation #2, with
        // the 30 minute step.
        assertHas(server.run("unmute alice", "alice: stupid"), "[alice] [ObnoLin] You have been muted for 30 minutes (Violation #2)");
    }

    @Test
    void mutedPlayersChatIsRefusedWithTheTimeLeft() {
        String out = server.run("join alice", "mute alice 10m", "alice: hi");
        assertLacks(out, "<alice> hi");
        // A second may tick between the mute and the chat line, so either remaining time passes;
        // (?s) lets the pattern span the other printed lines.
        assertTrue(out.matches("(?s).*\\[alice] \\[ObnoLin] Your mute is still active! Time remaining: (10 minutes|9 minutes 59 seconds)\n.*"), out);
    }

    @Test
    void chatFasterThanTheCooldownIsRefused() {
        String out = server.run("join alice", "alice: one", "alice: two");
        // The default cooldown is 2 seconds and the second line follows at once, so it never
        // reaches chat.
        assertHas(out, "<alice> one", "[alice] [ObnoLin] Please wait 2 seconds before sending another message!");
        assertLacks(out, "<alice> two");
    }

    @Test
    void bypassSkipsEveryChatCheckAndTheCommandBlock() {
        // Words after the name in a join line are granted as permissions. With obnolin.bypass,
        // bob's mute, the bad word, the cooldown and the command block are all skipped. /msg then
        // reaches the server, which has no such command.
        String out = server.run("join bob obnolin.bypass", "mute bob 10m", "bob: you idiot", "bob: again", "bob: /msg alice hi");
        assertHas(out, "<bob> you idiot", "<bob> again", "[bob] Unknown command.");
        assertLacks(out, "still active", "cannot use");
    }

    @Test
    void mutedPlayersBlockedCommandsAreCancelled() {
        // Alice is muted, so her /msg is cancelled before the server sees it and no Unknown
        // command follows the refusal.
        String out = server.run("join alice", "join bob", "mute alice 10m", "alice: /msg bob hi");
        assertHas(out, "[alice] [ObnoLin] You cannot use private messaging commands while muted! Time remaining: ");
        assertLacks(out, "Unknown command");
        // /spawn is not a blocked command and bob is not muted, so both commands reach the server.
        assertHas(server.run("alice: /spawn", "bob: /msg alice hi"), "[alice] Unknown command.", "[bob] Unknown command.");
    }

    @Test
    void playerCommandsAreLoggedDailyWithIgnoredCommandsMasked() throws Exception {
        // Commands go to a file named by today's date. /login is masked, so its arguments are
        // replaced and the password never reaches the file.
        server.run("join alice", "alice: /spawn", "alice: /login secret");
        String log = "logs/commands-" + LocalDate.now() + ".log";
        assertHas(server.read(log), "Player: alice (UUID: ", ") | Command: /spawn\n", "| Command: /login ********\n");
        assertLacks(server.read(log), "secret");

        // Switching command logging off and reloading stops new lines from being added to the same
        // file.
        server.edit("config.yml", "command-logging:\n  enabled: true", "command-logging:\n  enabled: false");
        server.run("obnolin reload", "alice: /home");
        assertLacks(server.read(log), "/home");
    }

    @Test
    void muteCommandMutesOnlineAndOfflinePlayers() throws Exception {
        // In order: no arguments gives usage, and carol lacks permission. A missing duration gives
        // the 1 hour default. The obnolin mute subcommand works for a player never seen online.
        // 2nd is not one of the usage's duration forms, so it starts the reason and the default
        // hour applies.
        String out = server.run("join alice", "join carol", "mute", "carol: /mute alice", "mute alice", "obnolin mute dave 2h flooding chat", "mute erin 2nd warning");
        assertHas(out, "[console] [ObnoLin] Usage: /mute <player> [10m/2h/1d/1w] [reason]",
                "[carol] [ObnoLin] You do not have permission to do that.",
                "[carol] ObnoLin | alice was muted (1 hour). Muted by: CONSOLE",
                "[alice] ObnoLin | dave was muted (2 hours). Muted by: CONSOLE",
                "[alice] ObnoLin | erin was muted (1 hour). Muted by: CONSOLE");
        // Manual mutes keep violation number 0 and have no matched word or message.
        assertHas(server.read("mutes.log"), "Muted: dave | By: CONSOLE | Violation #: 0 | Matched: 'N/A' | Message: 'N/A' | Reason: flooding chat",
                "Muted: erin | By: CONSOLE | Violation #: 0 | Matched: 'N/A' | Message: 'N/A' | Reason: 2nd warning");
        // A mute set while dave was offline holds once he joins.
        assertHas(server.run("join dave", "dave: hi"), "[dave] [ObnoLin] Your mute is still active!");
    }

    @Test
    void unmuteTellsTheSenderAndAnOnlineTarget() {
        // Dave is offline, so only the sender is told. The second unmute of alice finds no mute
        // and says so.
        String out = server.run("join alice", "mute alice", "mute dave", "unmute alice", "obnolin unmute dave", "obnolin unmute alice");
        assertHas(out, "[console] [ObnoLin] Successfully unmuted player alice.", "[alice] [ObnoLin] You have been unmuted.",
                "[console] [ObnoLin] Successfully unmuted player dave.", "[console] [ObnoLin] alice is not currently muted.");
        assertHas(server.run("alice: free"), "<alice> free");
    }

    @Test
    void resetViolationsStartsTheCountAgain() {
        // Alice ends this run unmuted with one violation on record.
        server.run("join alice", "alice: idiot", "unmute alice");
        String out = server.run("obnolin reset alice", "alice: idiot");
        // With the count cleared, the next bad word is #1 again, not #2.
        assertHas(out, "[console] [ObnoLin] Successfully reset violations for alice.", "(Violation #1)");
    }

    @Test
    void muteListShowsEachMutedPlayerWithTheTimeLeft() {
        // obnolin list is accepted in place of mutelist.
        assertHas(server.run("obnolin list"), "[console] [ObnoLin] There are no currently muted players.");
        String out = server.run("join alice", "mute alice 10m", "obnolin mutelist");
        // Each entry pairs the name with the formatted time left; a second may already have
        // passed.
        assertTrue(out.matches("(?s).*\\[console] \\[ObnoLin] - alice: (10 minutes|9 minutes 59 seconds) remaining\n.*"), out);
    }

    @Test
    void reloadAppliesAnEditedConfigAtOnce() throws Exception {
        // The edited file is not applied until obnolin reload, so dummy passes at first. After the
        // reload it is the fourth pattern and brings violation #1.
        server.edit("config.yml", "  - noob\n", "  - noob\n  - dummy\n");
        assertHas(server.run("join alice", "alice: dummy"), "<alice> dummy");
        String out = server.run("obnolin reload", "alice: dummy");
        assertHas(out, "[ObnoLin] Loaded 4 blacklisted word patterns.", "[console] [ObnoLin] Configuration and filters reloaded.", "(Violation #1)");
    }

    @Test
    void helpListsWhatTheSenderMayUse() {
        // Help shows only what the sender may use. The console sees every line, while carol, with
        // obnolin.mutelist, sees the header and mutelist. An unknown subcommand such as foo shows
        // that help instead of an error.
        assertHas(server.run("obnolin"), "[console] [ObnoLin] • /obnolin reload", "[console] [ObnoLin] • /obnolin mutelist");
        String out = server.run("join carol obnolin.mutelist", "carol: /obnolin foo");
        assertHas(out, "[carol] === ObnoLin v1.0.0 ===", "[carol] [ObnoLin] • /obnolin mutelist");
        assertLacks(out, "[carol] [ObnoLin] • /obnolin reload", "You do not have permission");
        // A player with no ObnoLin permission is refused rather than shown an empty help.
        assertHas(server.run("join dan", "dan: /obnolin"), "[dan] You do not have permission to view or use ObnoLin commands.");
    }

    @Test
    void tabCompletionFollowsPermissions() {
        // A trailing space asks for the next argument. Player names are filtered by the typed
        // prefix, so "a" gives alice but not carol. Durations follow a player name. Carol may not
        // unmute, so she gets nothing. Unmute suggests online players, muted or not.
        String out = server.run("join alice", "join carol obnolin.mutelist", "tab console obnolin ", "tab carol /obnolin ",
                "tab console mute a", "tab console mute alice 1", "tab carol /unmute ", "tab console obnolin unmute ");
        assertHas(out, "[console] tab: reload, mute, unmute, resetviolations, mutelist\n", "[carol] tab: mutelist\n",
                "[console] tab: alice\n", "[console] tab: 10m, 1h, 12h, 1d, 1w\n", "[carol] tab: \n", "[console] tab: alice, carol\n");
    }

    @Test
    void mutesAndViolationsOutliveARestartAndExpiredOnesAreDropped() throws Exception {
        server.run("join alice", "alice: idiot", "mute dave 10m");
        // Stopping writes mutes.yml. Dave's expiry is then set to 1 ms past the epoch, long gone,
        // so the next load must drop it.
        server.server.stop();
        UUID dave = server.plugin.getServer().getOfflinePlayer("dave").getUniqueId();
        YamlConfiguration mutes = YamlConfiguration.loadConfiguration(server.file("mutes.yml"));
        mutes.set("active-mutes." + dave, 1L);
        mutes.save(server.file("mutes.yml"));

        server = new TestServer(folder);
        // Only alice's mute survives the load, together with her one violation.
        assertHas(server.startLog, "[ObnoLin] Loaded 1 active mute records and 1 violation histories.");
        assertHas(server.run("join alice", "alice: hi"), "[alice] [ObnoLin] Your mute is still active!");
        // The restored count makes the next bad word violation #2.
        assertHas(server.run("unmute alice", "alice: idiot"), "(Violation #2)");
    }

    @Test
    void quittingClearsTheChatCooldown() {
        // Quitting forgets alice's last chat time, so her line right after rejoining is not held
        // back by the cooldown.
        String out = server.run("join alice", "alice: one", "quit alice", "join alice", "alice: two");
        assertHas(out, "<alice> one", "<alice> two");
    }
}
