// Stand-in for a Paper server: worlds world, world_nether and world_the_end, plug-ins loaded
// from jars in plugins/, one player, a tick 20 times a second and a console on standard input.
// Run: java -jar paper-standin-1.0-servidor.jar <server folder>
package com.soltelix.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {

    private static final Logger LOG = Logger.getLogger("Server");

    private final Path folder;
    private final PrintStream out;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final StandInSender console;
    private StandInPlayer player;

    /** Loads the worlds kept in {@code folder} by an earlier stop. */
    public StandInServer(Path folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        this.console = new StandInSender("console", out);
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.put(name, new StandInWorld(name, scheduler, folder.resolve(name)));
        }
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public World getWorld(UUID uid) {
        return worlds.values().stream().filter(w -> w.getUID().equals(uid)).findFirst().orElse(null);
    }

    public StandInWorld world(String name) {
        return worlds.get(name);
    }

    public StandInSender console() {
        return console;
    }

    /** Creates the plug-in that {@code plugin.yml} of this class loader names, with its commands; data folder plugins/&lt;name&gt;. */
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<?, ?> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("no plugin.yml");
            description = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // Only name, main and the command names are read from plugin.yml. Depend, softdepend,
        // aliases and permissions are ignored, whereas Paper registers aliases and orders plugins
        // by their dependencies.
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new HashMap<>();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Object command : declared.keySet()) {
                String key = String.valueOf(command).toLowerCase(Locale.ROOT);
                own.put(key, new PluginCommand(key, plugin));
            }
        }
        commands.putAll(own);
        plugin.init(this, folder.resolve("plugins").resolve(name).toFile(), Logger.getLogger(name), own);
        plugins.add(plugin);
        return plugin;
    }

    public void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getClass().getSimpleName());
        plugin.setEnabled(true);
    }

    public void disable(JavaPlugin plugin) {
        plugin.getLogger().info("Disabling " + plugin.getClass().getSimpleName());
        plugin.setEnabled(false);
        scheduler.cancelTasks(plugin);
        pluginManager.unregister(plugin);
    }

    /** The player joins {@code world}, standing on the grass at 0, 65, 0. */
    public StandInPlayer join(String name) {
        player = new StandInPlayer(name, out, new Location(world("world"), 0.5, 65, 0.5));
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void tick() {
        scheduler.tick();
    }

    /** Ticks until no task waits, on the main thread or off it; at most a minute. */
    public void tickUntilIdle() throws InterruptedException {
        long end = System.nanoTime() + 60_000_000_000L;
        while (!scheduler.idle()) {
            if (System.nanoTime() > end) throw new IllegalStateException("still busy after a minute");
            tick();
            if (scheduler.asyncRunning()) Thread.sleep(1);
        }
    }

    /**
     * One console line. {@code /...} is typed by the player; {@code tp <world> <x> <y> <z>},
     * {@code bloco <x> <y> <z>} and {@code completar <line>} are the host's own; anything else
     * is a plug-in command run by the console.
     */
    public void execute(String line) {
        String[] word = line.strip().split("\\s+");
        if (line.startsWith("/")) {
            dispatch(player, line.substring(1));
        } else if (word[0].equals("tp") && word.length == 5) {
            World to = world(word[1]);
            if (to == null) {
                out.println("No world " + word[1]);
                return;
            }
            World from = player.getWorld();
            // Moves the player without firing the PlayerTeleportEvent that a real teleport fires,
            // and only a change of world raises an event.
            player.teleport(new Location(to, Double.parseDouble(word[2]), Double.parseDouble(word[3]),
                    Double.parseDouble(word[4])));
            out.println("Teleported " + player.name() + " to " + String.join(" ", Arrays.copyOfRange(word, 1, 5)));
            if (from != to) pluginManager.callEvent(new PlayerChangedWorldEvent(player));
        } else if (word[0].equals("bloco") && word.length == 4) {
            out.println(player.getWorld().getBlockAt(Integer.parseInt(word[1]), Integer.parseInt(word[2]),
                    Integer.parseInt(word[3])).getBlockData().getAsString());
        } else if (word[0].equals("completar")) {
            String[] typed = line.stripLeading().substring("completar".length()).stripLeading().replaceFirst("^/", "").split(" ", -1);
            PluginCommand command = commands.get(typed[0].toLowerCase(Locale.ROOT));
            out.println(command == null ? "" : String.join(" ", command.tabComplete(console, typed[0],
                    Arrays.copyOfRange(typed, 1, typed.length))));
        } else if (!line.isBlank()) {
            dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] word = line.strip().split("\\s+");
        PluginCommand command = commands.get(word[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            out.println("Unknown command: " + word[0]);
            return;
        }
        command.execute(sender, word[0], Arrays.copyOfRange(word, 1, word.length));
    }

    /** Disables the plug-ins, waits for their async work and saves each world's changed blocks. */
    public void stop() throws InterruptedException {
        for (JavaPlugin plugin : plugins.reversed()) {
            if (plugin.isEnabled()) disable(plugin);
        }
        scheduler.shutdown();
        worlds.values().forEach(StandInWorld::save);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Path folder = Path.of(args.length > 0 ? args[0] : "servidor");
        StandInServer server = new StandInServer(folder, System.out);
        Files.createDirectories(folder.resolve("plugins"));
        // Each jar is loaded and enabled right away in directory order, whereas Paper loads every
        // plugin first and enables them in dependency order.
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(folder.resolve("plugins"), "*.jar")) {
            for (Path jar : jars) {
                server.enable(server.load(new URLClassLoader(new URL[]{jar.toUri().toURL()},
                        StandInServer.class.getClassLoader())));
            }
        }
        server.join("Jogador");
        LOG.info("Ready. Type /<command> as the player, or tp, bloco, completar, stop.");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                LOG.warning("Console closed: " + e.getMessage());
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            long start = System.nanoTime();
            for (String line; (line = lines.poll()) != null; ) {
                if (line.strip().equals("stop")) {
                    server.stop();
                    LOG.info("Stopped.");
                    return;
                }
                try {
                    server.execute(line);
                } catch (RuntimeException e) {
                    server.out.println("Error: " + e);
                }
            }
            server.tick();
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
    }
}
