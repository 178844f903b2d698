// Stand-in for Bukkit's Player: an offline-mode player whose messages are printed on standard error.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final Server server;
	private final String name;

	public Player(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Server getServer() {
		return server;
	}

	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	/** Bukkit's default for nodes that no plug-in declares: operators have them. */
	public boolean hasPermission(String node) {
		return server.ops.contains(name);
	}

	public void sendMessage(String message) {
		System.err.println("[to " + name + "] " + message);
	}
}
