/*
 * Relays Bukkit player and server events to Discord through the static helpers on Discord. Joins
 * and quits first call Discord's join or leave message helper. Then, when the players channel is
 * enabled, they rename that channel to a count-based config text. Chat, deaths, advancements and
 * broadcasts each first require the chat channel to be enabled. They then post either through
 * Discord.sendMessage with a display name and avatar, or as a plain message in the chat channel,
 * depending on Discord.useWebhook.
 */
package ruby.minecraft.plugin.rubydiscord.events;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.BroadcastMessageEvent;
import org.javacord.api.entity.channel.ServerChannel;

import ruby.minecraft.plugin.Ruby;
import ruby.minecraft.plugin.Tools;
import ruby.minecraft.plugin.rubydiscord.Discord;
import ruby.minecraft.plugin.rubydiscord.RubyDiscord;

public class PlayerEvents implements Listener {

    @EventHandler
    public static void join(PlayerJoinEvent event) {
        // The join message goes out before the players-channel check, so it does not depend on
        // that toggle.
        Discord.joinMessage(event.getPlayer());
        if(Discord.usePlayersChannel() == false) { return; }
        ServerChannel playersChannel = Discord.playersChannel.get();

        // Unlike leave, no adjustment is made here, and the raw online size picks the template.
        int online = Ruby.instance.getServer().getOnlinePlayers().size();
        if(online == 0) { playersChannel.updateName(Ruby.config.getString(RubyDiscord.instance, "discord/messages/players nobody")); return; }
        // Exactly one player picks the fixed single text, which has no {online} placeholder, while
        // two or more fall through to the counted template.
        if(online == 1) { playersChannel.updateName(Ruby.config.getString(RubyDiscord.instance, "discord/messages/players single")); return; }

        String name = Ruby.config.getString(RubyDiscord.instance, "discord/messages/players");
        name = name.replace("{online}", String.valueOf(online));
        playersChannel.updateName(name);
    }

    @EventHandler
    public static void leave(PlayerQuitEvent event) {
        Discord.leaveMessage(event.getPlayer());
        if(Discord.usePlayersChannel() == false) { return; }
        ServerChannel playersChannel = Discord.playersChannel.get();

        // The leaving player is still counted as online during the quit event
        int online = Ruby.instance.getServer().getOnlinePlayers().size()-1;
        // When the last player quits, the size is 1 and online becomes 0, which selects the nobody
        // text.
        if(online == 0) { playersChannel.updateName(Ruby.config.getString(RubyDiscord.instance, "discord/messages/players nobody")); return; }
        if(online == 1) { playersChannel.updateName(Ruby.config.getString(RubyDiscord.instance, "discord/messages/players single")); return; }

        String name = Ruby.config.getString(RubyDiscord.instance, "discord/messages/players");
        name = name.replace("{online}", String.valueOf(online));
        playersChannel.updateName(name);
    }

    /**
     * HIGHEST priority runs this after other listeners, which may cancel the chat, and still lets
     * it cancel @everyone. Because ignoreCancelled is false, cancelled events still arrive, hence
     * the explicit check below.
     */
    @EventHandler(ignoreCancelled = false, priority = EventPriority.HIGHEST)
    public static void chat(AsyncPlayerChatEvent event) {
        if(Discord.useChatChannel() == false) { return; }

        // Skip messages that are already cancelled
        if(event.isCancelled()) { return; }

        Player player = event.getPlayer();
        String content = event.getMessage();

        // Prevent unauthorized users from tagging @everyone
        if(player.hasPermission("ruby.discoord.ping_everyone") == false && content.contains("@everyone")) {
            // The deny text goes only to the chatting player, after being passed through
            // Tools.colour.
            player.sendMessage(Tools.colour(Ruby.config.getString(RubyDiscord.instance, "discord/messages/@everyone deny message")));
            // Cancelling keeps the message out of Discord, and because this handler runs at
            // HIGHEST, other listeners have already seen it.
            event.setCancelled(true);
            return;
        }

        // The formatted template is only used in the non-webhook branch. Webhook posts send the
        // raw content instead, with the player's name and avatar as the sender identity.
        String message = Ruby.config.getString(RubyDiscord.instance, "discord/messages/minecraft to discord chat");
        message = message.replace("{player}", player.getName());
        message = message.replace("{message}", content);
        if(Discord.useWebhook() == true) {
            // The avatar image is looked up by player UUID, as a flat avatar or, with 3D heads on,
            // a rendered head.
            String avatar = "https://crafatar.com/avatars/" + player.getUniqueId().toString();
            if(Discord.use3DHeads() == true) {
                avatar = "https://crafatar.com/renders/head/" + player.getUniqueId().toString();
            }
            Discord.sendMessage(content, player.getName(), avatar);
        } else {
            Discord.chatChannel.get().sendMessage(message);
        }
    }

    @EventHandler
    public static void death(PlayerDeathEvent event) {
        if(Discord.useChatChannel() == false) { return; }
        // The toggle is cast straight to boolean, so the stored value must be a Boolean.
        if(((boolean) Ruby.config.get(RubyDiscord.instance, "discord/toggles/chat/display player deaths")) == false) { return; }
        // Hidden death messages are null and stay hidden.
        if(event.getDeathMessage() == null) { return; }
        String message = Ruby.config.getString(RubyDiscord.instance, "discord/messages/chat/death");

        // Only placeholders present in the template change. With the default template {player} is
        // absent, so only {death_message} is substituted.
        message = message.replace("{player}", event.getEntity().getName());
        message = message.replace("{death_message}", event.getDeathMessage());
        if(Discord.useWebhook() == true) {
            // Webhook posts reuse the webhook's own avatar and appear under the name Minecraft.
            Discord.sendMessage(message, "Minecraft", Discord.webhook.getAvatar().get().getUrl().toString());
        } else {
            Discord.chatChannel.get().sendMessage(message);
        }
    }

    @EventHandler
    public static void advancement(PlayerAdvancementDoneEvent event) {
        if(Discord.useChatChannel() == false) { return; }
        if(((boolean) Ruby.config.get(RubyDiscord.instance, "discord/toggles/chat/display advancements")) == false) { return; }

        // This is the key path without its namespace, such as story/mine_stone, and it goes into
        // the message as is.
        String key = event.getAdvancement().getKey().getKey();
        // With recipe display off, keys under recipes, such as recipes/misc/charcoal, are dropped.
        if(((boolean) Ruby.config.get(RubyDiscord.instance, "discord/toggles/chat/display recipe advancements")) == false
                && key.startsWith("recipes") == true) { return; }
        String message = Ruby.config.getString(RubyDiscord.instance, "discord/messages/chat/advancement");

        message = message.replace("{player}", event.getPlayer().getName());
        message = message.replace("{advancement}", key);
        if(Discord.useWebhook() == true) {
            Discord.sendMessage(message, "Minecraft", Discord.webhook.getAvatar().get().getUrl().toString());
        } else {
            Discord.chatChannel.get().sendMessage(message);
        }
    }

    @EventHandler
    public static void broadcast(BroadcastMessageEvent event) {
        if(Discord.useChatChannel() == false) { return; }
        if(Discord.useWebhook() == true) {
            // Broadcast text is forwarded unchanged, with a fixed image address equal to the
            // default webhook avatar in Config rather than the webhook's current avatar.
            Discord.sendMessage(event.getMessage(), "Minecraft", "https://i.imgur.com/6W3lUFn.png");
        } else {
            Discord.chatChannel.get().sendMessage(event.getMessage());
        }
    }


}
