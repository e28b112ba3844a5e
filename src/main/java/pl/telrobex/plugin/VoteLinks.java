package pl.telrobex.plugin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Resolves the server's voting link (override from config or the one from the list) and adds the player's nick. */
final class VoteLinks {

    private VoteLinks() {
    }

    /**
     * @param override config vote-url (may contain %player%; empty = use the one from the list).
     *                 It is validated when the config is loaded and used here as is.
     * @param fromHeartbeat link from the last heartbeat (possibly null or invalid; checked here).
     * @param nick player nick, or null when the sender is not a player.
     * @return the link ready to open in a browser, or null when there's no safe link to show.
     */
    static String resolve(String override, String fromHeartbeat, String nick) {
        // An invalid nick is treated as no player, so no raw nick ever reaches a URL.
        String encoded = (nick != null && Names.validNick(nick))
            ? URLEncoder.encode(nick, StandardCharsets.UTF_8)
            : null;
        if (override != null && !override.isEmpty()) {
            // With no valid nick, %player% becomes an empty string.
            return override.replace("%player%", encoded == null ? "" : encoded);
        }
        // The heartbeat link comes from the API, so it is checked each time. The override was
        // already checked when the config loaded.
        if (fromHeartbeat == null || fromHeartbeat.isEmpty() || !Settings.safeLink(fromHeartbeat)) {
            return null;
        }
        if (encoded == null) {
            return fromHeartbeat;
        }
        // Append the nick as a query parameter, whether or not the link already has a query.
        return fromHeartbeat + (fromHeartbeat.contains("?") ? "&" : "?") + "nick=" + encoded;
    }
}
