/*
 * Every method walks the slash path through section(), which reads config.json into a per-plug-in
 * cache on first use and, for writes, creates missing objects; key() gives the last part. set
 * rewrites the whole file from that cache. Another RubyConfig instance keeps its own cache, filled
 * from disk on its first use.
 */
package ruby.minecraft.plugin;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Each plug-in's settings, kept in config.json in its data folder and nested by the parts of a slash path such as
 * "discord/toggles/enable chat channel". The file is read once, and written again on every set.
 */
public class RubyConfig {

	private final Map<Plugin, JSONObject> configs = new HashMap<>();

	public Object get(Plugin plugin, String path) {
		// A missing or non-object parent gives null, the same as an absent or null value.
		JSONObject section = section(plugin, path, false);
		return section == null ? null : section.get(key(path));
	}

	public String getString(Plugin plugin, String path) {
		Object value = get(plugin, path);
		return value == null ? null : value.toString();
	}

	@SuppressWarnings("unchecked")
	public void set(Plugin plugin, String path, Object value) {
		// On an empty tree, set("a/b/c", v) yields {"a":{"b":{"c":v}}}. A parent part that holds a
		// non-object value is replaced by an empty object.
		section(plugin, path, true).put(key(path), value);
		File file = file(plugin);
		// A failed write is only logged, and the value stays set in the cache.
		file.getParentFile().mkdirs();
		try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
			writer.write(configs.get(plugin).toJSONString());
		} catch (IOException e) {
			Tools.severe("Unable to save " + file + ": " + e);
		}
	}

	/** Sets the default value, unless the path already holds one. */
	public void dset(Plugin plugin, String path, Object value) {
		// A stored false or 0 counts as present.
		if (get(plugin, path) == null)
			set(plugin, path, value);
	}

	@SuppressWarnings("unchecked")
	private JSONObject section(Plugin plugin, String path, boolean create) {
		JSONObject section = configs.computeIfAbsent(plugin, this::read);
		String[] parts = path.split("/");
		// For "discord/token" only "discord" is walked. A path without a slash returns the root.
		for (int i = 0; i < parts.length - 1; i++) {
			if (!(section.get(parts[i]) instanceof JSONObject)) {
				if (!create)
					return null;
				section.put(parts[i], new JSONObject());
			}
			section = (JSONObject) section.get(parts[i]);
		}
		return section;
	}

	private JSONObject read(Plugin plugin) {
		File file = file(plugin);
		if (!file.exists())
			return new JSONObject();
		try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
			return (JSONObject) new JSONParser().parse(reader);
		} catch (IOException | ParseException e) {
			throw new IllegalStateException("Unable to read " + file, e);
		}
	}

	private static String key(String path) {
		// lastIndexOf gives -1 when there is no slash, so the whole path becomes the key.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static File file(Plugin plugin) {
		return new File(plugin.getDataFolder(), "config.json");
	}

}
