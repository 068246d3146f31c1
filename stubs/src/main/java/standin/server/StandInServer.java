// Stand-in for a Bukkit server (no server can be had here): loads a plugin jar through its
// plugin.yml, enables it, ticks a main thread, routes commands, and reads console lines from
// standard input. No world, no network: players exist as names that typed a command.
//
//   java -jar stubs/target/blazevip-stubs.jar <plugin jar> <server folder> [--luckperms group,group]
//
// Console lines: a command as the console; "as <player> <command>" as that player (who is online
// from then on); "op <player>"; "stop".
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import standin.luckperms.LuckPermsStandIn;

public final class StandInServer implements Server, PluginManager, ServicesManager {

    /** Roots that this server answers as vanilla commands; any other non-plugin root is unknown. */
    static final Set<String> VANILLA = Set.of("give", "say", "tell", "msg", "effect", "tp", "teleport",
            "gamemode", "xp", "experience", "kick", "title", "tellraw", "clear", "weather", "time",
            "execute", "summon", "playsound");

    private final File folder;
    private final PrintStream out;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new Console();
    private final CountDownLatch stopped = new CountDownLatch(1);

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: <plugin jar> <server folder> [--luckperms group,group]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args[1]), System.out);
        if (args.length >= 4 && args[2].equals("--luckperms")) {
            LuckPermsStandIn.install(server, Arrays.asList(args[3].split(",")));
        }
        server.load(new File(args[0]));
        server.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) server.console(line);
            } catch (IOException e) {
                server.print("[stand-in] console: " + e);
            }
            server.console("stop");
        }, "stand-in console");
        reader.setDaemon(true);
        reader.start();
        server.stopped.await();
    }

    /** Everything printed so far: logs, console replies, what players were sent. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    void print(String line) {
        output.add(line);
        out.println(line);
    }

    /** Loads the plugin in {@code jarOrClasses} (a jar or a class folder) through its plugin.yml. */
    public JavaPlugin load(File jarOrClasses) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jarOrClasses.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException(jarOrClasses + " holds no plugin.yml");
        Map<String, Object> yaml;
        try (InputStream in = yml.openStream()) {
            yaml = new Yaml().load(in);
        }
        PluginDescriptionFile d = new PluginDescriptionFile(yaml);
        JavaPlugin p = (JavaPlugin) loader.loadClass(d.getMain()).getDeclaredConstructor().newInstance();
        p.init(this, d, new File(folder, "plugins/" + d.getName()), loader, logger(d.getName()));
        plugins.put(d.getName(), p);
        return p;
    }

    /** Adds a plugin that comes without a jar (a stand-in plugin); it is enabled in the order added. */
    public void add(JavaPlugin p, PluginDescriptionFile d) {
        p.init(this, d, new File(folder, "plugins/" + d.getName()), null, logger(d.getName()));
        plugins.put(d.getName(), p);
    }

    /** Enables the plugins in the order they were added, then starts ticking. */
    public void start() {
        // Plugins enable only in the order added, and plugin.yml's depend, softdepend and load
        // keys are not read, so a plugin whose dependency is absent still enables; Bukkit orders
        // plugins by those keys and skips one with a missing dependency.
        for (JavaPlugin p : plugins.values()) {
            try {
                p.setEnabled(true);
            } catch (RuntimeException e) {
                print("[stand-in] " + p.getDescription().getName() + " failed to enable: " + e);
                disablePlugin(p);
            }
        }
        print("[stand-in] Done. Type a command, \"as <player> <command>\", \"op <player>\" or \"stop\".");
        scheduler.start();
    }

    /** A console line, run on the main thread at the next tick. */
    public void console(String line) {
        scheduler.onMain(() -> handle(line.trim()));
    }

    private void handle(String line) {
        String[] w = line.split("\\s+", 3);
        if (line.isEmpty()) return;
        if (line.equals("stop")) {
            stop();
        } else if (w[0].equals("op") && w.length == 2) {
            player(w[1]).op = true;
            print("Made " + w[1] + " a server operator");
        } else if (w[0].equals("as") && w.length == 3) {
            dispatchCommand(player(w[1]), w[2]);
        } else {
            dispatchCommand(console, line);
        }
    }

    /** Disables the plugins, last first, and ends the main loop. */
    public void stop() {
        if (stopped.getCount() == 0) return;
        List<JavaPlugin> all = new ArrayList<>(plugins.values());
        Collections.reverse(all);
        for (JavaPlugin p : all) disablePlugin(p);
        scheduler.shutdown();
        print("[stand-in] Stopped.");
        stopped.countDown();
    }

    private StandInPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(name));
    }

    private Logger logger(String name) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[" + name + "] " + (r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ") + r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    private static String strip(String s) {
        return s.replaceAll("\u00A7[0-9a-fk-or]", "");
    }

    // ───────────────────────── Server

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (JavaPlugin p : plugins.values()) {
            Map<String, Map<String, Object>> cmds = p.getDescription().getCommands();
            if (cmds == null) continue;
            for (Map.Entry<String, Map<String, Object>> c : cmds.entrySet()) {
                Object aliases = c.getValue() == null ? null : c.getValue().get("aliases");
                // Only the bare name or an alias matches, not the plugin:command form Bukkit also
                // registers, and the command's permission key is not checked before onCommand,
                // while Bukkit refuses senders that lack it.
                if (!c.getKey().equals(label) && !(aliases instanceof List<?> l && l.contains(label))) continue;
                // Bukkit throws a CommandException for a disabled plugin's command; this only
                // sends the sender a line.
                if (!p.isEnabled()) {
                    sender.sendMessage("Plugin " + p.getDescription().getName() + " is disabled; /" + label + " is not available.");
                } else if (!p.onCommand(sender, new Command(c.getKey()), label, args)) {
                    Object usage = c.getValue() == null ? null : c.getValue().get("usage");
                    if (usage != null) sender.sendMessage(usage.toString().replace("<command>", label));
                }
                return true;
            }
        }
        String root = label.substring(label.indexOf(':') + 1);
        // These commands only leave a line in the output and change nothing.
        if (VANILLA.contains(root)) {
            print("[Server] " + sender.getName() + " ran /" + line);
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21.4)";
    }

    @Override
    public String getMinecraftVersion() {
        return "1.21.4";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer p : players.values()) if (p.id.equals(id)) return p;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    // ───────────────────────── PluginManager

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    /** Sets it disabled, calls its onDisable, cancels its tasks and drops its services. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (RuntimeException e) {
            print("[stand-in] " + plugin.getDescription().getName() + " failed to disable: " + e);
        }
        scheduler.cancelTasks(plugin);
        services.values().removeIf(r -> r.getPlugin() == plugin);
    }

    // ───────────────────────── ServicesManager

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        // One provider per service: a new registration replaces the old one, where Bukkit keeps
        // all of them and getRegistration returns the one of highest priority.
        services.put(service, new RegisteredServiceProvider<>(provider, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    // ───────────────────────── senders

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            print(strip(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            // The console holds every permission here, even ones whose default is false; in Bukkit
            // the console is an operator and lacks such permissions.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }

    /** A player who typed a command here; online from then on, with the offline-mode UUID. */
    private final class StandInPlayer implements Player {
        final String name;
        final UUID id;
        volatile boolean op;

        StandInPlayer(String name) {
            this.name = name;
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void sendMessage(String message) {
            print("[to " + name + "] " + strip(message));
        }

        /** plugin.yml's default decides: true for everyone, op for operators; unknown ones for operators. */
        @Override
        public boolean hasPermission(String permission) {
            for (JavaPlugin p : plugins.values()) {
                Map<String, Map<String, Object>> perms = p.getDescription().getPermissions();
                Map<String, Object> perm = perms == null ? null : perms.get(permission);
                if (perm == null) continue;
                // Only the spellings true, false and not op are read; others such as !op or notop
                // fall to the operator case, though Bukkit reads them as not op, and children of a
                // permission are not granted here.
                String def = String.valueOf(perm.get("default")).toLowerCase(Locale.ROOT);
                return switch (def) {
                    case "true" -> true;
                    case "false" -> false;
                    case "not op" -> !op;
                    default -> op;
                };
            }
            return op;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return true;
        }
    }
}
