package dev.caldevik.bungeecord;

import dev.caldevik.core.CaldevikCore;
import dev.caldevik.core.Sender;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

/**
 * Bungee plugin entry point. Wires {@link CaldevikCore} to the BungeeCord API.
 */
public final class CaldevikBungeePlugin extends Plugin implements Listener {

    /**
     * Read from event and command threads. It is null until onLoad finishes loading the core.
     */
    private volatile CaldevikCore core;

    @Override
    public void onLoad() {
        CaldevikCore loaded = new CaldevikCore(new BungeePlatform(this));
        loaded.load();
        // Assigned only after load() returns, so other threads never see a core that has not
        // loaded. If load throws, core stays null and the later hooks skip it.
        core = loaded;
    }

    @Override
    public void onEnable() {
        getProxy().getPluginManager().registerCommand(this, new CaldevikCommand());
        getProxy().getPluginManager().registerListener(this, this);
        // Read the field once so the null check and the call use the same instance.
        CaldevikCore c = core;
        if (c != null) {
            c.ready();
        }
    }

    @Override
    public void onDisable() {
        CaldevikCore c = core;
        if (c != null) {
            c.stop();
        }
    }

    /**
     * Shows the update banner to admins after they log in.
     */
    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        CaldevikCore c = core;
        ProxiedPlayer player = event.getPlayer();
        // Without caldevik.admin, the player gets no banner.
        if (c == null || !player.hasPermission("caldevik.admin")) {
            return;
        }
        for (String line : c.updates().joinBanner()) {
            player.sendMessage(BungeePlatform.text(line));
        }
    }

    private final class CaldevikCommand extends Command {

        CaldevikCommand() {
            super("caldevik");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // Adapts the Bungee sender to the core's Sender. Messages are parsed for legacy colour
            // codes.
            core.handleCommand(new Sender() {
                @Override public boolean hasPermission(String permission) {
                    return sender.hasPermission(permission);
                }

                @Override public void sendMessage(String message) {
                    sender.sendMessage(BungeePlatform.text(message));
                }
            }, args);
        }
    }
}
