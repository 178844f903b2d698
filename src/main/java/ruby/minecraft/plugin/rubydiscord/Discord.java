/*
 * Holds the plugin's Discord connection state in static fields and the setup steps that fill it.
 * login connects with the configured token, fetchGuild resolves the server, fetchChannels resolves
 * each enabled channel, and fetchWebhook comes last because it may create a webhook in
 * chatChannel. Each step logs a severe message, disables the plugin and returns false on a bad
 * setting, so callers stop at the first false. Join, leave and status messages then go either
 * straight to the chat channel or through the webhook's HTTP endpoint. Console lines are queued by
 * log for a separate flush task to send.
 */
package ruby.minecraft.plugin.rubydiscord;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.bukkit.entity.Player;
import org.javacord.api.DiscordApi;
import org.javacord.api.DiscordApiBuilder;
import org.javacord.api.entity.channel.ServerChannel;
import org.javacord.api.entity.channel.ServerTextChannel;
import org.javacord.api.entity.server.Server;
import org.javacord.api.entity.webhook.Webhook;
import org.javacord.api.entity.webhook.WebhookBuilder;
import org.json.simple.JSONObject;

import ruby.minecraft.plugin.Ruby;
import ruby.minecraft.plugin.Tools;
import ruby.minecraft.plugin.rubydiscord.events.DiscordEvents;

public class Discord {

	public static DiscordApi api;
	public static Server server;
	/**
	 * Each stays null until fetchChannels runs with its toggle on, and is only known to be present
	 * after fetchChannels returned true.
	 */
	public static Optional<ServerTextChannel> chatChannel, consoleChannel;
	public static Optional<ServerChannel> statusChannel, playersChannel;
	/**
	 * Null until fetchWebhook assigns it; the join, leave and sendMessage paths read its id, token
	 * and avatar whenever webhooks are on.
	 */
	public static Webhook webhook;
	
	public static String getToken() {
		return Ruby.config.getString(RubyDiscord.instance, "discord/token");
	}
	
	/**
	 * The toggle getters cast the raw config value to boolean, so a non-Boolean value throws
	 * ClassCastException and a null throws NullPointerException on unboxing instead of reading as
	 * false.
	 */
	public static boolean useWebhook() {
		return (boolean) Ruby.config.get(RubyDiscord.instance, "discord/toggles/chat/use webhooks");
	}
	
	public static boolean use3DHeads() {
		return (boolean) Ruby.config.get(RubyDiscord.instance, "discord/toggles/chat/use 3D heads");
	}
	
	public static boolean useChatChannel() {
		return (boolean) Ruby.config.get(RubyDiscord.instance, "discord/toggles/enable chat channel");
	}
	
	public static boolean useConsoleChannel() {
		return (boolean) Ruby.config.get(RubyDiscord.instance, "discord/toggles/enable console channel");
	}
	
	public static boolean useStatusChannel() {
		return (boolean) Ruby.config.get(RubyDiscord.instance, "discord/toggles/enable status channel");
	}
	
	public static boolean usePlayersChannel() {
		return (boolean) Ruby.config.get(RubyDiscord.instance, "discord/toggles/enable players channel");
	}

	// written by whichever thread prints, read and emptied by the console flush task
	public static CopyOnWriteArrayList<String> consoleQueue = new CopyOnWriteArrayList<>();
    public static void log(String message) {
		// strip ANSI colour/escape sequences before queuing for Discord
		message = message.replaceAll("\\x1b\\[[0-9;]*[a-zA-Z]","");
        consoleQueue.add(message);
    }
    
	public static boolean login() {
		DiscordApiBuilder builder = new DiscordApiBuilder().setToken(getToken());
		// exceptionally turns any login failure into a null result, so join returns null instead
		// of throwing, and the check below reports it; join blocks the calling thread until
		// Discord answers.
		CompletableFuture<DiscordApi> login = builder.login().exceptionally(throwable -> null);
		
		api = login.join();
		
		if (api == null) {
			Tools.severe("Something went wrong while connecting to Discord. Are you sure the token is valid?\n Disabling plugin due to invalid configuration file.");
			RubyDiscord.instance.disableSelf();
			return false;
		}
		
		api.addListener(new DiscordEvents());
		
		// getUserById is joined as well, so this also blocks until the bot's own user is fetched.
		Tools.info("Successfully connected to Discord with account: " + api.getUserById(api.getClientId()).join().getName());
		
		return true;
	}
	
	public static void disconnect() {
		api.disconnect();
		Tools.warn("Disconnected from Discord..");
	}
	
	public static boolean fetchGuild() {
		// The configured id is looked up among the servers the logged-in account belongs to; an
		// unknown id gives an empty Optional.
		Optional<Server> guild = api.getServerById(Ruby.config.getString(RubyDiscord.instance, "discord/guild"));
		
		if (!guild.isPresent()) {
			Tools.severe("Something went wrong while connecting to Discord. Are you sure the guild is valid?\n Disabling plugin due to invalid configuration file.");
			RubyDiscord.instance.disableSelf();
			return false;
		}
		
		server = guild.get();
		return true;
	}
	
	public static boolean fetchWebhook() {
		// Returns false whenever webhooks or the chat channel are off, which is not an error; the
		// caller only treats false as fatal when both are on.
		if (useWebhook() && useChatChannel()) {
			
			String name = Ruby.config.getString(RubyDiscord.instance, "discord/webhooks/name");
			String avatarURL = Ruby.config.getString(RubyDiscord.instance, "discord/webhooks/avatar_url");
	
			String id = Ruby.config.getString(RubyDiscord.instance, "discord/webhooks/id");
			String token = Ruby.config.getString(RubyDiscord.instance, "discord/webhooks/token");
			
			try {				
				// A missing or non-numeric id makes parseLong throw, and a failed fetch yields
				// null through exceptionally; neither assigns a fetched webhook, so creation below
				// takes over.
				webhook = api.getWebhookById(Long.parseLong(id)).exceptionally(throwable -> null).get();
			} catch (NumberFormatException | InterruptedException | ExecutionException e) {				
			}

			// no stored webhook could be fetched, so create a new one
			if (webhook == null) {
				// Relies on fetchChannels having already filled chatChannel, since this branch
				// only runs with the chat channel enabled.
				WebhookBuilder builder = new WebhookBuilder(chatChannel.get());
				
				builder.setName(name);
				
				try {
					builder.setAvatar(new URL(avatarURL));
				} catch (MalformedURLException e) {
					Tools.severe("Webhook Avatar URL is malformed.\n Disabling plugin due to invalid configuration file.");
					RubyDiscord.instance.disableSelf();
					return false;
				}
				webhook = builder.create().join();
		    }
			
			// Writing the id and token back lets the next start fetch this webhook instead of
			// creating another one.
			Ruby.config.set(RubyDiscord.instance, "discord/webhooks/id", String.valueOf(webhook.getId()));
			Ruby.config.set(RubyDiscord.instance, "discord/webhooks/token", webhook.getToken().get());
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Checks chat, console, status and players in that order and stops at the first enabled one
	 * that cannot be found, leaving later ones unset. Chat and console must be text channels;
	 * status and players may be any server channel, since only their names are changed.
	 */
	public static boolean fetchChannels() {
		
		if (useChatChannel()) {
		
			chatChannel = server.getTextChannelById(Ruby.config.getString(RubyDiscord.instance, "discord/channels/chat channel"));
			
			// A channel that is found but is not a server channel also counts as invalid.
			if (!chatChannel.isPresent() || chatChannel.get().asServerChannel().isEmpty()) {
				Tools.severe("Something went wrong while connecting to Discord. Are you sure the chat channel is valid?\n Disabling plugin due to invalid configuration file. If you don't want this feature, disable it in the config.");
				RubyDiscord.instance.disableSelf();
				return false;
			}
			
		}
		
		if (useConsoleChannel()) {
			
			consoleChannel = server.getTextChannelById(Ruby.config.getString(RubyDiscord.instance, "discord/channels/console channel"));
			
			if (!consoleChannel.isPresent() || consoleChannel.get().asServerChannel().isEmpty()) {
				Tools.severe("Something went wrong while connecting to Discord. Are you sure the console channel is valid?\n Disabling plugin due to invalid configuration file. If you don't want this feature, disable it in the config.");
				RubyDiscord.instance.disableSelf();
				return false;
			}
			
		}
		
		if (useStatusChannel()) {
			
			statusChannel = server.getChannelById(Ruby.config.getString(RubyDiscord.instance, "discord/channels/status channel"));
			
			if (!statusChannel.isPresent() || statusChannel.get().asServerChannel().isEmpty()) {
				Tools.severe("Something went wrong while connecting to Discord. Are you sure the status channel is valid?\n Disabling plugin due to invalid configuration file. If you don't want this feature, disable it in the config.");
				RubyDiscord.instance.disableSelf();
				return false;
			}
			
		}
		
		if (usePlayersChannel()) {
			
			playersChannel = server.getChannelById(Ruby.config.getString(RubyDiscord.instance, "discord/channels/players channel"));
			
			if (!playersChannel.isPresent() || playersChannel.get().asServerChannel().isEmpty()) {
				Tools.severe("Something went wrong while connecting to Discord. Are you sure the players channel is valid?\n Disabling plugin due to invalid configuration file. nIf you don't want this feature, disable it in the config.");
				RubyDiscord.instance.disableSelf();
				return false;
			}
			
		}

		
		return true;
	}
	
	/**
	 * Returns quietly when the chat channel or join display is off. "{player}" in the template
	 * becomes the name, so "{player} joined" for Steve gives "Steve joined"; the webhook path
	 * posts as "Server" with the webhook's avatar URL.
	 */
	public static void joinMessage(Player player) {
		if (!useChatChannel()) return;
		if (!(boolean) Ruby.config.get(RubyDiscord.instance, "discord/toggles/chat/display player joins")) return;
		
		String message = Ruby.config.getString(RubyDiscord.instance, "discord/messages/chat/player join");
		
		message = message.replace("{player}", player.getName());
		
		if (useWebhook()) {
			sendMessage(message, "Server", webhook.getAvatar().get().getUrl().toString());
		} else {
			chatChannel.get().sendMessage(message);
		}
	}
	
	/**
	 * Same flow as joinMessage, using the leave toggle and leave template.
	 */
	public static void leaveMessage(Player player) {
		if (!useChatChannel()) return;
		if (!(boolean) Ruby.config.get(RubyDiscord.instance, "discord/toggles/chat/display player leaves")) return;
		
		String message = Ruby.config.getString(RubyDiscord.instance, "discord/messages/chat/player leave");
		
		message = message.replace("{player}", player.getName());
		
		if (useWebhook()) {
			sendMessage(message, "Server", webhook.getAvatar().get().getUrl().toString());
		} else {
			chatChannel.get().sendMessage(message);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void sendMessage(String message, String username, String avatar) {
		JSONObject json = new JSONObject();
		
		json.put("content", message);
		json.put("username", username);
		json.put("avatar_url", avatar);
		
		String url = "https://discordapp.com/api/webhooks/" + webhook.getId() +"/" + webhook.getToken().get();
		Tools.request(url, Tools.RequestType.POST, json.toString());
	}
}
