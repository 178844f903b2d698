/*
 * Starts the org.bukkit Server on its own thread with the compiled plug-in classes, then judges it
 * only by text printed to standard output and error. Each test writes settings through RubyConfig
 * in start(), drives the server with console lines through type(), and polls the captured text
 * with await() and absent(). The capture buffer is static and shared, so setUp and the restarting
 * tests reset it before a start. stop() runs after every test, and some tests also call it midway
 * to restart or to watch shutdown.
 */
package ruby.minecraft.plugin.rubydiscord;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ruby.minecraft.plugin.RubyConfig;

/**
 * Runs each feature as the server stand-in loads the plug-in from target/classes, with the Discord stand-in behind Javacord.
 * The plug-in's class loader gets a parent without Javacord and the plug-in, so load() downloads the release jar.
 */
public class RubyDiscordTest {

	/**
	 * Holds every byte written to the replaced System.out and System.err.
	 */
	private static final ByteArrayOutputStream seen = new ByteArrayOutputStream();
	/**
	 * Each tee also forwards to the original stream, so output stays visible while it is captured.
	 */
	private static final PrintStream out = tee(System.out), err = tee(System.err);
	/**
	 * The text expected between a webhook post's sender name and its message. Plain bot messages
	 * show "RubyBot: " there instead.
	 */
	private static final String WEBHOOK = " (https://i.imgur.com/6W3lUFn.png): ";

	/**
	 * Gives each test a fresh root for world.json, the plug-in's data folder and Ruby/libraries.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Server server;
	private Thread main;
	/**
	 * Read by the parent loader in start(). While false, org.javacord classes are hidden from the
	 * plug-in.
	 */
	private boolean javacordOnServer;

	/**
	 * Only the name and data folder are given. That is all RubyConfig needs to reach the same
	 * config.json the plug-in uses under the temporary root.
	 */
	private final Plugin plugin = new Plugin() {
		public String getName() {
			return "RubyDiscord";
		}

		public File getDataFolder() {
			return new File(folder.getRoot(), getName());
		}
	};

	private static PrintStream tee(PrintStream to) {
		return new PrintStream(new OutputStream() {
			public void write(int b) {
				seen.write(b);
				to.write(b);
			}

			public void write(byte[] b, int off, int len) {
				seen.write(b, off, len);
				to.write(b, off, len);
			}
		}, true, StandardCharsets.UTF_8);
	}

	@Before
	public void setUp() throws Exception {
		// Installed again for each test, and the buffer cleared, so earlier tests' output cannot
		// satisfy await.
		System.setOut(out);
		System.setErr(err);
		seen.reset();
		File world = new File(folder.getRoot(), "world.json");
		// Each test starts from a copy in the temporary root, named by the standin.world property,
		// so changes never touch the project's file.
		Files.copy(new File("stubs/discord/world.json").toPath(), world.toPath());
		System.setProperty("standin.world", world.getPath());
	}

	/** Starts the server with the operator's settings from world.json, then the given path and value pairs. */
	private void start(Object... settings) {
		// Written before the server starts, so the plug-in's first read finds the token, guild and
		// channel ids already there.
		RubyConfig config = new RubyConfig();
		config.set(plugin, "discord/token", "stand-in-bot-token");
		config.set(plugin, "discord/guild", "1000");
		String[] channels = { "chat", "console", "status", "players" };
		// Ids follow the array order: chat 1001, console 1002, status 1003, players 1004.
		for (int i = 0; i < channels.length; i++)
			config.set(plugin, "discord/channels/" + channels[i] + " channel", String.valueOf(1001 + i));
		// Settings alternate path and value. For example, ("discord/toggles/chat/use webhooks",
		// false) stores a Boolean. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < settings.length; i += 2)
			config.set(plugin, (String) settings[i], settings[i + 1]);
		// Because && binds tighter than ||, every ruby. class is refused, so the plug-in's classes
		// come from target/classes. org.javacord. classes are refused only while javacordOnServer
		// is false.
		ClassLoader parent = new ClassLoader(getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (name.startsWith("org.javacord.") && !javacordOnServer || name.startsWith("ruby."))
					throw new ClassNotFoundException(name);
				return super.loadClass(name, resolve);
			}
		};
		server = new Server(folder.getRoot(), parent);
		// run blocks until stop, so it gets its own thread. URLClassLoader reads the classes
		// directory in place of a jar.
		main = new Thread(() -> server.run(new File("target/classes")));
		main.start();
	}

	@After
	public void stop() throws InterruptedException {
		// The stop line queues behind lines already typed, so they run first. join gives up after
		// 10 s without failing.
		server.type("stop");
		main.join(10000);
	}

	private static String seen() {
		return seen.toString(StandardCharsets.UTF_8);
	}

	private static void absent(String text) {
		assertThat(seen(), not(containsString(text)));
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 s, then asserts, so a timeout fails showing the
	 * whole captured text.
	 */
	private void await(String text) throws InterruptedException {
		for (int i = 0; i < 200 && !seen().contains(text); i++)
			Thread.sleep(50);
		assertThat(seen(), containsString(text));
	}

	private void type(String... lines) {
		for (String line : lines)
			server.type(line);
	}

	@Test
	public void loadDownloadsJavacordIntoTheLibrariesFolder() throws Exception {
		start();
		await("Successfully connected to Discord with account: RubyBot");
		await("Javacord version 3.0.4 was not loaded.");
		// The jar must land in Ruby/libraries beside the plug-in's data folder, under the
		// temporary root.
		assertTrue(new File(folder.getRoot(), "Ruby/libraries/javacord-3.0.4.jar").isFile());
	}

	@Test
	public void loadSaysSoWhenJavacordIsOnTheServer() throws Exception {
		// Set before start() so the parent loader lets Javacord through from the first class the
		// plug-in loads.
		javacordOnServer = true;
		start();
		await("All required libraries for RubyDiscord are loaded.");
		absent("Attempting to download");
	}

	@Test
	public void settingsKeepTheOperatorsValuesAndWriteTheDefaults() throws Exception {
		// The value given here must win over the plug-in's default, and the renamed players
		// channel shows it was read.
		start("discord/messages/players nobody", "Empty.");
		await("[discord #players] renamed to Empty.");
		// A fresh instance reads from disk, so it sees the defaults the plug-in wrote, such as
		// enable chat channel.
		RubyConfig config = new RubyConfig();
		assertEquals("stand-in-bot-token", config.get(plugin, "discord/token"));
		assertEquals(Boolean.TRUE, config.get(plugin, "discord/toggles/enable chat channel"));
		assertEquals("1 player online!.", config.get(plugin, "discord/messages/players single"));
	}

	@Test
	public void wrongTokenGuildOrChannelDisablesThePlugin() throws Exception {
		// Each pair holds the setting to break and the word the expected message names. Each
		// setting gets the value "1".
		String[][] wrong = { { "discord/token", "token" }, { "discord/guild", "guild" }, { "discord/channels/status channel", "status channel" } };
		for (String[] setting : wrong) {
			// Cleared each round so that await and absent see only this server's output.
			seen.reset();
			start(setting[0], "1");
			await("Are you sure the " + setting[1] + " is valid?");
			// The server itself must keep working: list still answers, while no join or online
			// message and no exception appears.
			type("join Alex", "list");
			await("There are 1 players online: Alex");
			absent("has joined the game.");
			absent("Server is online!");
			absent("Exception");
			stop();
		}
	}

	@Test
	public void webhookIsCreatedOnceAndReusedAfterRestart() throws Exception {
		start();
		await("[discord #chat] webhook Ruby Webhook created");
		stop();
		// The id saved by the first run must be unchanged after the restart, and no second webhook
		// may be created.
		String id = new RubyConfig().getString(plugin, "discord/webhooks/id");
		seen.reset();
		start();
		await("The server is now **online**!");
		absent("created");
		assertEquals(id, new RubyConfig().getString(plugin, "discord/webhooks/id"));
	}

	@Test
	public void consoleLinesReachTheConsoleChannelStrippedAndSplitNear1500Characters() throws Exception {
		start();
		type("list");
		// Just after a flush, so that the lines below wait for the next one together.
		await("[discord #console] RubyBot: There are 0 players online");
		for (int i = 10; i < 30; i++)
			type("say \u001b[31m" + i + "x".repeat(89));
		// Five lines are left for the second message, and this one would take it past Discord's 2000 characters.
		type("say " + "y".repeat(1491));
		await("[discord #console] RubyBot: [Server] yyy");
		String text = seen();
		// Lines of 100 characters: the first message closes with the 15th line.
		assertThat(text.substring(text.indexOf("[Server] 10"), text.indexOf("[Server] 24")), not(containsString("[discord #")));
		assertThat(text.substring(text.indexOf("[Server] 24"), text.indexOf("[Server] 25")), containsString("[discord #console] RubyBot: "));
	}

	@Test
	public void consoleChannelRunsAdminsCommandsOnly() throws Exception {
		start();
		// The test expects Alice's command to run and Bob's to be refused with a reply in the
		// console channel.
		type("discord console Bob say from Bob", "discord console Alice say from Alice");
		await("[Server] from Alice");
		await("[discord #console] RubyBot: You don't have permissions to send commands via Discord.");
		absent("[Server] from Bob");
	}

	@Test
	public void discordChatReachesPlayersAndConsoleButBotsAndWebhooksDoNot() throws Exception {
		start();
		// RubyBot's own message must not be relayed into the game.
		type("join Alex", "discord chat RubyBot beep", "discord chat Alice hi there");
		await("[to Alex] §dDiscord§7: §fAlice§8: §fhi there");
		// The leading newline matches the line printed on the console, as opposed to Alex's copy
		// above.
		await("\n§dDiscord§7: §fAlice§8: §fhi there");
		absent("§fRubyBot");
		absent("§fServer");
	}

	@Test
	public void minecraftChatGoesOutUnderThePlayersHeadAndEveryoneIsRefused() throws Exception {
		start();
		type("join Alex", "chat Alex @everyone look", "chat Alex hello");
		// The head render is keyed by the offline-mode UUID, built the same way the Player class
		// does.
		await("[discord #chat] Alex (https://crafatar.com/renders/head/" + UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes()) + "): hello");
		await("[to Alex] §cYou aren't allowed to tag everyone.");
		absent("@everyone look");
		// Mute cancels at NORMAL priority. The text sent after this must reach neither Discord nor
		// players.
		server.registerEvents(new Mute(), plugin);
		type("chat Alex hush");
		await("muted");
		absent("hush");
	}

	/** Another plug-in's listener, at the normal priority, that cancels all chat. */
	public static class Mute implements Listener {
		@EventHandler
		public void chat(AsyncPlayerChatEvent event) {
			event.setCancelled(true);
			// Gives await a marker that the handler ran before absent checks for the message.
			System.out.println("muted");
		}
	}

	@Test
	public void joinsAndLeavesGoOutAndRenameThePlayersChannel() throws Exception {
		start();
		type("join Alex", "join Bob", "quit Bob", "quit Alex");
		await("[discord #chat] Server" + WEBHOOK + "*Alex* has left the game.");
		String text = seen();
		String[] order = { "renamed to Nobody is online.", "*Alex* has joined the game.", "renamed to 1 player online!.", "*Bob* has joined",
				"renamed to 2 players online!.", "*Bob* has left", "renamed to 1 player online!.", "*Alex* has left", "renamed to Nobody is online." };
		int at = 0;
		// Each step is searched from just past the previous match. A missing or out-of-order step
		// gives -1 and fails the check, even though "renamed to 1 player online!." appears twice.
		for (String step : order)
			assertTrue(step, (at = text.indexOf(step, at + 1)) > 0);
	}

	@Test
	public void deathsGoOut() throws Exception {
		start();
		type("join Alex", "death Alex Alex fell from a high place");
		await("[discord #chat] Minecraft" + WEBHOOK + "Alex fell from a high place.");
	}

	@Test
	public void advancementsGoOutWithoutRecipes() throws Exception {
		// Advancements are switched on here. The recipe unlock must not be sent, while
		// story/mine_stone is.
		start("discord/toggles/chat/display advancements", true);
		type("join Alex", "advancement Alex recipes/misc/charcoal", "advancement Alex story/mine_stone");
		await("[discord #chat] Minecraft" + WEBHOOK + "*Alex* has made the advancement [*story/mine_stone*]");
		absent("charcoal");
	}

	@Test
	public void broadcastsGoOut() throws Exception {
		start();
		type("say hello");
		await("[discord #chat] Minecraft" + WEBHOOK + "[Server] hello");
	}

	@Test
	public void statusChannelsAndMessagesFollowTheServer() throws Exception {
		start();
		// The three lines must appear consecutively in this order once the server is up.
		await("[discord #status] renamed to Server is online!\n[discord #players] renamed to Nobody is online.\n"
				+ "[discord #chat] Minecraft" + WEBHOOK + "The server is now **online**!");
		stop();
		// After stop, the unavailable messages must come before the bot disconnects.
		await("[discord #status] renamed to Server is unavailable.\n[discord #players] renamed to Please wait..\n"
				+ "[discord #chat] Status" + WEBHOOK + "The server is unavailable!\n[discord] RubyBot disconnected");
	}

	@Test
	public void withoutWebhooksMessagesGoOutPlainly() throws Exception {
		// With webhooks off, every message is expected from the bot account, using plain Discord
		// formatting.
		start("discord/toggles/chat/use webhooks", false);
		type("join Alex", "chat Alex hi", "say hello");
		await("[discord #chat] RubyBot: [Server] hello");
		await("[discord #chat] RubyBot: *Alex* has joined the game.");
		await("[discord #chat] RubyBot: **Alex:** *hi*");
	}

	@Test
	public void disabledChannelsAreLeftAlone() throws Exception {
		// With both channels off, nothing may be posted to them and no exception may be printed.
		start("discord/toggles/enable players channel", false, "discord/toggles/enable chat channel", false);
		type("join Alex", "say hello", "quit Alex", "list");
		await("There are 0 players online");
		absent("Exception");
		absent("[discord #chat]");
		absent("[discord #players]");
	}
}
