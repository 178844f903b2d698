// Stand-in for Bukkit's CommandSender: only the members this project calls.
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
	String getName();

	void sendMessage(String message);

	Server getServer();
}
