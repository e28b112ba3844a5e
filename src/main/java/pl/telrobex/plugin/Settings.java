/*
 * Reads the plugin config through the Source interface, normalizes every value and freezes the
 * result into an immutable snapshot. from fills a private mutable Builder key by key, trimming
 * strings, clamping intervals, validating URLs and cleaning reward commands. A bad value never
 * throws: from keeps a default and adds a readable warning, and warnings() exposes those warnings.
 * parseApiUrl, isLoopback and safeLink are shared URL checks, and VoteLinks.resolve also calls
 * safeLink.
 */
package pl.telrobex.plugin;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Immutable, normalized view of the plugin config. */
final class Settings {

    /**
     * Fallback when api-url is missing or blank; parseApiUrl still validates it like any
     * configured value.
     */
    static final String DEFAULT_API_URL = "https://server-votes.example/api/plugin/v1";
    static final int MIN_HEARTBEAT_SEC = 30;
    static final int MIN_POLL_SEC = 15;
    static final int MAX_INTERVAL_SEC = 3600;
    /**
     * Cap on reward commands; the first 50 non-empty entries are kept and the rest are dropped
     * with a single warning.
     */
    static final int MAX_COMMANDS = 50;

    /**
     * Trimmed and never null after from; empty means no key, which makes apiEnabled false.
     */
    final String apiKey;
    /** Adres API po parsowaniu i walidacji; null gdy api-url jest niepoprawny. */
    final URI apiBase;
    /**
     * Clamped to 30..3600 by from; pollSec is clamped to 15..3600.
     */
    final int heartbeatSec;
    final int pollSec;
    /**
     * Empty means use the link from the heartbeat; otherwise it is a template already checked by
     * safeLink, which VoteLinks.resolve uses as is.
     */
    final String voteUrlOverride;
    final boolean votesEnabled;
    /**
     * Leading slashes are stripped, blank and null entries are skipped, and the list is wrapped
     * unmodifiable.
     */
    final List<String> rewardCommands;
    final String playerMessage;
    final String broadcast;
    final boolean offlineQueue;
    /**
     * Clamped to 1..365 days, default 7.
     */
    final int offlineExpireDays;
    /** Opóźnienie wykonania rewardów po dołączeniu gracza, w tickach (cfg w sekundach). */
    final int joinDelayTicks;
    final boolean bridgeEnabled;
    /**
     * Replaced by the default when the configured name fails Names.validService.
     */
    final String bridgeServiceName;
    final boolean debug;

    final Messages messages;

    /** Problemy w configu do pokazania adminowi (nie rzucamy wyjątków — używamy wartości domyślnych). */
    private final List<String> warnings;

    /**
     * The Builder is local to from and is dropped after this call, so the unmodifiable wrappers
     * leave no remaining writer.
     */
    private Settings(Builder b) {
        this.apiKey = b.apiKey;
        this.apiBase = b.apiBase;
        this.heartbeatSec = b.heartbeatSec;
        this.pollSec = b.pollSec;
        this.voteUrlOverride = b.voteUrlOverride;
        this.votesEnabled = b.votesEnabled;
        this.rewardCommands = Collections.unmodifiableList(b.rewardCommands);
        this.playerMessage = b.playerMessage;
        this.broadcast = b.broadcast;
        this.offlineQueue = b.offlineQueue;
        this.offlineExpireDays = b.offlineExpireDays;
        this.joinDelayTicks = b.joinDelayTicks;
        this.bridgeEnabled = b.bridgeEnabled;
        this.bridgeServiceName = b.bridgeServiceName;
        this.debug = b.debug;
        this.messages = b.messages;
        this.warnings = Collections.unmodifiableList(b.warnings);
    }

    List<String> warnings() {
        return warnings;
    }

    /** Czy połączenie z API jest możliwe — wymaga klucza i poprawnego adresu. */
    boolean apiEnabled() {
        // Both conditions are needed: a key without a parsable URL, or a URL without a key,
        // disables the connection.
        return !apiKey.isEmpty() && apiBase != null;
    }

    /** Minimalne API configu — niezależne od Bukkita. */
    interface Source {
        String getString(String path, String def);

        int getInt(String path, int def);

        boolean getBoolean(String path, boolean def);

        List<String> getStringList(String path);

        boolean contains(String path);
    }

    /**
     * Field initializers act as fallbacks only for values from might not assign; most fields are
     * always overwritten.
     */
    private static final class Builder {
        String apiKey = "";
        URI apiBase;
        int heartbeatSec;
        int pollSec;
        String voteUrlOverride = "";
        boolean votesEnabled;
        List<String> rewardCommands = new ArrayList<>();
        String playerMessage = "";
        String broadcast = "";
        boolean offlineQueue;
        int offlineExpireDays;
        int joinDelayTicks;
        boolean bridgeEnabled;
        String bridgeServiceName = "server-votes.example";
        boolean debug;
        Messages messages;
        final List<String> warnings = new ArrayList<>();
    }

    /**
     * Reads keys in a fixed order; later checks depend on earlier results, for example the
     * bridge-plus-commands warning needs both values.
     */
    static Settings from(Source src) {
        Builder b = new Builder();

        String key = src.getString("api-key", "").trim();
        b.apiKey = key;
        // An empty key is not warned about here; it simply disables the API through apiEnabled.
        if (!key.isEmpty() && !Names.validApiKey(key)) {
            b.warnings.add("api-key nie wygląda jak klucz z panelu (oczekiwano lob_srv_ i 32 znaków)"
                + " — sprawdź, czy skopiowano go w całości.");
        }

        String url = src.getString("api-url", DEFAULT_API_URL).trim();
        // A blank api-url counts as unset, so the default is used instead of failing to parse.
        if (url.isEmpty()) {
            url = DEFAULT_API_URL;
        }
        try {
            b.apiBase = parseApiUrl(url);
        } catch (IllegalArgumentException e) {
            // With apiBase null, apiEnabled returns false, but the rest of the config still loads.
            b.apiBase = null;
            b.warnings.add("api-url: " + e.getMessage() + " — połączenie z listą wyłączone.");
        }

        // Example: heartbeat-seconds set to 10 gives 30 plus the warning "heartbeat-seconds:
        // minimum to 30 (ustawiono 10).".
        b.heartbeatSec = clamp(src.getInt("heartbeat-seconds", 60), MIN_HEARTBEAT_SEC, MAX_INTERVAL_SEC,
            "heartbeat-seconds", b.warnings);
        b.pollSec = clamp(src.getInt("poll-seconds", 30), MIN_POLL_SEC, MAX_INTERVAL_SEC,
            "poll-seconds", b.warnings);

        String voteUrl = src.getString("vote-url", "").trim();
        if (!voteUrl.isEmpty()) {
            // %player% is replaced with a sample nick only for the check; the stored template
            // keeps the placeholder for VoteLinks.resolve.
            if (safeLink(voteUrl.replace("%player%", "Steve"))) {
                b.voteUrlOverride = voteUrl;
            } else {
                b.warnings.add("vote-url musi zaczynać się od https:// (bez spacji) — używam linku z listy.");
            }
        }

        b.votesEnabled = src.getBoolean("votes.enabled", true);

        for (String raw : src.getStringList("rewards.commands")) {
            if (raw == null) {
                continue;
            }
            String cmd = raw.trim();
            // Example: "  / /give %player% diamond" becomes "give %player% diamond", because each
            // removed slash is followed by another trim.
            while (cmd.startsWith("/")) {
                cmd = cmd.substring(1).trim();
            }
            if (cmd.isEmpty()) {
                continue;
            }
            // The limit is only hit when a 51st non-empty command appears, so exactly 50 commands
            // produce no warning.
            if (b.rewardCommands.size() >= MAX_COMMANDS) {
                b.warnings.add("rewards.commands: więcej niż " + MAX_COMMANDS + " komend — nadmiarowe pominięto.");
                break;
            }
            b.rewardCommands.add(cmd);
        }
        b.playerMessage = src.getString("rewards.player-message", "");
        b.broadcast = src.getString("rewards.broadcast", "");

        b.offlineQueue = src.getBoolean("rewards.offline-queue.enabled", true);
        b.offlineExpireDays = clamp(src.getInt("rewards.offline-queue.expire-days", 7), 1, 365,
            "rewards.offline-queue.expire-days", b.warnings);
        int joinDelaySec = clamp(src.getInt("rewards.offline-queue.join-delay-seconds", 2), 0, 60,
            "rewards.offline-queue.join-delay-seconds", b.warnings);
        // 20 ticks per second: 2 s gives 40 ticks, and 0 s gives 1 tick because of max, so there
        // is always at least one tick of delay.
        b.joinDelayTicks = Math.max(1, joinDelaySec * 20);

        b.bridgeEnabled = src.getBoolean("votifier-bridge.enabled", false);
        String service = src.getString("votifier-bridge.service-name", "server-votes.example").trim();
        if (Names.validService(service)) {
            b.bridgeServiceName = service;
        } else {
            b.warnings.add("votifier-bridge.service-name może mieć tylko litery, cyfry, kropki, myślniki"
                + " i podkreślenia — używam server-votes.example.");
        }
        // Only a warning; both the bridge and the commands stay enabled as configured.
        if (b.bridgeEnabled && !b.rewardCommands.isEmpty()) {
            b.warnings.add("Włączony votifier-bridge i jednocześnie rewards.commands — gracz może dostać"
                + " PODWÓJNĄ nagrodę (od TelroBex i od pluginu nasłuchującego VotifierEvent)."
                + " Zwykle ustaw rewards.commands: []");
        }

        b.debug = src.getBoolean("debug", false);

        // Tylko wiadomości ustawione w configu; pozostałe zostają przy Messages.DEFAULTS.
        Map<String, String> msgs = new LinkedHashMap<>();
        // Iterating the DEFAULTS keys means unknown keys under messages are ignored.
        for (String k : Messages.DEFAULTS.keySet()) {
            String path = "messages." + k;
            if (src.contains(path)) {
                msgs.put(k, src.getString(path, Messages.DEFAULTS.get(k)));
            }
        }
        b.messages = new Messages(msgs);

        return new Settings(b);
    }

    /**
     * Returns the nearest bound for an out-of-range value and records the key name and the given
     * value; in-range values pass unchanged.
     */
    private static int clamp(int v, int min, int max, String name, List<String> warnings) {
        if (v < min) {
            warnings.add(name + ": minimum to " + min + " (ustawiono " + v + ").");
            return min;
        }
        if (v > max) {
            warnings.add(name + ": maksimum to " + max + " (ustawiono " + v + ").");
            return max;
        }
        return v;
    }

    /** Parsuje i waliduje adres API. Rzuca IllegalArgumentException z powodem po polsku. */
    static URI parseApiUrl(String url) {
        URI u;
        try {
            u = new URI(url);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("niepoprawny adres");
        }
        // A missing scheme becomes "" and then fails the https check below.
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        String host = u.getHost();
        // Relative or host-less inputs fail here before the scheme is looked at.
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("brak hosta w adresie");
        }
        if (u.getRawUserInfo() != null) {
            throw new IllegalArgumentException("adres nie może zawierać loginu ani hasła");
        }
        if (u.getRawQuery() != null || u.getRawFragment() != null) {
            throw new IllegalArgumentException("adres nie może zawierać ? ani #");
        }
        // Plain http is accepted only for loopback hosts; any other scheme except https is
        // rejected.
        if (scheme.equals("http")) {
            if (!isLoopback(host)) {
                throw new IllegalArgumentException("http:// jest dozwolone tylko dla localhost — użyj https://");
            }
        } else if (!scheme.equals("https")) {
            throw new IllegalArgumentException("adres musi zaczynać się od https://");
        }
        String s = u.toString();
        return URI.create(s.endsWith("/") ? s : s + "/");
    }

    /** Czy host to loopback — tylko wtedy można połączyć po czystym http (local dev). */
    static boolean isLoopback(String host) {
        // Brackets are removed so that an IPv6 literal such as "[::1]" compares equal to "::1".
        String h = host.toLowerCase(Locale.ROOT);
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
        }
        // Accepts localhost, any name under .localhost, ::1, and any four-part dotted address
        // starting with 127.
        return h.equals("localhost")
            || h.endsWith(".localhost")
            || h.equals("::1")
            || h.matches("127(\\.[0-9]{1,3}){3}");
    }

    /**
     * Czy link da się bezpiecznie pokazać graczowi jako klikalny: do 300 znaków, bez spacji,
     * znaków sterujących, '§', '"', '<' i '>'. Wymagamy https (http tylko dla loopbacka, jak przy api-url).
     */
    static boolean safeLink(String url) {
        // Character screening runs before parsing, so a link that the URI class would accept can
        // still fail here.
        if (url == null || url.isEmpty() || url.length() > 300) {
            return false;
        }
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Spacje i znaki sterujące ucinają link, '§' to kod koloru, '"', '<' i '>' psują tekst wiadomości.
            if (c <= 0x20 || c == 0x7F || c == '§' || c == '"' || c == '<' || c == '>') {
                return false;
            }
        }
        try {
            URI u = new URI(url);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            if (u.getHost() == null || u.getRawUserInfo() != null) {
                return false;
            }
            if (scheme.equals("https")) {
                return true;
            }
            return scheme.equals("http") && isLoopback(u.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
