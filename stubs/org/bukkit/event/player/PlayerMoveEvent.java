// Stand-in for Bukkit's PlayerMoveEvent, fired before the player stands at the new place.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public record PlayerMoveEvent(Player getPlayer, Location getTo) { }
