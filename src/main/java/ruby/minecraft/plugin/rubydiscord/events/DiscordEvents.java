/*
 * Filters incoming Discord messages down to those from real, non-bot, non-webhook users and passes
 * each one to two handlers, which each compare the channel id against their configured channel.
 * Chat-channel messages are formatted from a config template and shown to every online player and
 * the console. Console-channel messages from server admins are run as console commands on the
 * server's main thread.
 */
package ruby.minecraft.plugin.rubydiscord.events;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.bukkit.entity.Player;
import org.javacord.api.entity.message.MessageAuthor;
import org.javacord.api.entity.user.User;
import org.javacord.api.event.message.MessageCreateEvent;
import org.javacord.api.listener.message.MessageCreateListener;

import ruby.minecraft.plugin.Ruby;
import ruby.minecraft.plugin.Tools;
import ruby.minecraft.plugin.rubydiscord.Discord;
import ruby.minecraft.plugin.rubydiscord.DiscordCommandSender;
import ruby.minecraft.plugin.rubydiscord.RubyDiscord;

public class DiscordEvents implements MessageCreateListener {

    /**
     * Holds one sender per Discord user id, created on that user's first chat message and reused
     * after that; entries are never removed.
     */
    private HashMap<String, DiscordCommandSender> users = new HashMap<String, DiscordCommandSender>();

    @Override
    public void onMessageCreate(MessageCreateEvent event) {
        MessageAuthor author = event.getMessageAuthor();
        // chatChannel later calls asUser().get(), so authors that are not users have to be dropped
        // here first.
        if(author.asUser().isPresent() == false) { return; }
        if(author.isBotUser() == true) { return; }
        if(author.isWebhook() == true) { return; }

        chatChannel(event);
        consoleChannel(event);
    }

    public void chatChannel(MessageCreateEvent event) {
        if(Discord.useChatChannel() == false) {  return; }
        // Ids are compared as strings, and a message from any other channel returns with no
        // effect.
        if(event.getChannel().getIdAsString().equalsIgnoreCase(Discord.chatChannel.get().getIdAsString()) == false) { return; }

        User user = event.getMessageAuthor().asUser().get();
        if(users.containsKey(user.getIdAsString()) == false) { users.put(user.getIdAsString(), new DiscordCommandSender(user)); }
        DiscordCommandSender sender = users.get(user.getIdAsString());

        String content = event.getMessageContent();

        String message = Ruby.config.getString(RubyDiscord.instance, "discord/messages/discord to minecraft chat");
        message = message.replace("{user}", sender.getName());
        // {message} is substituted last, so placeholder text typed in the Discord message itself
        // is not expanded. With user Alex and the text "hi", the default template becomes
        // "&dDiscord&7: &fAlex&8: &fhi" before colouring.
        message = message.replace("{message}", content);
        for(Player player : sender.getServer().getOnlinePlayers()) {
            player.sendMessage(Tools.colour(message));
        }
        sender.getServer().getConsoleSender().sendMessage(Tools.colour(message));
    }

    public void consoleChannel(MessageCreateEvent event) {
        if(Discord.useConsoleChannel() == false) { return; }
        if(event.getChannel().getIdAsString().equalsIgnoreCase(Discord.consoleChannel.get().getIdAsString()) == false) { return; }

        if(event.getMessageAuthor().isServerAdmin() == false) {
            event.getChannel().sendMessage("You don't have permissions to send commands via Discord.");
            return;
        }

        try {
            // Bukkit commands run on the main server thread, so the dispatch is scheduled there
            // and get() blocks this listener thread until it finishes. The boolean the dispatch
            // returns is ignored.
            Ruby.instance.getServer().getScheduler().callSyncMethod(RubyDiscord.instance, () -> Ruby.instance.getServer().dispatchCommand(Ruby.instance.getServer().getConsoleSender(), event.getMessageContent())).get();
        } catch (InterruptedException | ExecutionException e) {
            Tools.severe("Something went wrong file issuing command from Discord.");
            e.printStackTrace();
        }
    }

}
