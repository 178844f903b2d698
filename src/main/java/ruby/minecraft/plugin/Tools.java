package ruby.minecraft.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Tools {

	public enum RequestType {
		POST
	}

	// Printed through System.out, so that the console channel mirrors these lines too.
	public static void info(String message) {
		System.out.println("[INFO] " + message);
	}

	public static void warn(String message) {
		System.out.println("[WARN] " + message);
	}

	public static void severe(String message) {
		System.out.println("[SEVERE] " + message);
	}

	/** Turns & colour and format codes into the § codes that Minecraft shows. */
	public static String colour(String text) {
		return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
	}

	public static boolean isLoadedClass(String name) {
		try {
			Class.forName(name, false, Tools.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** Writes the body of the URL to the path, creating its folders; in the background when async. */
	public static void download(String url, String path, boolean async) {
		if (async) {
			new Thread(() -> download(url, path, false)).start();
			return;
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (InputStream in = new URL(url).openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			info("Downloaded " + url);
		} catch (IOException e) {
			severe("Unable to download " + url + ": " + e);
		}
	}

	/** Sends the JSON body with the given method; the URL is left out of errors, as it may hold a token. */
	public static void request(String url, RequestType type, String body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(type.name());
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() >= 300)
				severe("A " + type + " request was refused: " + connection.getResponseCode());
		} catch (IOException e) {
			severe("A " + type + " request failed: " + e);
		}
	}

}
