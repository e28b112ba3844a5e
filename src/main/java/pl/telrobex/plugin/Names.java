package pl.telrobex.plugin;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Wspólna walidacja nicków, identyfikatorów głosów, nazw serwisów i kluczy API.
 */
final class Names {

    /** Nick: do 16 znaków z opcjonalnym prefiksem ('.' lub '*'). */
    static final Pattern NICK = Pattern.compile("^[.*]?[A-Za-z0-9_]{1,16}$");

    /** ID głosu. */
    static final Pattern VOTE_ID = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");

    /** Nazwa serwisu głosowania (dopuszcza kropki domenowe). */
    static final Pattern SERVICE = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]{0,63}$");

    /** Format klucza API panelu. */
    static final Pattern API_KEY = Pattern.compile("^lob_srv_[A-Za-z0-9]{32}$");

    /** Domyślna nazwa serwisu. */
    static final String DEFAULT_SERVICE = "votes-site.example";

    /**
     * Static helpers only.
     */
    private Names() {
    }

    static boolean validNick(String nick) {
        return nick != null && NICK.matcher(nick).matches();
    }

    static boolean validVoteId(String id) {
        return id != null && VOTE_ID.matcher(id).matches();
    }

    static boolean validService(String service) {
        return service != null && SERVICE.matcher(service).matches();
    }

    static boolean validApiKey(String key) {
        return key != null && API_KEY.matcher(key).matches();
    }

    /** Klucz nicku bez rozróżniania wielkości liter. */
    static String key(String nick) {
        // Locale.ROOT keeps lowercasing independent of the server locale; the nick must be
        // non-null.
        return nick.toLowerCase(Locale.ROOT);
    }

    /** Niepoprawna nazwa serwisu spada na domyślną, nie na błąd. */
    static String serviceOrDefault(String service) {
        // Example: "my site" contains a space, so it fails SERVICE and the default is used.
        return validService(service) ? service : DEFAULT_SERVICE;
    }
}
