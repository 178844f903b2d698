// Stand-in for Discord, which cannot be reached here: what javacord-api 3.0.4 finds through its ServiceLoader look-up.
// It holds the guild of the JSON file named by -Dstandin.world, prints what lands in its channels (up to Discord's 2000
// characters a message) and hands it to the MessageCreateListeners on its own thread. It answers the webhook endpoint
// and the server stand-in's console line "discord CHANNEL USER TEXT". Javacord's interfaces are Proxy objects: default
// methods run as written, the abstract ones that the plug-in reaches are answered from this state, and others throw
// UnsupportedOperationException.
package standin.discord;

import java.io.*;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

import org.javacord.api.DiscordApi;
import org.javacord.api.entity.Icon;
import org.javacord.api.entity.channel.*;
import org.javacord.api.entity.channel.internal.*;
import org.javacord.api.entity.emoji.KnownCustomEmoji;
import org.javacord.api.entity.emoji.internal.*;
import org.javacord.api.entity.message.Message;
import org.javacord.api.entity.message.MessageAuthor;
import org.javacord.api.entity.message.embed.internal.EmbedBuilderDelegate;
import org.javacord.api.entity.message.internal.MessageBuilderDelegate;
import org.javacord.api.entity.permission.*;
import org.javacord.api.entity.permission.internal.*;
import org.javacord.api.entity.server.Server;
import org.javacord.api.entity.server.internal.*;
import org.javacord.api.entity.server.invite.internal.InviteBuilderDelegate;
import org.javacord.api.entity.user.User;
import org.javacord.api.entity.webhook.Webhook;
import org.javacord.api.entity.webhook.internal.*;
import org.javacord.api.event.message.MessageCreateEvent;
import org.javacord.api.internal.*;
import org.javacord.api.listener.message.MessageCreateListener;
import org.javacord.api.util.exception.DiscordExceptionValidator;
import org.javacord.api.util.internal.DelegateFactoryDelegate;
import org.javacord.api.util.logging.internal.ExceptionLoggerDelegate;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DiscordStandIn implements DelegateFactoryDelegate {
	/** What an abstract method of a proxy answers, by the method's name. */
	private interface Answer {
		Object answer(Object[] args) throws Exception;
	}

	private final File file = new File(System.getProperty("standin.world"));
	private final JSONObject world;
	private final Map<Long, ServerTextChannel> channels = new ConcurrentHashMap<>();
	private final Map<Long, User> users = new ConcurrentHashMap<>();
	private final List<MessageCreateListener> listeners = new CopyOnWriteArrayList<>();
	private final ExecutorService delivery = Executors.newSingleThreadExecutor();
	private DiscordApi api;
	private Server guild;
	private User bot;

	public DiscordStandIn() throws Exception {
		try (Reader reader = new FileReader(file)) {
			world = (JSONObject) new JSONParser().parse(reader);
		}
		api = proxy(DiscordApi.class, Map.of(
				"getClientId", args -> bot.getId(),
				"getUserById", args -> found(users.get(args[0])),
				"getCachedUserById", args -> Optional.ofNullable(users.get(args[0])),
				"getServers", args -> List.of(guild),
				"getWebhookById", args -> found(webhook((Long) args[0])),
				"addListener", args -> {
					listeners.add((MessageCreateListener) args[args.length - 1]);
					return List.of();
				},
				"disconnect", args -> {
					listeners.clear();
					System.err.println("[discord] " + bot.getName() + " disconnected");
					return null;
				}));
		long guildId = (Long) world.get("guild");
		// Unlike a Discord role, this single role reports ADMINISTRATOR as allowed and every other
		// permission as unset, and its users are those whose entry in the world file has admin
		// true.
		Role admins = proxy(Role.class, Map.of(
				"getPermissions", args -> proxy(Permissions.class, Map.of("getState", type ->
						type[0] == PermissionType.ADMINISTRATOR ? PermissionState.ALLOWED : PermissionState.UNSET)),
				"getUsers", args -> users.values().stream().filter(this::admin).toList()));
		guild = proxy(Server.class, Map.of(
				"getId", args -> guildId,
				"getChannelById", args -> Optional.ofNullable(channels.get(args[0])),
				"getOwner", args -> bot,
				"getRoles", args -> List.of(admins)));
		for (Object id : section("channels").keySet()) {
			long channelId = Long.parseLong((String) id);
			channels.put(channelId, channel(channelId, (String) section("channels").get(id)));
		}
		for (Object id : section("users").keySet()) {
			JSONObject user = (JSONObject) section("users").get(id);
			long userId = Long.parseLong((String) id);
			users.put(userId, proxy(User.class, Map.of(
					"getId", args -> userId,
					"getName", args -> user.get("name"),
					"isBot", args -> Boolean.TRUE.equals(user.get("bot")))));
			if (Boolean.TRUE.equals(user.get("bot")))
				bot = users.get(userId);
		}
		org.bukkit.Server.lines.put("discord", this::type);
		org.bukkit.Server.hosts.put("discordapp.com", this::endpoint);
	}

	private JSONObject section(String name) {
		return (JSONObject) world.get(name);
	}

	private boolean admin(User user) {
		return Boolean.TRUE.equals(((JSONObject) section("users").get(user.getIdAsString())).get("admin"));
	}

	private ServerTextChannel channel(long id, String label) {
		return proxy(ServerTextChannel.class, Map.of(
				"getId", args -> id,
				"getName", args -> label,
				"getServer", args -> guild));
	}

	private Optional<ServerTextChannel> channel(String label) {
		return channels.values().stream().filter(channel -> channel.getName().equals(label)).findAny();
	}

	/** Posts a message into the channel, prints it, and hands it to the listeners on this stand-in's thread. */
	private Message post(ServerTextChannel channel, long authorId, boolean webhook, String shown, String text) {
		System.err.println("[discord #" + channel.getName() + "] " + shown + ": " + text);
		Message[] message = new Message[1];
		MessageAuthor author = proxy(MessageAuthor.class, Map.of(
				"getId", args -> authorId,
				"isUser", args -> !webhook,
				"isWebhook", args -> webhook,
				"getApi", args -> api,
				"getMessage", args -> message[0]));
		message[0] = proxy(Message.class, Map.of(
				"getAuthor", args -> author,
				"getContent", args -> text,
				"getChannel", args -> channel));
		MessageCreateEvent event = proxy(MessageCreateEvent.class, Map.of(
				"getMessage", args -> message[0],
				"getChannel", args -> channel));
		for (MessageCreateListener listener : listeners)
			delivery.execute(() -> {
				try {
					listener.onMessageCreate(event);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			});
		return message[0];
	}

	/** The console line "discord CHANNEL USER TEXT". */
	private void type(String line) {
		String[] word = line.split(" ", 4);
		Optional<User> user = users.values().stream().filter(known -> word.length == 4 && known.getName().equals(word[2])).findAny();
		Optional<ServerTextChannel> channel = channel(word[1]);
		if (user.isEmpty() || channel.isEmpty())
			System.err.println("[discord] usage: discord CHANNEL USER TEXT, with a channel and a user of " + file);
		else
			post(channel.get(), user.get().getId(), false, word[2], word[3]);
	}

	private Webhook webhook(long id) throws Exception {
		JSONObject hook = (JSONObject) section("webhooks").get(String.valueOf(id));
		if (hook == null)
			return null;
		Icon avatar = proxy(Icon.class, Map.of("getUrl", args -> new URL((String) hook.get("avatar"))));
		return proxy(Webhook.class, Map.of(
				"getId", args -> id,
				"getToken", args -> Optional.of(hook.get("token")),
				"getAvatar", args -> Optional.of(avatar)));
	}

	/** The webhook endpoint: a POST of {content, username, avatar_url} with the webhook's id and token. */
	private URLConnection endpoint(URL url) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		return new HttpURLConnection(url) {
			@Override
			public OutputStream getOutputStream() {
				return body;
			}

			@Override
			public int getResponseCode() throws IOException {
				String[] part = url.getPath().split("/");
				JSONObject hook = part.length == 5 && part[2].equals("webhooks") ? (JSONObject) section("webhooks").get(part[3]) : null;
				if (!method.equals("POST") || hook == null || !hook.get("token").equals(part[4]))
					return HTTP_UNAUTHORIZED;
				try {
					JSONObject json = (JSONObject) new JSONParser().parse(body.toString(StandardCharsets.UTF_8));
					post(channels.get(hook.get("channel")), Long.parseLong(part[3]), true,
							json.get("username") + " (" + json.get("avatar_url") + ")", (String) json.get("content"));
					// Discord answers an executed webhook with 204 unless asked to wait; here 204
					// comes whatever the query string says, since only the path is read.
					return HTTP_NO_CONTENT;
				} catch (Exception e) {
					return HTTP_BAD_REQUEST;
				}
			}

			@Override
			public void connect() {
			}

			@Override
			public void disconnect() {
			}

			@Override
			public boolean usingProxy() {
				return false;
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Map<String, Answer> answers) {
		InvocationHandler handler = (proxy, method, args) -> {
			if (method.isDefault())
				return InvocationHandler.invokeDefault(proxy, method, args);
			if (method.getDeclaringClass() == Object.class)
				return method.getName().equals("equals") ? proxy == args[0]
						: method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
			if (!answers.containsKey(method.getName()))
				throw new UnsupportedOperationException(method.toString());
			return answers.get(method.getName()).answer(args == null ? new Object[0] : args);
		};
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	private static <T> CompletableFuture<T> found(T value) {
		return value == null ? CompletableFuture.failedFuture(new NoSuchElementException("Unknown entity"))
				: CompletableFuture.completedFuture(value);
	}

	@Override
	public DiscordApiBuilderDelegate createDiscordApiBuilderDelegate() {
		String[] token = new String[1];
		return proxy(DiscordApiBuilderDelegate.class, Map.of(
				"setToken", args -> token[0] = (String) args[0],
				"login", args -> world.get("token").equals(token[0]) ? CompletableFuture.completedFuture(api)
						: CompletableFuture.failedFuture(new IllegalStateException("401: Unauthorized"))));
	}

	@Override
	public MessageBuilderDelegate createMessageBuilderDelegate() {
		StringBuilder text = new StringBuilder();
		return proxy(MessageBuilderDelegate.class, Map.of(
				"append", args -> text.append(args[0]),
				"send", args -> {
					// Javacord's message builder can send to other receivers too; here any
					// receiver but a server text channel throws.
					if (!(args[0] instanceof ServerTextChannel channel))
						throw new UnsupportedOperationException("only server text channels take messages here");
					if (text.length() > 2000)
						return CompletableFuture.failedFuture(new IllegalArgumentException("400: Must be 2000 or fewer in length."));
					return CompletableFuture.completedFuture(post(channel, bot.getId(), false, bot.getName(), text.toString()));
				}));
	}

	@Override
	public WebhookBuilderDelegate createWebhookBuilderDelegate(ServerTextChannel channel) {
		JSONObject hook = new JSONObject();
		return proxy(WebhookBuilderDelegate.class, Map.of(
				"setName", args -> hook.put("name", args[0]),
				"setAvatar", args -> hook.put("avatar", args[0].toString()),
				"create", args -> {
					// Discord hands out a snowflake id and its own token; here the id is random
					// below 2^50 and the token a random UUID, and the whole world file is
					// rewritten so both last.
					long id = ThreadLocalRandom.current().nextLong(1L << 50);
					hook.put("token", UUID.randomUUID().toString());
					hook.put("channel", channel.getId());
					section("webhooks").put(String.valueOf(id), hook);
					try (Writer writer = new FileWriter(file)) {
						writer.write(world.toJSONString());
					}
					System.err.println("[discord #" + channel.getName() + "] webhook " + hook.get("name") + " created");
					return found(webhook(id));
				}));
	}

	@Override
	public ServerTextChannelUpdaterDelegate createServerTextChannelUpdaterDelegate(ServerTextChannel channel) {
		String[] name = new String[1];
		return proxy(ServerTextChannelUpdaterDelegate.class, Map.of(
				"setName", args -> name[0] = (String) args[0],
				"update", args -> {
					// Unlike a Discord rename, this only prints the new name; the channel proxy
					// keeps answering its old label.
					System.err.println("[discord #" + channel.getName() + "] renamed to " + name[0]);
					return CompletableFuture.completedFuture(null);
				}));
	}

	@Override
	public ExceptionLoggerDelegate createExceptionLoggerDelegate() {
		return proxy(ExceptionLoggerDelegate.class, Map.of());
	}

	@Override
	public DiscordExceptionValidator createDiscordExceptionValidator() {
		return proxy(DiscordExceptionValidator.class, Map.of());
	}

	// What the plug-in never reaches.
	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("not in the Discord stand-in");
	}

	public EmbedBuilderDelegate createEmbedBuilderDelegate() { throw unsupported(); }
	public PermissionsBuilderDelegate createPermissionsBuilderDelegate() { throw unsupported(); }
	public PermissionsBuilderDelegate createPermissionsBuilderDelegate(Permissions permissions) { throw unsupported(); }
	public ChannelCategoryBuilderDelegate createChannelCategoryBuilderDelegate(Server server) { throw unsupported(); }
	public ServerTextChannelBuilderDelegate createServerTextChannelBuilderDelegate(Server server) { throw unsupported(); }
	public ServerVoiceChannelBuilderDelegate createServerVoiceChannelBuilderDelegate(Server server) { throw unsupported(); }
	public CustomEmojiBuilderDelegate createCustomEmojiBuilderDelegate(Server server) { throw unsupported(); }
	public ServerBuilderDelegate createServerBuilderDelegate(DiscordApi api) { throw unsupported(); }
	public RoleBuilderDelegate createRoleBuilderDelegate(Server server) { throw unsupported(); }
	public InviteBuilderDelegate createInviteBuilderDelegate(ServerChannel channel) { throw unsupported(); }
	public AccountUpdaterDelegate createAccountUpdaterDelegate(DiscordApi api) { throw unsupported(); }
	public GroupChannelUpdaterDelegate createGroupChannelUpdaterDelegate(GroupChannel channel) { throw unsupported(); }
	public ServerChannelUpdaterDelegate createServerChannelUpdaterDelegate(ServerChannel channel) { throw unsupported(); }
	public ServerVoiceChannelUpdaterDelegate createServerVoiceChannelUpdaterDelegate(ServerVoiceChannel channel) { throw unsupported(); }
	public CustomEmojiUpdaterDelegate createCustomEmojiUpdaterDelegate(KnownCustomEmoji emoji) { throw unsupported(); }
	public RoleUpdaterDelegate createRoleUpdaterDelegate(Role role) { throw unsupported(); }
	public ServerUpdaterDelegate createServerUpdaterDelegate(Server server) { throw unsupported(); }
	public WebhookUpdaterDelegate createWebhookUpdaterDelegate(Webhook webhook) { throw unsupported(); }
}
