package dev.caldevik.core;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** The platform-neutral core: its settings, the /caldevik command and the update checker. */
public final class CaldevikCore {

    static final String ADMIN_PERMISSION = "caldevik.admin";
    private static final String USAGE =
            "§eUsage: /caldevik <status | plugins [name] | log [lines] | run <command>>";

    private final Platform platform;
    private final UpdateChecker updates;
    private String updateUrl = UpdateChecker.DEFAULT_URL;

    public CaldevikCore(Platform platform) {
        this.platform = platform;
        this.updates = new UpdateChecker(platform);
    }

    /** Reads config.properties in the data folder, when it exists. */
    public void load() {
        Path file = platform.dataFolder().resolve("config.properties");
        if (!Files.exists(file)) {
            return;
        }
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        updateUrl = settings.getProperty("update-url", updateUrl);
    }

    /** Starts the update checks. */
    public void ready() {
        updates.start(updateUrl);
    }

    public void stop() {
        updates.stop();
    }

    public UpdateChecker updates() {
        return updates;
    }

    public void handleCommand(Sender sender, String[] args) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return;
        }
        sender.sendMessage(USAGE);
    }
}
