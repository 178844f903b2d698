/*
 * Registers listeners under Ruby.instance, which must be set before any call.
 */
package ruby.minecraft.plugin.events;

import org.bukkit.event.Listener;

import ruby.minecraft.plugin.Ruby;

public class Events {

	public static void register(Listener listener) {
		Ruby.instance.getServer().getPluginManager().registerEvents(listener, Ruby.instance);
	}

}
