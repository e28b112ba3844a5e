/*
 * Handles the vote command by delegating to the static send, which other code can call with any
 * sender. send resolves the link through VoteLinks from the config override and the stored
 * heartbeat URL. It then sends either the unavailable message or a clickable link through
 * LinkSender.
 */
package pl.telrobex.plugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Komenda pokazująca link do głosowania. */
final class VoteCommand implements CommandExecutor {

    private final TelroBexPlugin plugin;

    VoteCommand(TelroBexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        send(plugin, sender);
        // Always true, so Bukkit never shows the command's usage text.
        return true;
    }

    /** Wysyła nadawcy klikalny link do głosowania (z nickiem, gdy nadawcą jest gracz). */
    static void send(TelroBexPlugin plugin, CommandSender sender) {
        Settings s = plugin.settings();
        // Only players get their nick in the link; the console gets the plain link.
        String nick = (sender instanceof Player) ? sender.getName() : null;
        String url = VoteLinks.resolve(s.voteUrlOverride, plugin.store().voteUrl(), nick);
        if (url == null) {
            sender.sendMessage(s.messages.withPrefix("vote-link-unavailable"));
            return;
        }
        String text = s.messages.plain("vote-link", "%url%", url);
        LinkSender.send(sender, text, url, s.messages.plain("vote-link-hover"));
    }
}
