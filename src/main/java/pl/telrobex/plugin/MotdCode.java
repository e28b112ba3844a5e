package pl.telrobex.plugin;

import java.util.Locale;

/** Doklejanie kodu weryfikacyjnego do MOTD — czysta logika. */
final class MotdCode {

    private MotdCode() {
    }

    /**
     * Dokleja {@code code} do MOTD, jeśli go tam nie ma i istnieje. Niepuste MOTD
     * dostaje spację separatora; pusty — sam kod. Idempotentne.
     */
    static String append(String motd, String code) {
        String m = motd == null ? "" : motd;
        if (code == null || code.isEmpty()) {
            return m;
        }
        // Compared case-insensitively, so repeated pings or an MOTD already holding the code are
        // not appended twice.
        if (m.toLowerCase(Locale.ROOT).contains(code.toLowerCase(Locale.ROOT))) {
            return m;
        }
        // §7 makes the appended code gray.
        return m.isEmpty() ? "\u00A77" + code : m + " \u00A77" + code;
    }
}
