// Stand-in for Bukkit's BroadcastMessageEvent.
package org.bukkit.event.server;

/**
 * Unlike Bukkit's, no recipients, setMessage or cancelling here.
 */
public class BroadcastMessageEvent {
	private final String message;

	public BroadcastMessageEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
