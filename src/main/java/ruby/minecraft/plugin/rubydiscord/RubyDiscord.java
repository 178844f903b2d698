/*
 * Plugin entry point that links the Minecraft server to Discord. load makes sure the Javacord
 * classes are present, downloading and loading the jar if not. enable then runs Discord's setup
 * steps in order and returns at the first failure. After setup it starts the optional console
 * mirror, renames the status channels, registers player events and posts an online notice. disable
 * restores standard output, sets offline channel names, posts an offline notice and disconnects.
 */
package ruby.minecraft.plugin.rubydiscord;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;

import ruby.minecraft.plugin.Ruby;
import ruby.minecraft.plugin.RubyPlugin;
import ruby.minecraft.plugin.Tools;
import ruby.minecraft.plugin.apis.RubyAPI;
import ruby.minecraft.plugin.events.Events;
import ruby.minecraft.plugin.rubydiscord.config.Config;
import ruby.minecraft.plugin.rubydiscord.events.PlayerEvents;

public class RubyDiscord extends RubyPlugin {
	
	/**
	 * Whether this class can be found is the test for Javacord being loaded, used in load, enable
	 * and disable.
	 */
	private String requiredClass = "org.javacord.api.DiscordApi";
	
	private String javacordVersion = "3.0.4";
	private String javacordDownload = "https://github.com/Javacord/Javacord/releases/download/v" + javacordVersion + "/javacord-" + javacordVersion + "-shaded.jar";
	
	public static RubyDiscord instance;
	private PrintStream stdout;

	@Override
	public void load() {
		// Set first because Discord's config lookups pass this instance as the owning plugin.
		instance = this;
		spigot_identifier = 70985;
		
		if (!Tools.isLoadedClass(requiredClass)) {
			Tools.severe("Javacord version " + javacordVersion + " was not loaded. Unable to function without this library. Attempting to download...");
			File path = new File(RubyAPI.getLibrariesPath() + File.separatorChar + "javacord-" + javacordVersion + ".jar");
			Tools.download(javacordDownload, path.getPath(), false);
			RubyAPI.loadJar(path);
			// Returns right after loading the downloaded jar; enable checks the class again and
			// disables the plugin if it still cannot be found.
			return;
		}
		
		Tools.info("All required libraries for " + getName() + " are loaded.");
		
	}

	@Override
	public void enable() {
		
		// Config is set up before anything reads settings through Ruby.config.
		Config.init(this);
		
		if (!Tools.isLoadedClass(requiredClass)) {
			Tools.severe("The required libraries remain unloaded, disabling plugin. \nIf the download is failing, try reloading the server. If that doesn't work, manually download it, \nothwrwise please contact me for support.");
			disableSelf();
			return;
		}
		
		if (!Discord.login()) return;
		if (!Discord.fetchGuild()) return;
		if (!Discord.fetchChannels()) return;
		// A false from fetchWebhook only stops startup when webhooks and the chat channel are both
		// on; otherwise it just means no webhook is used.
		if (!Discord.fetchWebhook() && Discord.useWebhook() && Discord.useChatChannel()) return;
		
		if (Discord.useConsoleChannel()) {
			
			// mirror everything printed to stdout into the console queue
		    System.setOut(new PrintStream(stdout = System.out) {
		        @Override
		        public void println(String s) {
		            Discord.log(s);
		            super.println(s);
		        }
		    });

			// every 40 ticks, flush queued console lines in chunks of roughly 1500 characters
	        getServer().getScheduler().scheduleAsyncRepeatingTask(this, new Runnable() {
	            @Override
	            public void run() {
	                if (Discord.consoleQueue.isEmpty())
	                    return;

	                // Sent lines are collected and removed only after the send completes, so lines
	                // added meanwhile stay queued; iterating the copy-on-write list works on a
	                // snapshot.
	                ArrayList<String> remove = new ArrayList<>();

	                String message = "";
	                boolean done = false;

	                for (String str : Discord.consoleQueue) {
	                    if (done)
	                        break;
	                    // Discord refuses messages over 2000 characters, so such a line waits for the next message
	                    if (!message.isEmpty() && message.length() + 1 + str.length() > 2000)
	                        break;

	                	if (message.isEmpty()) {
							message = str;
	                	} else {
							message = message + "\n" + str;
	                	}

	                	// For three 600-character lines the length grows 600, 1201, then 1802,
	                	// which reaches 1500, so the third is taken and any later lines wait for
	                	// the next run.
	                	if (message.length() >= 1500) {
	                		done = true;
	                	}

	                	remove.add(str);
	                }

	                Discord.consoleChannel.get().sendMessage(message).join();
	                // remove(Object) deletes the first equal entry, so a duplicated line is
	                // removed once per copy that was sent.
	                remove.forEach(Discord.consoleQueue::remove);
	            }
	        }, 40L, 40L);
	        
		}
			
		if (Discord.useStatusChannel()) {
			// At start the status channel gets its online name and the players channel its
			// "nobody" name.
			Discord.statusChannel.get().updateName(Ruby.config.getString(this, "discord/messages/server online"));
		}
		
		if (Discord.usePlayersChannel()) {
			Discord.playersChannel.get().updateName(Ruby.config.getString(this, "discord/messages/players nobody"));
		}
		
		Events.register(new PlayerEvents());
		
		if (Discord.useChatChannel() && (boolean) Ruby.config.get(instance, "discord/toggles/chat/display status messages")) {
			if (Discord.useWebhook()) {
				Discord.sendMessage(Ruby.config.getString(this, "discord/messages/minecraft online"), "Minecraft", Discord.webhook.getAvatar().get().getUrl().toString());
			} else {
				Discord.chatChannel.get()
						.sendMessage(Ruby.config.getString(this, "discord/messages/minecraft online"));
			}
		}
	}

	@Override
	public void disable() {
		if (stdout != null) System.setOut(stdout);
		if (!Tools.isLoadedClass(requiredClass)) return;
		
		// a failed start leaves what it did not reach null or empty
		if (Discord.useStatusChannel() && Discord.statusChannel != null && Discord.statusChannel.isPresent()) {
			Discord.statusChannel.get().updateName(Ruby.config.getString(this, "discord/messages/server offline"));
		}
		
		if (Discord.usePlayersChannel() && Discord.playersChannel != null && Discord.playersChannel.isPresent()) {
			Discord.playersChannel.get().updateName(Ruby.config.getString(this, "discord/messages/players offline"));
		}
		
		// With webhooks on, the offline notice needs a webhook; otherwise it needs a present chat
		// channel.
		if (Discord.useChatChannel() && (Discord.useWebhook() ? Discord.webhook != null : Discord.chatChannel != null && Discord.chatChannel.isPresent())
				&& (boolean) Ruby.config.get(instance, "discord/toggles/chat/display status messages")) {
			if (Discord.useWebhook()) {
				Discord.sendMessage(Ruby.config.getString(this, "discord/messages/minecraft offline"), "Status", Discord.webhook.getAvatar().get().getUrl().toString());
			} else {
				Discord.chatChannel.get()
						.sendMessage(Ruby.config.getString(this, "discord/messages/minecraft offline"));
			}
		}

		// Skipped when login never produced an api.
		if (Discord.api != null) Discord.disconnect();
		
		Tools.info("Discord communication is nww offline..");
	}

}
