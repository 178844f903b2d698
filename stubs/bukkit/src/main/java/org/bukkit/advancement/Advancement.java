// Stand-in for Bukkit's Advancement.
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

/**
 * A plain class holding only a key. Bukkit's Advancement is an interface that also exposes
 * criteria.
 */
public class Advancement {
	private final NamespacedKey key;

	public Advancement(NamespacedKey key) {
		this.key = key;
	}

	public NamespacedKey getKey() {
		return key;
	}
}
