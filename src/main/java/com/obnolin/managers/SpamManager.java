/*
 * Enforces a per-player chat cooldown: processChat checks a UUID's last allowed message time
 * against the configured cooldown and returns a CheckResult, and clearPlayer forgets a player so
 * their next message passes.
 */
package com.obnolin.managers;

import com.obnolin.ObnoLin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SpamManager {
    private final ObnoLin plugin;
    private final Map<UUID, Long> lastMessageTime = new ConcurrentHashMap<>();

    public SpamManager(ObnoLin plugin) {
        this.plugin = plugin;
    }

    public static class CheckResult {
        private final boolean allowed;
        private final long remainingSeconds;

        private CheckResult(boolean allowed, long remainingSeconds) {
            this.allowed = allowed;
            this.remainingSeconds = remainingSeconds;
        }

        public static CheckResult allowed() { return new CheckResult(true, 0); }
        /**
         * Clamps to at least 1 so a blocked player is never told to wait 0 seconds.
         */
        public static CheckResult cooldown(long remainingSeconds) { return new CheckResult(false, Math.max(1, remainingSeconds)); }

        public boolean isAllowed() { return allowed; }
        public long getRemainingSeconds() { return remainingSeconds; }
    }

    public CheckResult processChat(UUID uuid) {
        long now = System.currentTimeMillis();
        // Read on every call, defaulting to 2 seconds when unset.
        long generalCooldownSec = plugin.getConfig().getLong("cooldown-seconds", 2);

        Long lastTime = lastMessageTime.get(uuid);
        if (lastTime != null) {
            long elapsedMillis = now - lastTime;
            // Integer division truncates: with a 2-second cooldown and 1900 ms elapsed,
            // elapsedSeconds is 1, so 1 second remains.
            long elapsedSeconds = elapsedMillis / 1000;
            if (elapsedSeconds < generalCooldownSec) {
                long remaining = generalCooldownSec - elapsedSeconds;
                return CheckResult.cooldown(remaining);
            }
        }

        // Only allowed messages update the timestamp, so blocked attempts do not extend the wait.
        lastMessageTime.put(uuid, now);
        return CheckResult.allowed();
    }

    public void clearPlayer(UUID uuid) {
        lastMessageTime.remove(uuid);
    }
}
