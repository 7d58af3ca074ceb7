// Stand-in for a Paper server (a host program, not rebuilt): it loads plug-ins and plays players
// and the console from lines typed at its console, printing what each of them receives.
package standin.server;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Console lines: "join NAME [PERMISSION ...]", "quit NAME", "NAME: TEXT" (chat, or a command when
 * TEXT starts with /), "tab NAME|console PARTIAL", "stop"; any other line is a console command.
 */
public final class StandInServer implements Server, PluginManager {

    private record RegisteredListener(Listener listener, Method method, EventHandler handler) {
    }

    private final File folder;
    private final PrintStream out;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(Component message) {
            print("console", message);
        }
    };

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /**
     * Runs in the server's folder: enables each jar in plugins/, then reads the console.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                server.handle(line);
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        }
        server.stop();
    }

    /**
     * Loads the plug-in whose plugin.yml the loader holds, with the data folder plugins/NAME, and
     * enables it.
     */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), logger(description.getName()));
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
        listeners.clear();
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ") + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        String[] chat = line.split(": ", 2);
        StandInPlayer speaker = chat.length == 2 ? online.get(id(chat[0].trim())) : null;
        if (line.isBlank()) {
            return;
        } else if (words[0].equals("join") && words.length > 1) {
            // Unlike Paper, joining fires no PlayerJoinEvent, so join handlers never run here.
            StandInPlayer player = new StandInPlayer(words[1], Set.copyOf(Arrays.asList(words).subList(2, words.length)));
            online.put(player.getUniqueId(), player);
            knownNames.put(player.getUniqueId(), player.getName());
            out.println(player.getName() + " joined the game");
        } else if (words[0].equals("quit") && words.length > 1 && online.containsKey(id(words[1]))) {
            // The player leaves the online map before PlayerQuitEvent runs, so handlers no longer
            // see them online, whereas in Paper the quitting player is still online during the
            // event.
            callEvent(new PlayerQuitEvent(online.remove(id(words[1]))), () -> false);
            out.println(words[1] + " left the game");
        } else if (words[0].equals("tab") && words.length > 2) {
            String[] parts = line.stripLeading().split(" ", 3);
            CommandSender sender = parts[1].equals("console") ? console : online.get(id(parts[1]));
            String[] typed = parts[2].replaceFirst("^/", "").split(" ", -1);
            PluginCommand command = command(typed[0]);
            List<String> completions = command == null || sender == null ? List.of()
                    : command.tabComplete(sender, typed[0], Arrays.copyOfRange(typed, 1, typed.length));
            out.println("[" + parts[1] + "] tab: " + String.join(", ", completions));
        } else if (speaker != null && chat[1].startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(speaker, chat[1]);
            callEvent(event, event::isCancelled);
            if (!event.isCancelled()) dispatch(speaker, event.getMessage().substring(1));
        } else if (speaker != null) {
            // AsyncChatEvent is fired synchronously on the console thread here, while Paper fires
            // it off the main thread.
            AsyncChatEvent event = new AsyncChatEvent(speaker, Component.text(chat[1]));
            callEvent(event, event::isCancelled);
            if (!event.isCancelled()) out.println("<" + speaker.getName() + "> " + chat[1]);
        } else {
            dispatch(console, line.trim());
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = command(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        } else {
            command.execute(sender, words[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private PluginCommand command(String label) {
        // "obnolin:mute" names the command mute of the plug-in ObnoLin.
        String[] namespaced = label.toLowerCase(Locale.ROOT).split(":", 2);
        for (JavaPlugin plugin : plugins) {
            if (namespaced.length == 2 && !namespaced[0].equalsIgnoreCase(plugin.getDescription().getName())) continue;
            // Only command names declared in plugin.yml are found; aliases are not resolved as
            // they are in Bukkit.
            PluginCommand command = plugin.getCommand(namespaced[namespaced.length - 1]);
            if (command != null) return command;
        }
        return null;
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // The plugin argument is ignored, so no check is made that it is enabled, unlike Bukkit,
        // which rejects listeners from a disabled plug-in.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null) listeners.add(new RegisteredListener(listener, method, handler));
        }
        listeners.sort(Comparator.comparing(registered -> registered.handler().priority()));
    }

    /**
     * Runs the handlers for the event's type, LOWEST first, skipping those that ignore a
     * cancelled event once it is cancelled.
     */
    private void callEvent(Object event, BooleanSupplier cancelled) {
        for (RegisteredListener registered : listeners) {
            if (!registered.method().getParameterTypes()[0].isInstance(event)) continue;
            if (registered.handler().ignoreCancelled() && cancelled.getAsBoolean()) continue;
            try {
                registered.method().invoke(registered.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // A failing handler stops the dispatch with an exception and skips later handlers,
                // whereas Bukkit logs the error and goes on to the next handler.
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
            }
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    /**
     * Offline mode: a name's id is derived from the name alone.
     */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        UUID id = id(name);
        return online.containsKey(id) ? online.get(id) : new StandInPlayer(name, Set.of());
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return online.containsKey(id) ? online.get(id) : new StandInPlayer(id, knownNames.get(id), Set.of());
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public void broadcast(Component message) {
        online.values().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
    }

    private void print(String receiver, Component message) {
        out.println("[" + receiver + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    /**
     * A player who joined at the console, or one looked up by name or id.
     */
    private final class StandInPlayer implements Player {

        private final UUID id;
        private final String name;
        private final Set<String> permissions;

        StandInPlayer(String name, Set<String> permissions) {
            this(id(name), name, permissions);
        }

        StandInPlayer(UUID id, String name, Set<String> permissions) {
            this.id = id;
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Player getPlayer() {
            return online.get(id);
        }

        @Override
        public boolean isOnline() {
            return online.get(id) == this;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only the permissions listed at join are held, while Paper also grants permissions by
            // their declared default and to operators.
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            print(name, message);
        }
    }
}
