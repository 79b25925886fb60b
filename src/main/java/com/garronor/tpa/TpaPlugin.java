/*
 * Plugin entry point that writes the default config if absent, builds one TpaManager as the
 * executor for all five commands and as the event listener, and stops its scheduled tasks on
 * shutdown.
 */
package com.garronor.tpa;

import org.bukkit.plugin.java.JavaPlugin;

public final class TpaPlugin extends JavaPlugin {

    private TpaManager manager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        manager = new TpaManager(this);
        manager.loadSettings();
        getCommand("tpa").setExecutor(manager);
        getCommand("tpahere").setExecutor(manager);
        getCommand("tpaccept").setExecutor(manager);
        getCommand("tpdeny").setExecutor(manager);
        getCommand("tpcancel").setExecutor(manager);
        getServer().getPluginManager().registerEvents(manager, this);
        getLogger().info("ClickTPA enabled. Every player can already use /tpa, /tpahere, /tpaccept, /tpdeny, /tpcancel.");
    }

    @Override
    public void onDisable() {
        // The null check covers a shutdown that happens before onEnable has set the manager.
        if (manager != null) manager.cancelAllTasks();
    }

    public TpaManager getManager() { return manager; }
}
