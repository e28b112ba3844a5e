package pl.telrobex.plugin;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;

/**
 * Klikalna wiadomość z linkiem — wydzielona, bo wymaga Adventure API.
 */
final class AdventureLink {

    private AdventureLink() {
    }

    /** Czy gracz na tym serwerze obsługuje Adventure. */
    static boolean available() {
        // This checks at runtime whether the server's Player type implements Adventure's Audience.
        // Call send only when this returns true.
        return Audience.class.isAssignableFrom(Player.class);
    }

    /**
     * Wysyła {@code legacyText} (z kodami §) jako komponent otwierający {@code url}
     * po kliknięciu; po najechaniu pokazuje {@code hoverLegacy}.
     */
    static void send(Player player, String legacyText, String url, String hoverLegacy) {
        // legacySection parses § codes, not &, so the text must already be colored.
        LegacyComponentSerializer legacy = LegacyComponentSerializer.legacySection();
        // The click and hover events are set on the root component, so they cover the whole
        // message.
        Component msg = legacy.deserialize(legacyText)
                .clickEvent(ClickEvent.openUrl(url))
                .hoverEvent(HoverEvent.showText(legacy.deserialize(hoverLegacy)));
        player.sendMessage(msg);
    }
}
