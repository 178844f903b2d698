// Stand-in for Bukkit's Plugin: only the members this project calls.
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {
	String getName();

	File getDataFolder();
}
