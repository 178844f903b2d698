package ruby.minecraft.plugin.rubydiscord;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.javacord.api.entity.user.User;

import ruby.minecraft.plugin.Ruby;

/**
 * A Discord user as a Bukkit command sender. What it is sent goes to the user on Discord.
 */
public class DiscordCommandSender implements CommandSender {

	private User user;

	public DiscordCommandSender(User user) {
		this.user = user;
	}

	@Override
	public String getName() {
		return user.getName();
	}

	@Override
	public void sendMessage(String message) {
		user.sendMessage(message);
	}

	@Override
	public Server getServer() {
		return Ruby.instance.getServer();
	}

}
