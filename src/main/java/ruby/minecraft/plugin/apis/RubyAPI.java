package ruby.minecraft.plugin.apis;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import ruby.minecraft.plugin.Ruby;
import ruby.minecraft.plugin.Tools;

public class RubyAPI {

	/** The framework's libraries folder beside the plug-ins' data folders, created when missing. */
	public static String getLibrariesPath() {
		File folder = new File(Ruby.instance.getDataFolder().getParentFile(), "Ruby" + File.separator + "libraries");
		folder.mkdirs();
		return folder.getPath();
	}

	/**
	 * Adds the jar to the class loader that loaded the plug-in, so that the plug-in's own classes resolve against it.
	 * On Java 17 this needs the JVM flag --add-opens java.base/java.net=ALL-UNNAMED.
	 */
	public static void loadJar(File jar) {
		try {
			Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			addURL.setAccessible(true);
			addURL.invoke(Ruby.instance.getClass().getClassLoader(), jar.toURI().toURL());
		} catch (Exception e) {
			Tools.severe("Unable to load " + jar + ": " + e);
		}
	}

}
