/*
 * Registers every key the Discord bridge reads by passing the plugin instance, a slash-separated
 * key path and a starting value to Ruby.config.dset. The listeners in the events package later
 * read these same paths through Ruby.config.getString and Ruby.config.get, so a path renamed here
 * must be renamed there too. Message templates carry curly-brace placeholders that the listeners
 * fill in with String.replace.
 */
package ruby.minecraft.plugin.rubydiscord.config;

import ruby.minecraft.plugin.Ruby;
import ruby.minecraft.plugin.rubydiscord.RubyDiscord;

public class Config {

    /**
     * The listeners read these paths with RubyDiscord.instance as the owner, so the keys written
     * here line up with those reads only when that same instance is passed in.
     */
    public static void init(RubyDiscord instance) {
        Ruby.config.dset(instance, "discord/token", "assign token");
        Ruby.config.dset(instance, "discord/guild", "assign guild id");

        // PlayerEvents casts the chat toggles it reads straight to boolean, so these must stay
        // Boolean literals and not strings.
        Ruby.config.dset(instance, "discord/toggles/chat/use webhooks", true);
        Ruby.config.dset(instance, "discord/toggles/chat/use 3D heads", true);
        Ruby.config.dset(instance, "discord/toggles/chat/display advancements", false);
        // Recipe advancements are filtered only after the general advancement toggle has passed,
        // so with that toggle false no advancement reaches Discord whatever this value is.
        Ruby.config.dset(instance, "discord/toggles/chat/display recipe advancements", false);
        Ruby.config.dset(instance, "discord/toggles/chat/display player joins", true);
        Ruby.config.dset(instance, "discord/toggles/chat/display player leaves", true);
        Ruby.config.dset(instance, "discord/toggles/chat/display player deaths", true);
        Ruby.config.dset(instance, "discord/toggles/chat/display status messages", true);

        // Each of these gates one of the channel handlers; chat, player and console handlers
        // return early when theirs is off.
        Ruby.config.dset(instance, "discord/toggles/enable chat channel", true);
        Ruby.config.dset(instance, "discord/toggles/enable console channel", true);
        Ruby.config.dset(instance, "discord/toggles/enable status channel", true);
        Ruby.config.dset(instance, "discord/toggles/enable players channel", true);

        Ruby.config.dset(instance, "discord/channels/chat channel", "assign channel id");
        Ruby.config.dset(instance, "discord/channels/console channel", "assign channel id");
        Ruby.config.dset(instance, "discord/channels/status channel", "assign channel id");
        Ruby.config.dset(instance, "discord/channels/players channel", "assign channel id");

        Ruby.config.dset(instance, "discord/webhooks/name", "Ruby Webhook");
        Ruby.config.dset(instance, "discord/webhooks/avatar_url", "https://i.imgur.com/6W3lUFn.png");
        Ruby.config.dset(instance, "discord/webhooks/id", "unset");
        Ruby.config.dset(instance, "discord/webhooks/token", "unset");

        // DiscordEvents fills in {user} and {message} and leaves the ampersand sequences in the
        // text for Tools.colour to handle before players see it.
        Ruby.config.dset(instance, "discord/messages/discord to minecraft chat", "&dDiscord&7: &f{user}&8: &f{message}");
        Ruby.config.dset(instance, "discord/messages/@everyone deny message", "&cYou aren't allowed to tag everyone.");
        Ruby.config.dset(instance, "discord/messages/minecraft to discord chat", "**{player}:** *{message}*");
        Ruby.config.dset(instance, "discord/messages/minecraft online", "The server is now **online**!");
        Ruby.config.dset(instance, "discord/messages/minecraft offline", "The server is unavailable!");
        Ruby.config.dset(instance, "discord/messages/server online", "Server is online!");
        Ruby.config.dset(instance, "discord/messages/server offline", "Server is unavailable.");
        // Used only for two or more players, so with five online the channel is renamed to "5
        // players online!.". A count of one uses the single entry and zero uses the nobody entry.
        Ruby.config.dset(instance, "discord/messages/players", "{online} players online!.");
        Ruby.config.dset(instance, "discord/messages/players single", "1 player online!.");
        Ruby.config.dset(instance, "discord/messages/players nobody", "Nobody is online.");
        Ruby.config.dset(instance, "discord/messages/players offline", "Please wait..");

        Ruby.config.dset(instance, "discord/messages/chat/player join", "*{player}* has joined the game.");
        Ruby.config.dset(instance, "discord/messages/chat/player leave", "*{player}* has left the game.");
        // PlayerEvents also replaces {player}, but this template only holds {death_message}, so a
        // death reading "Steve drowned" is posted as "Steve drowned.".
        Ruby.config.dset(instance, "discord/messages/chat/death", "{death_message}.");
        Ruby.config.dset(instance, "discord/messages/chat/advancement", "*{player}* has made the advancement [*{advancement}*]");
    }

}
