// Stand-in for Bukkit's PlayerQuitEvent, fired while the player is still online.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public record PlayerQuitEvent(Player getPlayer) { }
