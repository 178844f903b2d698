// Stand-in for Bukkit's ConsoleCommandSender: what the console is sent goes to standard output.
package org.bukkit.command;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
	private final Server server;

	public ConsoleCommandSender(Server server) {
		this.server = server;
	}

	public String getName() {
		return "CONSOLE";
	}

	public void sendMessage(String message) {
		System.out.println(message);
	}

	public Server getServer() {
		return server;
	}
}
