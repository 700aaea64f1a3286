/*
 * Adapts the core Platform contract to a running BungeeCord proxy, reading version, logger and
 * data folder from the owning plugin and player counts, plugins and server name from the proxy it
 * exposes. runCommand routes console commands through ConsoleCapture so their replies reach the
 * given sink, and text turns legacy colour strings into chat components for admin messages and
 * other callers. The proxy handle is taken once, in the constructor.
 */
package dev.caldevik.bungeecord;

import dev.caldevik.core.Platform;
import dev.caldevik.core.ServerEnvironment;
import dev.caldevik.models.Plugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.PluginDescription;

/** {@link Platform} for a BungeeCord proxy. */
final class BungeePlatform implements Platform {

    private final CaldevikBungeePlugin plugin;
    private final ProxyServer proxy;

    BungeePlatform(CaldevikBungeePlugin plugin) {
        this.plugin = plugin;
        this.proxy = plugin.getProxy();
    }

    @Override
    public String id() {
        return "bungeecord";
    }

    @Override
    public String pluginVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public Logger logger() {
        return plugin.getLogger();
    }

    @Override
    public Path dataFolder() {
        return plugin.getDataFolder().toPath();
    }

    @Override
    public Path latestLog() {
        Path latest = Platform.super.latestLog();
        // If the default log path is absent, the proxy's own proxy.log.0 in the server root is
        // used, even if that file is missing too.
        return Files.exists(latest) ? latest : serverRoot().resolve("proxy.log.0");
    }

    @Override
    public CompletableFuture<?> runCommand(String command, Consumer<String> output) {
        // Dispatch runs synchronously on the calling thread, so the returned future is already
        // complete; any Throwable completes it exceptionally instead of propagating.
        CompletableFuture<Void> done = new CompletableFuture<>();
        try {
            // Replies the command sends to the console are stripped of colour and passed to output
            // rather than printed.
            CommandSender capture = ConsoleCapture.wrap(proxy.getConsole(), output);
            // dispatchCommand returns false for an unknown command.
            if (!proxy.getPluginManager().dispatchCommand(capture, command)) {
                output.accept("Command not found");
            }
            done.complete(null);
        } catch (Throwable t) {
            done.completeExceptionally(t);
        }
        return done;
    }

    @Override
    public int onlinePlayers() {
        return proxy.getOnlineCount();
    }

    @Override
    @SuppressWarnings("deprecation")
    public int maxPlayers() {
        int limit = proxy.getConfig().getPlayerLimit();
        // A positive global limit wins; zero or below falls through to the listeners.
        if (limit > 0) {
            return limit;
        }

        // Only the first listener counts, since the loop returns on its first pass: with listeners
        // of 100 and 50 slots the result is 100.
        for (ListenerInfo listener : proxy.getConfig().getListeners()) {
            return listener.getMaxPlayers();
        }

        // Reached only with no positive limit and no listeners.
        return 0;
    }

    @Override
    public List<Plugin> plugins(boolean details) {
        List<Plugin> plugins = new ArrayList<>();

        for (net.md_5.bungee.api.plugin.Plugin p : proxy.getPluginManager().getPlugins()) {
            PluginDescription d = p.getDescription();
            // A missing version becomes an empty string, so the Plugin version is never null.
            String version = d.getVersion() == null ? "" : d.getVersion();

            // Without details only name and version are filled; the dependency lists are copied so
            // the result does not share the description's collections.
            plugins.add(details
                ? new Plugin(d.getName(), version, true,
                        d.getDescription(),
                        d.getAuthor() == null ? null : Collections.singletonList(d.getAuthor()),
                        null, d.getMain(), null,
                        new ArrayList<>(d.getDepends()),
                        new ArrayList<>(d.getSoftDepends()),
                        null)
                : new Plugin(d.getName(), version, true,
                        null, null, null, null, null, null, null, null));
        }

        return plugins;
    }

    @Override
    public ServerEnvironment environment() {
        return new ServerEnvironment(proxy.getName(), proxy.getVersion(),
                null, null);
    }

    @Override
    public void messageAdmins(List<String> lines) {
        // Only players with caldevik.admin receive the lines. Each line is parsed for colour codes
        // separately.
        for (ProxiedPlayer player : proxy.getPlayers()) {
            if (!player.hasPermission("caldevik.admin")) {
                continue;
            }
            for (String line : lines) {
                player.sendMessage(text(line));
            }
        }
    }

    /** Parse a legacy {@code §} code string into renderable components. */
    static BaseComponent[] text(String legacy) {
        // Also used by the plugin class for banners and command replies.
        return TextComponent.fromLegacyText(legacy);
    }
}
