package standin;

import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/**
 * A stand-in for the BungeeCord proxy, which no registry serves (only its API); see README.
 * A mocked ProxyServer with BungeeCord's default config loads plugins/*.jar under its root with
 * the API's real PluginManager, and its console reads lines from standard input.
 */
public final class StandInProxy {

    /**
     * Any method not stubbed here returns Mockito's default value (null, zero, false or an empty
     * collection), unlike a running proxy.
     */
    public final ProxyServer server = mock(ProxyServer.class);
    public final ProxyConfig config = mock(ProxyConfig.class);
    private final PluginManager plugins;
    private final CommandSender console;
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Consumer<String> out;

    public StandInProxy(File root, Consumer<String> out) {
        this.out = out;
        ListenerInfo listener = mock(ListenerInfo.class);
        when(listener.getMaxPlayers()).thenReturn(1);
        when(config.getPlayerLimit()).thenReturn(-1);
        when(config.getListeners()).thenReturn(Collections.singletonList(listener));
        console = sender(CommandSender.class, "CONSOLE", permission -> true);
        when(server.getName()).thenReturn("StandInProxy");
        when(server.getVersion()).thenReturn("stand-in");
        when(server.getLogger()).thenReturn(Logger.getLogger("StandInProxy"));
        when(server.getPluginsFolder()).thenReturn(new File(root, "plugins"));
        when(server.getConfig()).thenReturn(config);
        when(server.getConsole()).thenReturn(console);
        when(server.getPlayers()).thenAnswer(call -> new ArrayList<>(players.values()));
        when(server.getOnlineCount()).thenAnswer(call -> players.size());
        plugins = new PluginManager(server);
        when(server.getPluginManager()).thenReturn(plugins);
        // The API's PluginManager logs through ProxyServer.getInstance(), which is set once a JVM.
        if (ProxyServer.getInstance() == null) {
            ProxyServer.setInstance(server);
        }
    }

    /** Loads and enables plugins/*.jar, as the proxy does when it starts. */
    public void start() {
        plugins.detectPlugins(server.getPluginsFolder());
        plugins.loadPlugins();
        plugins.enablePlugins();
    }

    /** Handles one console line other than "end". */
    public void line(String line) {
        String[] words = line.trim().split(" ", 3);
        if (words[0].equals("join")) {
            boolean admin = words.length > 2 && words[2].equals("admin");
            ProxiedPlayer player = sender(ProxiedPlayer.class, words[1],
                    permission -> admin && permission.equals("caldevik.admin"));
            players.put(words[1], player);
            plugins.callEvent(new PostLoginEvent(player, null, (event, error) -> { }));
        } else if (words[0].equals("chat")) {
            dispatch(players.get(words[1]), words[2].substring(1));
        } else {
            dispatch(console, line.trim());
        }
    }

    public void end() {
        for (Plugin plugin : plugins.getPlugins()) {
            plugin.onDisable();
        }
    }

    private void dispatch(CommandSender sender, String command) {
        // For a player this stub replies "Command not found", where a real proxy passes an unknown
        // player command on to the backend server.
        if (!plugins.dispatchCommand(sender, command)) {
            sender.sendMessage("Command not found");
        }
    }

    /** A console or player holding the permissions that the predicate accepts. */
    private <T extends CommandSender> T sender(Class<T> type, String name, Predicate<String> permission) {
        return mock(type, call -> {
            switch (call.getMethod().getName()) {
                case "hasPermission":
                    return permission.test(call.getArgument(0));
                case "sendMessage":
                    out.accept(name + ": " + plain(call.getRawArguments()[0]));
                    return null;
                default:
                    return RETURNS_DEFAULTS.answer(call);
            }
        });
    }

    private static String plain(Object message) {
        return message instanceof BaseComponent[] ? TextComponent.toPlainText((BaseComponent[]) message)
                : ChatColor.stripColor(String.valueOf(message));
    }

    public static void main(String[] args) throws IOException {
        StandInProxy proxy = new StandInProxy(new File("."), System.out::println);
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("end"); ) {
            proxy.line(line);
        }
        proxy.end();
    }
}
