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
     * Read from event and command threads. It is null until onEnable finishes starting the core.
     */
    private volatile CaldevikCore core;

    @Override
    public void onEnable() {
        CaldevikCore started = new CaldevikCore(new BungeePlatform(this));
        started.start();
        // Assigned only after start() returns, so other threads never see a core that has not
        // started. If start throws, core stays null and neither the command nor the listener is
        // registered.
        core = started;

        // Registered after core is set, which is why execute can use core without a null check.
        getProxy().getPluginManager().registerCommand(this, new CaldevikCommand());
        getProxy().getPluginManager().registerListener(this, this);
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
