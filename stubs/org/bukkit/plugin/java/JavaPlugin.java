// Stand-in for Bukkit's JavaPlugin: what a loaded plug-in gets from its server.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private Server server;
    private Path dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server that loads the plug-in, before onEnable. */
    public final void init(Server server, String name, Path dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    public abstract void onEnable();

    public abstract void onDisable();

    /** Writes the bundled config.yml into the data folder, only when none is there. */
    public void saveDefaultConfig() {
        Path file = dataFolder.resolve("config.yml");
        if (Files.exists(file)) return;
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder);
            Files.copy(bundled, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The data folder's config.yml, read once. */
    public FileConfiguration getConfig() {
        try {
            if (config == null) config = new FileConfiguration(new Yaml().load(Files.readString(dataFolder.resolve("config.yml"))));
            return config;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The command that plugin.yml declares under this name, or null. */
    public Command getCommand(String name) { return server.getPluginCommand(name); }

    public Server getServer() { return server; }

    public Logger getLogger() { return logger; }
}
