package ruby.minecraft.plugin;

import org.bukkit.plugin.java.JavaPlugin;

public class Ruby {

	/** The plug-in that the framework reaches the server through, set when it loads. */
	public static JavaPlugin instance;

	public static RubyConfig config = new RubyConfig();

}
