// Stand-in for a player on the stand-in server: what it receives is printed as "[NAME] text".
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerMoveEvent;

public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private Location location;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
    }

    /** The same name gives the same id, so a player who rejoins is the same player. */
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(name.getBytes()); }

    public String getName() { return name; }

    /** A player who quit stays offline, even after joining again as a new Player. */
    public boolean isOnline() { return server.getPlayerExact(name) == this; }

    public World getWorld() { return location.getWorld(); }

    public Location getLocation() { return location; }

    public boolean teleport(Location to) {
        location = to;
        server.getConsoleSender().sendMessage(name + " teleported to " + to);
        return true;
    }

    /** Walks within its world: the move event fires first, then the player stands there. */
    public void move(double x, double y, double z) {
        Location to = new Location(getWorld(), x, y, z);
        server.getPluginManager().callEvent(new PlayerMoveEvent(this, to));
        location = to;
    }

    @Override
    public void sendMessage(String message) { server.getConsoleSender().sendMessage("[" + name + "] " + message); }

    public void sendMessage(Component message) { sendMessage(render(message)); }

    /** Plain text, with each clickable part followed by the command it runs and its hover text. */
    private static String render(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        component.children().forEach(child -> text.append(render(child)));
        if (component.clickEvent() != null) {
            text.append(" (click: ").append(component.clickEvent().value());
            if (component.hoverEvent() != null && component.hoverEvent().value() instanceof Component hover) {
                text.append(", hover: ").append(PlainTextComponentSerializer.plainText().serialize(hover));
            }
            text.append(')');
        }
        return text.toString();
    }
}
