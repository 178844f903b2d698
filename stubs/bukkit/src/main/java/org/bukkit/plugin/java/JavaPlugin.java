// Stand-in for Bukkit's JavaPlugin: the server stand-in sets it up before onLoad, as Bukkit's plug-in loader does.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private String name;

	public final void init(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public final Server getServer() {
		return server;
	}

	public final String getName() {
		return name;
	}

	public final File getDataFolder() {
		return new File(server.folder, name);
	}

	public void onLoad() {
	}

	public void onEnable() {
	}

	public void onDisable() {
	}
}
