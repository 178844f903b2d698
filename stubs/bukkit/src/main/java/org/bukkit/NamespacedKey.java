// Stand-in for Bukkit's NamespacedKey: only the key path is kept.
package org.bukkit;

public class NamespacedKey {
	private final String key;

	public NamespacedKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
