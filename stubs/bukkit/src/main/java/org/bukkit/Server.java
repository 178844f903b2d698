// Stand-in for Bukkit's Server and for a Minecraft server itself, which cannot be had here. It loads plug-in jars from
// a folder as Bukkit does, runs console lines, commands and callSyncMethod on one main thread, runs repeating tasks and
// chat off it (50 ms a tick), fires events to @EventHandler methods and keeps the online players. It answers https URLs
// on this machine: github.com from the folder named by -Dstandin.releases, other hosts as other stand-ins register
// them, and no other. What plug-in code throws is printed and the server carries on, as Bukkit does.
package org.bukkit;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;

import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.*;
import org.bukkit.event.server.BroadcastMessageEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server implements PluginManager, BukkitScheduler {
	/** An https host answered on this machine. */
	public interface Host {
		URLConnection open(URL url) throws IOException;
	}

	private interface Action {
		void run() throws Exception;
	}

	private record Handler(Plugin plugin, Object listener, Method method, EventHandler annotation) {
	}

	/** Console lines and https hosts that other stand-ins answer, registered when they start. */
	public static final Map<String, Consumer<String>> lines = new ConcurrentHashMap<>();
	public static final Map<String, Host> hosts = new ConcurrentHashMap<>();

	static {
		hosts.put("github.com", url -> new File(System.getProperty("standin.releases"), new File(url.getPath()).getName())
				.toURI().toURL().openConnection());
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				Host host = hosts.get(url.getHost());
				if (host == null)
					throw new UnknownHostException(url.getHost());
				return host.open(url);
			}
		});
	}

	public final File folder;
	public final Set<String> ops = ConcurrentHashMap.newKeySet();
	private final ClassLoader parent;
	private final ConsoleCommandSender console = new ConsoleCommandSender(this);
	private final Map<String, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
	private final List<Handler> handlers = new CopyOnWriteArrayList<>();
	private final Map<Plugin, List<Future<?>>> tasks = new ConcurrentHashMap<>();
	private final BlockingQueue<Runnable> mainThread = new LinkedBlockingQueue<>();
	private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2, task -> {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		return thread;
	});
	private volatile boolean running = true;

	/** Plug-in class loaders get the parent given here: one that holds this stand-in and json-simple, not Javacord. */
	public Server(File folder, ClassLoader parent) {
		this.folder = folder;
		this.parent = parent;
	}

	public static void main(String[] args) {
		Server server = new Server(new File(args[0]), Server.class.getClassLoader());
		Thread reader = new Thread(() -> {
			new BufferedReader(new InputStreamReader(System.in)).lines().forEach(server::type);
			server.type("stop");
		});
		reader.setDaemon(true);
		reader.start();
		server.folder.mkdirs();
		File[] jars = server.folder.listFiles((dir, name) -> name.endsWith(".jar"));
		Arrays.sort(jars);
		server.run(jars);
		System.exit(0);
	}

	/** Loads and enables the plug-ins, then runs the main thread until the server stops. */
	public void run(File... jars) {
		for (File jar : jars)
			guard(() -> load(jar));
		plugins.forEach(plugin -> guard(plugin::onLoad));
		for (JavaPlugin plugin : plugins) {
			enabled.add(plugin);
			guard(plugin::onEnable);
		}
		while (running)
			try {
				guard(mainThread.take()::run);
			} catch (InterruptedException e) {
				return;
			}
	}

	private void load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, parent);
		Properties yml = new Properties();
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			yml.load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getProperty("main")).getConstructor().newInstance();
		plugin.init(this, yml.getProperty("name"));
		plugins.add(plugin);
	}

	/** Runs a console line on the main thread; lines that name a player stand for that player's actions. */
	public void type(String line) {
		mainThread.add(() -> console(line));
	}

	private void console(String line) {
		String[] word = line.trim().split(" ", 3);
		Player player = word.length > 1 ? players.get(word[1]) : null;
		if (player == null && word[0].matches("quit|chat|death|advancement")) {
			System.out.println("That player is not online.");
			return;
		}
		switch (word[0]) {
		case "join" -> {
			Player joined = new Player(this, word[1]);
			players.put(word[1], joined);
			callEvent(new PlayerJoinEvent(joined));
		}
		case "quit" -> {
			callEvent(new PlayerQuitEvent(player));
			players.remove(word[1]);
		}
		case "chat" -> async.execute(() -> guard(() -> {
			AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player, word[2]);
			callEvent(chat);
			if (!chat.isCancelled())
				broadcast("<" + player.getName() + "> " + chat.getMessage());
		}));
		case "death" -> callEvent(new PlayerDeathEvent(player, word[2]));
		case "advancement" -> callEvent(new PlayerAdvancementDoneEvent(player, new Advancement(new NamespacedKey(word[2]))));
		case "op" -> ops.add(word[1]);
		default -> {
			if (lines.containsKey(word[0]))
				lines.get(word[0]).accept(line);
			else
				dispatchCommand(console, line);
		}
		}
	}

	public boolean dispatchCommand(CommandSender sender, String command) {
		String[] word = command.trim().split(" ", 2);
		switch (word[0]) {
		case "say" -> {
			String message = "[Server] " + word[1];
			callEvent(new BroadcastMessageEvent(message));
			broadcast(message);
		}
		case "list" -> sender.sendMessage("There are " + players.size() + " players online: " + String.join(", ", getOnlinePlayers().stream().map(Player::getName).toList()));
		case "stop" -> {
			plugins.forEach(this::disablePlugin);
			async.shutdownNow();
			running = false;
		}
		default -> {
			sender.sendMessage("Unknown command");
			return false;
		}
		}
		return true;
	}

	private void broadcast(String message) {
		getOnlinePlayers().forEach(player -> player.sendMessage(message));
		console.sendMessage(message);
	}

	private void callEvent(Object event) {
		for (Handler handler : handlers)
			if (handler.method().getParameterTypes()[0].isInstance(event) && !(handler.annotation().ignoreCancelled()
					&& event instanceof Cancellable cancellable && cancellable.isCancelled()))
				guard(() -> handler.method().invoke(handler.listener(), event));
	}

	private static void guard(Action action) {
		try {
			action.run();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public Collection<? extends Player> getOnlinePlayers() {
		synchronized (players) {
			return new ArrayList<>(players.values());
		}
	}

	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	public BukkitScheduler getScheduler() {
		return this;
	}

	public PluginManager getPluginManager() {
		return this;
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			EventHandler annotation = method.getAnnotation(EventHandler.class);
			if (annotation != null && method.getParameterCount() == 1)
				handlers.add(new Handler(plugin, listener, method, annotation));
		}
		handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
	}

	/** Calls onDisable once, then stops the plug-in's listeners and tasks. */
	public void disablePlugin(Plugin plugin) {
		if (!enabled.remove(plugin))
			return;
		guard(((JavaPlugin) plugin)::onDisable);
		handlers.removeIf(handler -> handler.plugin() == plugin);
		tasks.getOrDefault(plugin, List.of()).forEach(task -> task.cancel(false));
	}

	public int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		List<Future<?>> list = tasks.computeIfAbsent(plugin, key -> new CopyOnWriteArrayList<>());
		list.add(async.scheduleAtFixedRate(() -> guard(task::run), delay * 50, period * 50, TimeUnit.MILLISECONDS));
		return list.size();
	}

	public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
		FutureTask<T> future = new FutureTask<>(task);
		mainThread.add(future);
		return future;
	}
}
