/*
 * Static string helpers for chat output, with no Bukkit dependency. color turns &-codes into
 * §-codes and strip removes codes again. The other methods fill reward placeholders, mask API
 * keys, format elapsed time in Polish, format decimals with a comma and truncate text to one line.
 */
package pl.telrobex.plugin;

import java.util.Locale;

/** Pure string helpers, free of Bukkit. */
final class Text {

    static final char SECTION = '§';
    /**
     * Upper and lower case are both accepted; color always emits the lowercase form.
     */
    private static final String CODES = "0123456789abcdefklmnorABCDEFKLMNOR";

    private Text() {
    }

    /** Translates &-legacy (&6, &&escape, &#RRGGBB) into §-colors. */
    static String color(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&' && i + 1 < s.length()) {
                char n = s.charAt(i + 1);
                if (n == '&') {
                    out.append('&');
                    i++;
                    continue;
                }
                // i + 7 < length guarantees that the six hex digits at i+2..i+7 exist before isHex
                // reads them.
                if (n == '#' && i + 7 < s.length() && isHex(s, i + 2, 6)) {
                    // Spigot's hex format: §x§R§R§G§G§B§B
                    out.append(SECTION).append('x');
                    for (int k = i + 2; k < i + 8; k++) {
                        out.append(SECTION).append(Character.toLowerCase(s.charAt(k)));
                    }
                    // Together with the loop's i++, this skips all eight characters of "&#RRGGBB".
                    i += 7;
                    continue;
                }
                if (CODES.indexOf(n) >= 0) {
                    out.append(SECTION).append(Character.toLowerCase(n));
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static boolean isHex(String s, int from, int len) {
        for (int i = from; i < from + len; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Removes § and & color codes. */
    static String strip(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Removes the marker together with the next character. In the §x§R§R§G§G§B§B form,
            // each §-pair matches because hex digits are in CODES.
            if ((c == SECTION || c == '&') && i + 1 < s.length()
                && (CODES.indexOf(s.charAt(i + 1)) >= 0 || s.charAt(i + 1) == 'x' || s.charAt(i + 1) == 'X')) {
                i++;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Fills reward-command/message placeholders. */
    static String rewardPlaceholders(String template, String player, String service, String voteId, long votedAtMs) {
        if (template == null || template.isEmpty()) {
            return "";
        }
        // The timestamp is in seconds: 12345678 ms gives "12345".
        return template
            .replace("%player%", player)
            .replace("%service%", service)
            .replace("%vote_id%", voteId)
            .replace("%timestamp%", Long.toString(votedAtMs / 1000));
    }

    /** Masks an API key for display/logs: keeps the prefix and, for longer keys, 4 characters. */
    static String maskKey(String key) {
        if (key == null || key.isEmpty()) {
            return "(brak)";
        }
        // Example: a key with the prefix and 32 more characters shows the prefix, the first 4 of
        // those characters and "…". A remainder of 8 characters or fewer shows only the prefix and
        // "…".
        String prefix = key.startsWith("lob_srv_") ? "lob_srv_" : "";
        String rest = key.substring(prefix.length());
        if (rest.length() <= 8) {
            return prefix + "…";
        }
        return prefix + rest.substring(0, 4) + "…";
    }

    /** "3 godz. temu", "2 dni temu" — elapsed time in Polish. */
    static String ago(long thenMs, long nowMs) {
        if (thenMs <= 0) {
            return "nigdy";
        }
        // A then-time in the future clamps to 0 and reads as just now.
        long s = Math.max(0, (nowMs - thenMs) / 1000);
        if (s < 2) {
            return "przed chwilą";
        }
        if (s < 60) {
            return s + " s temu";
        }
        long m = s / 60;
        if (m < 60) {
            return m + " min temu";
        }
        long h = m / 60;
        // Hours are shown up to 47; 50 h gives "2 dni temu".
        if (h < 48) {
            return h + " godz. temu";
        }
        long d = h / 24;
        return d + " dni temu";
    }

    static String decimal(double v) {
        // Locale.ROOT fixes the decimal point, which is then turned into a comma: 19.987 gives
        // "19,99".
        String s = String.format(Locale.ROOT, "%.2f", v);
        return s.replace('.', ',');
    }

    /** Trims a message to one line of at most {@code max} characters. */
    static String oneLine(String s, int max) {
        if (s == null) {
            return "";
        }
        String t = s.replace('\n', ' ').replace('\r', ' ').trim();
        // The ellipsis counts toward max: 15 characters with max 10 give 9 characters plus "…".
        return t.length() <= max ? t : t.substring(0, Math.max(0, max - 1)) + "…";
    }
}
