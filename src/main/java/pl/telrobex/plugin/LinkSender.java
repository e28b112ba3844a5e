package pl.telrobex.plugin;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Wysyłka komunikatu z klikalnym linkiem. Gdy serwer ma Adventure, gracz
 * dostaje link przez {@link AdventureLink}; w przeciwnym razie (konsola,
 * brak Adventure, błąd) wysyłany jest zwykły tekst.
 */
final class LinkSender {

    private LinkSender() {}

    /** Czy serwer renderuje komponenty Adventure (wykrycie raz, przy ładowaniu klasy). */
    private static final boolean ADVENTURE = detect();

    /**
     * AdventureLink is touched only after both Adventure classes are found by name. A LinkageError
     * while it loads or runs is caught and means no Adventure.
     */
    private static boolean detect() {
        // Najpierw sprawdzenie klas po nazwie, dopiero potem odwołanie do AdventureLink.
        if (Platform.classExists("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer")
                && Platform.classExists("net.kyori.adventure.audience.Audience")) {
            try {
                return AdventureLink.available();
            } catch (LinkageError | RuntimeException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Wyślij {@code legacyText} do {@code to}; gdy {@code to} to gracz, a serwer
     * ma Adventure — z linkiem {@code url} i dopiskiem {@code hoverLegacy} po
     * najechaniu. Przy błędzie Adventure lub w pozostałych przypadkach wysyła
     * zwykłe {@code sendMessage}.
     */
    static void send(CommandSender to, String legacyText, String url, String hoverLegacy) {
        // Console and other non-player senders always get plain text.
        if (ADVENTURE && to instanceof Player) {
            try {
                // If Adventure throws, control falls through to the plain legacy text below.
                AdventureLink.send((Player) to, legacyText, url, hoverLegacy);
                return;
            } catch (LinkageError ignored) {
                // zwykły tekst poniżej
            } catch (RuntimeException ignored) {
                // jak wyżej
            }
        }
        to.sendMessage(legacyText);
    }
}
