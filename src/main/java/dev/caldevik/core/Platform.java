package dev.caldevik.core;

import dev.caldevik.models.Plugin;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Logger;

/** What the core needs from the server or proxy that runs it. */
public interface Platform {

    String id();

    String pluginVersion();

    Logger logger();

    Path dataFolder();

    /** The folder that holds {@code plugins/}: the data folder's grandparent. */
    default Path serverRoot() {
        return dataFolder().toAbsolutePath().getParent().getParent();
    }

    default Path latestLog() {
        return serverRoot().resolve("logs").resolve("latest.log");
    }

    /** Runs a command as the console; the console messages it produces go to output. */
    CompletableFuture<?> runCommand(String command, Consumer<String> output);

    int onlinePlayers();

    int maxPlayers();

    /** Every plug-in; without details only the name and version are filled in. */
    List<Plugin> plugins(boolean details);

    ServerEnvironment environment();

    /** Sends the lines, with legacy colour codes, to each player who holds caldevik.admin. */
    void messageAdmins(List<String> lines);
}
