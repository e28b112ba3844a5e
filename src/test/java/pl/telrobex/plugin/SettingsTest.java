/*
 * Checks how Settings.from validates a config: values are clamped to their ranges with a warning
 * each, bad strings fall back to defaults, reward commands are tidied and capped, and the API and
 * voting URLs must be https or local. The settings helper feeds flat dotted keys through an
 * anonymous Source, so each test names just the keys it needs.
 */
package pl.telrobex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SettingsTest {

    /** A config as flat dotted keys. */
    static Settings settings(Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return Settings.from(new Settings.Source() {
            public String getString(String p, String def) {
                return m.containsKey(p) ? String.valueOf(m.get(p)) : def;
            }

            public int getInt(String p, int def) {
                // The casts assume the test passes values of the right type; a wrong one ends in a
                // ClassCastException.
                return m.containsKey(p) ? (Integer) m.get(p) : def;
            }

            public boolean getBoolean(String p, boolean def) {
                return m.containsKey(p) ? (Boolean) m.get(p) : def;
            }

            @SuppressWarnings("unchecked")
            public List<String> getStringList(String p) {
                // A missing list comes back as a fresh empty list.
                return m.containsKey(p) ? (List<String>) m.get(p) : new ArrayList<>();
            }

            public boolean contains(String p) {
                return m.containsKey(p);
            }
        });
    }

    @Test
    void fromClampsAndWarns() {
        Settings s = settings("heartbeat-seconds", 7200, "poll-seconds", 5, "rewards.offline-queue.expire-days", 0,
                "rewards.offline-queue.join-delay-seconds", 0, "votifier-bridge.service-name", "zła nazwa",
                "api-url", "  ", "api-key", "lob_srv_krotki");
        assertEquals(3600, s.heartbeatSec);
        assertEquals(15, s.pollSec);
        assertEquals(1, s.offlineExpireDays);
        // A join delay of 0 s is raised to 1 tick without a warning, while 3 s gives 3 × 20 = 60
        // ticks below.
        assertEquals(1, s.joinDelayTicks);
        assertEquals("server-votes.example", s.bridgeServiceName);
        // A blank api-url falls back to the default, which gets a trailing slash.
        assertEquals(Settings.DEFAULT_API_URL + "/", s.apiBase.toString());
        assertEquals("lob_srv_krotki", s.apiKey);
        // A short key only warns; it is kept and the API stays enabled.
        assertTrue(s.apiEnabled());
        // Warnings keep the order of the checks: key first, then the three clamps, then the
        // service name, which fell back to the default.
        assertEquals(List.of("heartbeat-seconds: maksimum to 3600 (ustawiono 7200).",
                "poll-seconds: minimum to 15 (ustawiono 5).",
                "rewards.offline-queue.expire-days: minimum to 1 (ustawiono 0)."),
                s.warnings().subList(1, 4));
        assertTrue(s.warnings().get(0).startsWith("api-key nie wygląda"));
        assertTrue(s.warnings().get(4).startsWith("votifier-bridge.service-name"));
        assertEquals(60, settings("rewards.offline-queue.join-delay-seconds", 3).joinDelayTicks);
    }

    @Test
    void rewardCommandsAreCleanedAndLimited() {
        // Leading slashes and spaces are stripped, so " //give" becomes "give"; null, blank and a
        // lone "/" are dropped, and the 60 copies are cut to MAX_COMMANDS.
        List<String> cmds = new ArrayList<>(Arrays.asList(" //give %player% 1", null, "  ", "/"));
        cmds.addAll(Collections.nCopies(60, "say hej"));
        Settings s = settings("rewards.commands", cmds, "votifier-bridge.enabled", true,
                "messages.prefix", "[X] ", "messages.nieznany", "?");
        assertEquals(Settings.MAX_COMMANDS, s.rewardCommands.size());
        assertEquals("give %player% 1", s.rewardCommands.get(0));
        assertTrue(s.warnings().get(0).startsWith("rewards.commands: więcej niż 50"));
        // Reward commands together with the enabled bridge bring a second warning about a double
        // reward.
        assertTrue(s.warnings().get(1).contains("PODWÓJNĄ nagrodę"));
        assertEquals("[X] ", s.messages.template("prefix"));
        // An unknown message key yields an empty template.
        assertEquals("", s.messages.template("nieznany"));
    }

    @Test
    void apiUrlMustBeHttpsOrLocalWithoutCredentialsOrQuery() {
        // A trailing slash is added, IPv6 loopback is allowed, and the scheme is matched in any
        // case.
        assertEquals("http://localhost:8099/api/", Settings.parseApiUrl("http://localhost:8099/api").toString());
        assertEquals("http://127.0.0.1/", Settings.parseApiUrl("http://127.0.0.1/").toString());
        assertEquals("http://[::1]:80/v1/", Settings.parseApiUrl("http://[::1]:80/v1").toString());
        assertEquals("https://lista.example/v1/", Settings.parseApiUrl("HTTPS://lista.example/v1").toString().toLowerCase());
        for (String bad : List.of("http://lista.example/v1", "ftp://lista.example", "https://a:b@lista.example",
                "https://lista.example/v1?x=1", "https:///v1", "https://lista example")) {
            assertThrows(IllegalArgumentException.class, () -> Settings.parseApiUrl(bad), bad);
        }
        assertEquals("api-url: http:// jest dozwolone tylko dla localhost — użyj https:// — połączenie z listą wyłączone.",
                settings("api-url", "http://lista.example").warnings().get(0));
        // An invalid api-url warns and leaves apiBase null, which turns the list connection off.
        assertNull(settings("api-url", "http://lista.example").apiBase);
    }

    @Test
    void safeLinkAcceptsOnlyCleanHttpsOrLocalLinks() {
        assertTrue(Settings.safeLink("https://votes.example/s/1?a=b"));
        assertTrue(Settings.safeLink("http://localhost/glos"));
        // Each one is refused: plain http to a non-local host, spaces, quotes, §, angle brackets,
        // user info, a very long path or a broken percent escape.
        for (String bad : Arrays.asList(null, "", "http://votes.example/", "https://votes.example/a b", "https://v.example/\"",
                "https://v.example/§a", "https://v.example/<x>", "mailto:a@b.example", "https://u@v.example/",
                "https://v.example/" + "a".repeat(300), "https://v.example/%zz")) {
            assertFalse(Settings.safeLink(bad), bad);
        }
    }

    @Test
    void voteLinkResolvesOverrideThenListLinkWithNick() {
        // An override with %player% beats the list link; a nick that fails the check is replaced
        // by nothing.
        assertEquals("https://v.example/?u=Steve", VoteLinks.resolve("https://v.example/?u=%player%", "https://l.example/", "Steve"));
        assertEquals("https://v.example/?u=", VoteLinks.resolve("https://v.example/?u=%player%", null, "b@d"));
        assertEquals("https://l.example/s?nick=Steve", VoteLinks.resolve("", "https://l.example/s", "Steve"));
        // When the list link already has a query, nick is joined with &; a null nick leaves the
        // link as it is.
        assertEquals("https://l.example/s?a=1&nick=.Steve", VoteLinks.resolve("", "https://l.example/s?a=1", ".Steve"));
        assertEquals("https://l.example/s", VoteLinks.resolve(null, "https://l.example/s", null));
        // A non-https list link, or none at all, gives no link.
        assertNull(VoteLinks.resolve("", "http://l.example/s", "Steve"));
        assertNull(VoteLinks.resolve("", null, "Steve"));
    }
}
