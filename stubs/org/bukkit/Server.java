// Stand-in for a Minecraft server running the Bukkit API: it loads the plug-in from plugin.yml,
// routes commands, lets players join, move and quit, and runs ticks. main reads these from stdin.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final CommandSender console;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Command> commands = new HashMap<>();
    /** Online players by lower-case name. */
    private final Map<String, Player> players = new HashMap<>();
    private final JavaPlugin plugin;

    /** Loads and enables the plug-in, with its data folder in pluginsFolder. */
    public Server(File pluginsFolder, PrintStream out) throws IOException, ReflectiveOperationException {
        console = out::println;
        Bukkit.server = this;
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        for (Object name : ((Map<?, ?>) description.get("commands")).keySet()) {
            commands.put((String) name, new Command((String) name));
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, pluginsFolder.toPath().resolve(name));
        plugin.onEnable();
    }

    public CommandSender getConsoleSender() { return console; }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public Command getPluginCommand(String name) { return commands.get(name); }

    public Player getPlayerExact(String name) { return players.get(name.toLowerCase()); }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player join(String name, String world, double x, double y, double z) {
        Player player = new Player(this, name, new Location(new World(world), x, y, z));
        players.put(name.toLowerCase(), player);
        return player;
    }

    /** The quit event fires while the player is online; after it, the player is gone. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName().toLowerCase());
    }

    /** Runs a typed "/name args" as the command's executor would receive it. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.substring(1).trim().split(" +");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: /" + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** Time passes, each tick taking 50 ms, so that ticks and the wall clock agree. */
    public void waitTicks(long ticks) {
        for (long i = 0; i < ticks; i++) {
            LockSupport.parkNanos(50_000_000L);
            scheduler.tick();
        }
    }

    public void stop() { plugin.onDisable(); }

    /** One line of the console's input: an action, or a command typed by the console or a player. */
    private void run(String line) {
        String[] w = line.split(" +");
        if (line.startsWith("/")) {
            dispatch(console, line);
        } else if (w[0].equals("join")) {
            join(w[1], w[2], number(w[3]), number(w[4]), number(w[5]));
        } else if (w[0].equals("move")) {
            online(w[1]).move(number(w[2]), number(w[3]), number(w[4]));
        } else if (w[0].equals("quit")) {
            quit(online(w[1]));
        } else if (w[0].equals("wait")) {
            waitTicks(Math.round(number(w[1]) * 20));
        } else if (w.length > 1 && w[1].startsWith("/")) {
            dispatch(online(w[0]), line.substring(line.indexOf('/')));
        } else {
            throw new IllegalArgumentException("unknown action");
        }
    }

    private static double number(String text) { return Double.parseDouble(text); }

    private Player online(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server(new File("plugins"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                if (!line.isBlank()) server.run(line.trim());
            } catch (RuntimeException e) {
                System.out.println("Cannot read \"" + line + "\": " + e.getMessage());
            }
        }
        server.stop();
    }
}
