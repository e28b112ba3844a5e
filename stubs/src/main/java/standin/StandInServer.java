// Stand-in (stubs/): a small stand-in Minecraft server that loads a plug-in jar and plays the host's part
// (server thread, schedulers, events, commands, players, console); it is not a real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.yaml.snakeyaml.Yaml;

/**
 * Console commands: the plug-in's commands (sent by the console), {@code join <nick>}, {@code quit <nick>},
 * {@code op <nick>}, {@code as <nick> <command line>}, {@code tab <command line>}, {@code ping},
 * {@code give <nick> <item> [amount]}, {@code say <text>} and {@code stop}.
 */
public final class StandInServer implements Server, PluginManager {

    private static final long TICK_NANOS = 50_000_000L;

    private final File dir;
    private final PrintStream out;
    private final Map<String, Player> players = new ConcurrentSkipListMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Listening> listeners = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final StandInScheduler scheduler = new StandInScheduler(this::error);
    private final ConsoleCommandSender console = new Console();
    private volatile boolean running = true;
    private JavaPlugin plugin;

    private record Listening(Listener listener, Method method, EventPriority priority) {
    }

    /** Starts the server thread in {@code dir}; every message and log line goes to {@code out}. */
    public StandInServer(File dir, PrintStream out) {
        this.dir = dir;
        this.out = out;
        Bukkit.setServer(this);
        new Thread(this::loop, "Server thread").start();
    }

    public static void main(String[] args) throws Exception {
        boolean votifier = Arrays.asList(args).contains("--votifier");
        String jar = Arrays.stream(args).filter(a -> !a.startsWith("--")).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("usage: StandInServer <plugin.jar> [--votifier]"));
        StandInServer server = new StandInServer(new File("."), System.out);
        server.print("server", "Votifier " + (votifier ? "installed" : "not installed"));
        server.load(new PluginClassLoader(new URL[] {new File(jar).toURI().toURL()},
                StandInServer.class.getClassLoader(), votifier));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running && (line = in.readLine()) != null; ) {
            server.run(line);
        }
        server.shutdown();
        System.exit(0);
    }

    /** Reads the loader's plugin.yml, creates the plug-in, registers its commands and permissions, enables it. */
    public JavaPlugin load(PluginClassLoader loader) throws Exception {
        Map<?, ?> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        PluginDescriptionFile desc = new PluginDescriptionFile(
                (String) yml.get("name"), String.valueOf(yml.get("version")), (String) yml.get("main"));
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print(r.getLevel() + "] [" + desc.getName(), r.getMessage());
                if (r.getThrown() != null) {
                    r.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        JavaPlugin p = loader.create(this, desc, new File(dir, "plugins/" + desc.getName()), log);
        ((Map<?, ?>) yml.get("commands")).keySet().forEach(name ->
                commands.put(name.toString().toLowerCase(Locale.ROOT), new PluginCommand(name.toString(), p)));
        ((Map<?, ?>) yml.get("permissions")).forEach((name, v) ->
                permissionDefaults.put(name.toString(), String.valueOf(((Map<?, ?>) v).get("default"))));
        plugin = p;
        onMain(p::onEnable);
        return p;
    }

    /** Runs a console line on the server thread and waits for it. */
    public void run(String line) {
        onMain(() -> console(line));
    }

    /** Disables the plug-in on the server thread and stops the server's threads. */
    public void shutdown() {
        if (running) {
            onMain(this::stop);
        }
        scheduler.shutdown();
    }

    private void onMain(Runnable r) {
        FutureTask<Void> f = new FutureTask<>(r, null);
        mainQueue.add(f);
        try {
            f.get();
        } catch (ExecutionException e) {
            error(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void loop() {
        long next = System.nanoTime();
        try {
            while (running) {
                for (long wait; running && (wait = next - System.nanoTime()) > 0; ) {
                    Runnable r = mainQueue.poll(wait, TimeUnit.NANOSECONDS);
                    if (r != null) {
                        r.run();
                    }
                }
                next += TICK_NANOS;
                scheduler.tick();
            }
        } catch (InterruptedException e) {
            running = false;
        }
    }

    private void stop() {
        if (plugin != null) {
            print("server", "Disabling " + plugin.getName());
            try {
                plugin.onDisable();
            } catch (RuntimeException e) {
                error(e);
            }
        }
        scheduler.cancelAll();
        running = false;
    }

    private void console(String line) {
        String[] w = line.stripLeading().split(" +", 2);
        String rest = w.length > 1 ? w[1] : "";
        String nick = rest.trim();
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "" -> {
            }
            case "join" -> {
                Player p = new StandInPlayer(nick);
                players.put(key(nick), p);
                print("server", nick + " joined the game");
                callEvent(new PlayerJoinEvent(p));
            }
            case "quit" -> {
                players.remove(key(nick));
                print("server", nick + " left the game");
            }
            case "op" -> {
                ops.add(key(nick));
                print("server", "Made " + nick + " a server operator");
            }
            case "as" -> {
                String[] a = rest.split(" +", 2);
                Player p = players.get(key(a[0]));
                if (p == null || a.length < 2) {
                    print("server", "usage: as <online player> <command line>");
                } else {
                    send(p, a[1]);
                }
            }
            case "ping" -> {
                ServerListPingEvent e = new ServerListPingEvent("A Minecraft Server");
                callEvent(e);
                print("ping", "MOTD: " + e.getMotd());
            }
            case "stop" -> stop();
            default -> send(console, line);
        }
    }

    /** A line that a sender types: {@code tab <command line>} or a command. */
    private void send(CommandSender sender, String line) {
        if (line.startsWith("tab ")) {
            String[] w = line.substring(4).split(" ", -1);
            PluginCommand c = commands.get(w[0].toLowerCase(Locale.ROOT));
            List<String> got = c == null ? List.of() : c.tabComplete(sender, w[0], Arrays.copyOfRange(w, 1, w.length));
            print(sender.getName(), "tab: " + String.join(", ", got));
        } else if (!dispatchCommand(sender, line)) {
            sender.sendMessage("Unknown command: " + line);
        }
    }

    private static String key(String nick) {
        return nick.toLowerCase(Locale.ROOT);
    }

    private void print(String receiver, String text) {
        out.println("[" + receiver + "] " + text.replaceAll("§.", ""));
    }

    private void error(Throwable t) {
        print("ERROR", "Unhandled " + t);
        t.printStackTrace(out);
    }

    private boolean permitted(String receiver, String permission) {
        boolean op = ops.contains(key(receiver));
        // Only the spellings true, false and not op are read here; Bukkit's other names for the
        // non-operator default, such as notop or !op, fall to the op-only branch in this stub.
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    private final class StandInPlayer implements Player {
        private final String name;

        StandInPlayer(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            print(name, message);
        }

        /** The component's plain text, and the address it opens when clicked. */
        @Override
        public void sendMessage(Component message) {
            String click = message.clickEvent() == null ? "" : " <click: " + message.clickEvent().value() + ">";
            print(name, PlainTextComponentSerializer.plainText().serialize(message) + click);
        }

        @Override
        public boolean hasPermission(String permission) {
            return permitted(name, permission);
        }
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            print("CONSOLE", message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            // Always true in this stub, even for a permission whose default is not op, which
            // Bukkit denies the console because the console counts as an operator.
            return true;
        }
    }

    // --- Server ---------------------------------------------------------------------------

    @Override
    public String getVersion() {
        return "StandIn-1.0 (MC: 1.20.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.20.4-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public int getMaxPlayers() {
        // A fixed 20 in this stub, where a real server returns its configured player limit.
        return 20;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(key(name));
    }

    /** The plug-in's commands, and the server's own {@code give} and {@code say}; false for any other. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] w = commandLine.trim().split(" +");
        String label = w[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(w, 1, w.length);
        PluginCommand c = commands.get(label);
        if (c != null) {
            c.execute(sender, label, args);
            return true;
        }
        // The built-in give and say run for any sender in this stub: give only prints a line,
        // without checking the sender's permission or that the target is online, and say skips the
        // permission check a real server makes.
        if (label.equals("give") && args.length >= 2) {
            print("give", "Gave " + (args.length > 2 ? args[2] : "1") + " [" + args[1] + "] to " + args[0]);
            return true;
        }
        if (label.equals("say")) {
            broadcastMessage("[" + sender.getName() + "] " + String.join(" ", args));
            return true;
        }
        return false;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public int broadcastMessage(String message) {
        Collection<? extends Player> all = getOnlinePlayers();
        all.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return all.size();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    // --- PluginManager --------------------------------------------------------------------

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public handler methods are found, since getMethods skips non-public ones, while
        // Bukkit also registers a listener's own non-public @EventHandler methods; the owner
        // argument and ignoreCancelled are both ignored here.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                listeners.add(new Listening(listener, m, h.priority()));
            }
        }
    }

    /** Calls the handlers that take this event, LOWEST first; a VotifierEvent is printed in place of a listening plug-in. */
    @Override
    public void callEvent(Event event) {
        if (event instanceof VotifierEvent ve) {
            Vote v = ve.getVote();
            print("Votifier", "VotifierEvent: " + v.getUsername() + " from " + v.getServiceName()
                    + " at " + v.getTimeStamp() + " (address \"" + v.getAddress() + "\")");
        }
        List<Listening> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparing(Listening::priority));
        for (Listening l : sorted) {
            if (l.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    l.method().invoke(l.listener(), event);
                } catch (InvocationTargetException e) {
                    error(e.getCause());
                } catch (ReflectiveOperationException e) {
                    error(e);
                }
            }
        }
    }
}
