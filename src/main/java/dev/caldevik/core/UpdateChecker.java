package dev.caldevik.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Reads the newest published version from the release feed, whose first line it is, and tells
 * the admins when it differs from the running version.
 */
public final class UpdateChecker {

    static final String DEFAULT_URL = "https://caldevik.dev/releases/latest.txt";
    private static final long PERIOD_HOURS = 6;

    private final Platform platform;
    private ScheduledExecutorService executor;
    /** The newest version when it differs from the running one, else null. */
    private volatile String newest;

    UpdateChecker(Platform platform) {
        this.platform = platform;
    }

    /** Checks at once, then every few hours on one background thread, until stop(). */
    synchronized void start(String url) {
        executor = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "Caldevik update check");
            thread.setDaemon(true);
            return thread;
        });
        executor.scheduleAtFixedRate(() -> check(url), 0, PERIOD_HOURS, TimeUnit.HOURS);
    }

    synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /** The lines an admin gets on joining; empty while the running version is the newest. */
    public List<String> joinBanner() {
        String version = newest;
        if (version == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList("§6[Caldevik] §eVersion §f" + version
                + " §eis out; this proxy runs §f" + platform.pluginVersion() + "§e.");
    }

    private void check(String url) {
        try {
            String latest = fetch(url);
            if (latest.equals(platform.pluginVersion())) {
                newest = null;
            } else if (!latest.equals(newest)) {
                newest = latest;
                platform.messageAdmins(joinBanner());
            }
        } catch (Exception e) {
            platform.logger().warning("Update check failed: " + e);
        }
    }

    private static String fetch(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line = in.readLine();
            if (line == null || line.trim().isEmpty()) {
                throw new IOException("the release feed is empty");
            }
            return line.trim();
        }
    }
}
