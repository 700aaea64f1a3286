/*
 * Holds the settings read from config.properties, answers the /caldevik subcommands and owns the
 * update checker, taking every server fact from the Platform it was built with. load() must run
 * before ready(), because ready() hands the checker the update URL that load() may have replaced,
 * and stop() ends the checker's thread. handleCommand checks the admin permission first, then
 * picks a subcommand by its first argument, and every line of output goes back through the Sender.
 */
package dev.caldevik.core;

import dev.caldevik.models.Plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/** The platform-neutral core: its settings, the /caldevik command and the update checker. */
public final class CaldevikCore {

    /**
     * Every subcommand needs this permission, and the same name decides who gets the update
     * banner.
     */
    static final String ADMIN_PERMISSION = "caldevik.admin";
    private static final String USAGE =
            "§eUsage: /caldevik <status | plugins [name] | log [lines] | run <command>>";

    private final Platform platform;
    private final UpdateChecker updates;
    /**
     * load() replaces this default only when config.properties sets update-url; ready() passes on
     * whatever value the field holds when it is called.
     */
    private String updateUrl = UpdateChecker.DEFAULT_URL;

    public CaldevikCore(Platform platform) {
        this.platform = platform;
        this.updates = new UpdateChecker(platform);
    }

    /** Reads config.properties in the data folder, when it exists. */
    public void load() {
        Path file = platform.dataFolder().resolve("config.properties");
        // A missing file is not an error; the defaults stay.
        if (!Files.exists(file)) {
            return;
        }
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            settings.load(in);
        } catch (IOException e) {
            // Wrapped unchecked, so the failure escapes load() and the caller learns the settings
            // could not be read.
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
        // Lower-cased with Locale.ROOT, so "STATUS" matches "status" whatever the default locale
        // is. With no arguments the empty string matches nothing, and the usage line is sent.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("status")) {
            status(sender);
        } else if (sub.equals("plugins")) {
            plugins(sender, args);
        } else if (sub.equals("log")) {
            log(sender, args);
        } else if (sub.equals("run") && args.length > 1) {
            // The remaining arguments are joined with single spaces, so ["run", "caldevik",
            // "plugins"] gives "caldevik plugins".
            String command = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            // Console lines reach the sender through the consumer as they are produced. The future
            // only reports a failure; success sends nothing more.
            platform.runCommand(command, sender::sendMessage).whenComplete((result, error) -> {
                if (error != null) {
                    sender.sendMessage("§cThe command failed: " + error);
                }
            });
        } else {
            sender.sendMessage(USAGE);
        }
    }

    private void status(Sender sender) {
        ServerEnvironment environment = platform.environment();
        sender.sendMessage("§6Caldevik §f" + platform.pluginVersion() + " §7on §f" + platform.id());
        sender.sendMessage("§7Server: §f" + environment.name + " " + environment.version);
        sender.sendMessage("§7Players: §f" + platform.onlinePlayers() + "/" + platform.maxPlayers());
    }

    private void plugins(Sender sender, String[] args) {
        // A bare "plugins" lists every name and version from the list without details.
        if (args.length == 1) {
            for (Plugin plugin : platform.plugins(false)) {
                sender.sendMessage("§f" + plugin.name + " §7" + plugin.version);
            }
            return;
        }
        for (Plugin plugin : platform.plugins(true)) {
            // Names match case-insensitively, and the first match wins.
            if (plugin.name.equalsIgnoreCase(args[1])) {
                sender.sendMessage("§6" + plugin.name + " §f" + plugin.version);
                sender.sendMessage("§7Description: §f" + shown(plugin.description));
                sender.sendMessage("§7Authors: §f" + shown(plugin.authors));
                sender.sendMessage("§7Main class: §f" + shown(plugin.main));
                sender.sendMessage("§7Depends: §f" + shown(plugin.depends));
                sender.sendMessage("§7Soft depends: §f" + shown(plugin.softDepends));
                return;
            }
        }
        sender.sendMessage("§cNo plugin named " + args[1] + ".");
    }

    private void log(Sender sender, String[] args) {
        String lines = args.length > 1 ? args[1] : "10";
        // Accepts one to nine significant digits after any leading zeros, so the value always fits
        // an int. "007" gives 7, while "0", "-3", "x" and "1000000000" are refused.
        if (!lines.matches("0*[1-9][0-9]{0,8}")) {
            sender.sendMessage("§cNot a positive number: " + lines);
            return;
        }
        int count = Integer.parseInt(lines);
        Path file = platform.latestLog();
        if (!Files.exists(file)) {
            sender.sendMessage("§cNo log file at " + file);
            return;
        }
        Deque<String> last = new ArrayDeque<>();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (last.size() == count) {
                    last.removeFirst();
                }
                last.addLast(line);
            }
        } catch (IOException e) {
            sender.sendMessage("§cCould not read " + file + ": " + e);
            return;
        }
        // The size is used rather than count, since a short file gives fewer lines.
        sender.sendMessage("§6Last " + last.size() + " lines of " + file.getFileName() + ":");
        for (String line : last) {
            sender.sendMessage("§7" + line);
        }
    }

    private static String shown(String value) {
        return value == null || value.isEmpty() ? "-" : value;
    }

    private static String shown(List<String> values) {
        // A null list gives "-", and an empty list joins to "", which the other overload also
        // turns into "-".
        return values == null ? "-" : shown(String.join(", ", values));
    }
}
