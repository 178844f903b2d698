/*
 * Forwards Bukkit's onLoad, onEnable and onDisable to abstract hooks. onLoad first stores this
 * plug-in in Ruby.instance, so shared helpers work inside load().
 */
package ruby.minecraft.plugin;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class RubyPlugin extends JavaPlugin {

	public int spigot_identifier;

	public abstract void load();

	public abstract void enable();

	public abstract void disable();

	@Override
	public void onLoad() {
		Ruby.instance = this;
		load();
	}

	@Override
	public void onEnable() {
		enable();
	}

	@Override
	public void onDisable() {
		disable();
	}

	public void disableSelf() {
		getServer().getPluginManager().disablePlugin(this);
	}

}
