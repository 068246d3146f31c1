// Stand-in for the Bukkit server API (no registry here serves it): the base class of a plugin. The
// server that loads the plugin calls init, then setEnabled.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader loader;
    private Logger logger;
    private volatile boolean enabled;
    private FileConfiguration config;

    /**
     * Called once by the server that loads the plugin.
     *
     * @param loader the plugin's own class loader, whose jar holds the default config.yml; null for none
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder,
                           URLClassLoader loader, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    /** Enabling calls onEnable, disabling onDisable; a call that changes nothing does nothing. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable();
        else onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads the data folder's config.yml again, with the jar's config.yml as the defaults. */
    public void reloadConfig() {
        URL defaults = loader == null ? null : loader.findResource("config.yml");
        Map<?, ?> values = null;
        File file = new File(dataFolder, "config.yml");
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                values = yamlMap(in);
            } catch (IOException | RuntimeException e) {
                // As a server does: a broken config.yml is reported and read as empty.
                logger.severe("Cannot load " + file + ": " + e.getMessage());
            }
        }
        Map<?, ?> defaultValues = null;
        if (defaults != null) {
            try (InputStream in = defaults.openStream()) {
                defaultValues = yamlMap(in);
            } catch (IOException e) {
                // Bukkit logs an unreadable bundled config.yml and carries on, while this stub
                // throws.
                throw new UncheckedIOException(e);
            }
        }
        config = new FileConfiguration(values, defaultValues);
    }

    private static Map<?, ?> yamlMap(InputStream in) {
        // A config.yml whose top level is not a map is read as empty here with no log line, while
        // Bukkit reports it as invalid.
        return new Yaml().load(in) instanceof Map<?, ?> m ? m : null;
    }

    /** Copies the jar's config.yml into the data folder when none is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        URL defaults = loader == null ? null : loader.findResource("config.yml");
        // With no config.yml in the jar this returns quietly, while Bukkit's saveResource throws
        // IllegalArgumentException.
        if (file.exists() || defaults == null) return;
        try (InputStream in = defaults.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
