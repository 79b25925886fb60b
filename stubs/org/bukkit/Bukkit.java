// Stand-in for Bukkit's static entry point, answered by the running stand-in server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static Server server;

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
}
