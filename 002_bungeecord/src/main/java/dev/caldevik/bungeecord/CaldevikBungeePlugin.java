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

public final class CaldevikBungeePlugin extends Plugin implements Listener {
    private volatile CaldevikCore core;

    @Override
    public void onLoad() {
        // Assigned only after load() returns, so readers of the volatile field never see a
        // half-loaded core; if load() throws, core stays null and the later hooks skip it.
        final CaldevikCore started = new CaldevikCore(new BungeePlatform(this));
        started.load();
        this.core = started;
    }

    @Override
    public void onEnable() {
        getProxy().getPluginManager().registerCommand(this, new CaldevikCommand());
        getProxy().getPluginManager().registerListener(this, this);
        // Read the field once so the null check and the call use the same instance.
        final CaldevikCore c = this.core;
        if (c != null) c.ready();
    }

    @Override
    public void onDisable() {
        final CaldevikCore c = this.core;
        if (c != null) c.stop();
    }

    @EventHandler
    public void onPostLogin(final PostLoginEvent event) {
        final CaldevikCore c = this.core;
        final ProxiedPlayer player = event.getPlayer();
        if (c == null) return;
        // Only holders of caldevik.admin get the update banner on join.
        if (!player.hasPermission("caldevik.admin")) return;
        for (final String line : c.updates().joinBanner()) {
            player.sendMessage(BungeePlatform.text(line));
        }
    }

    private final class CaldevikCommand extends Command {
        CaldevikCommand() {
            super("caldevik");
        }

        @Override
        public void execute(final CommandSender sender, final String[] args) {
            // Adapts the proxy's CommandSender to the core's Sender interface.
            CaldevikBungeePlugin.this.core.handleCommand(new Sender() {
                @Override
                public boolean hasPermission(final String permission) {
                    return sender.hasPermission(permission);
                }

                @Override
                public void sendMessage(final String message) {
                    sender.sendMessage(BungeePlatform.text(message));
                }
            }, args);
        }
    }
}
