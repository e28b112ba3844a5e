/*
 * Drives the whole plug-in through Harness: each test writes config.yml into a fresh temporary
 * directory, starts the server, issues console lines and waits for printed output. Because waitFor
 * resumes searching after the last text it matched, successive waits must appear in that order in
 * the log. Tests that need the list API start it first with withList and point the config at it
 * through api(). Stopping and starting the same Harness reuses the data directory, which is how
 * persistence across restarts is checked.
 */
package pl.telrobex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job in JOBS.md, on the stand-in server (and the stand-in list API). */
class JobsTest {

    /**
     * The say command echoes every placeholder so the reward test can check their expansion; a
     * join delay of 0 lets offline votes be rewarded as soon as the player joins.
     */
    static final String REWARDS = "rewards:\n  commands: [\"give %player% diamond 1\", \"say %player% %service% %vote_id% %timestamp%\"]\n"
            + "  player-message: \"&aDzieki, %player%!\"\n  broadcast: \"&e%player% zaglosowal\"\n"
            + "  offline-queue:\n    join-delay-seconds: 0\n";

    /**
     * A new directory per test, so each starts with no config.yml and no votes.json.
     */
    @TempDir
    Path dir;

    @Test
    void startWritesConfigWorksWithoutKeyAndSavesOnStop() throws Exception {
        try (Harness h = new Harness(dir).start()) {
            // With no config present, start writes a default one whose api-key is empty.
            assertTrue(Files.readString(h.data.resolve("config.yml")).contains("api-key: \"\""));
            h.waitFor("[INFO] [TelroBex] Brak api-key w config.yml");
            h.waitFor("[INFO] [TelroBex] TelroBex 1.0.0 włączony (Spigot, MC 1.20.4, Java 17)");
            // Without a key no API loop is created at all, yet local commands still work.
            assertNull(h.plugin.apiLoop());
            assertTrue(h.run("glosuj").contains("Link do głosowania pojawi się za chwilę"));
            // Bob never joined, so his test vote stays queued, and stop must write it to
            // votes.json.
            h.run("telrobex test Bob");
            h.stop();
            assertTrue(Files.readString(h.data.resolve("votes.json")).contains("\"nick\":\"Bob\""));
        }
    }

    @Test
    void badConfigValuesWarnAndFallBack() throws Exception {
        // Every value here is invalid: a malformed key, plain http to a non-local host, a
        // heartbeat under the minimum and a non-https vote-url.
        try (Harness h = new Harness(dir).config("api-key: zly-klucz\napi-url: http://lista.example/api\n"
                + "heartbeat-seconds: 5\nvote-url: http://votes.example/%player%\n").start()) {
            h.waitFor("[WARNING] [TelroBex] config.yml: api-key nie wygląda jak klucz");
            h.waitFor("config.yml: api-url: http:// jest dozwolone tylko dla localhost");
            h.waitFor("config.yml: heartbeat-seconds: minimum to 30 (ustawiono 5).");
            h.waitFor("config.yml: vote-url musi zaczynać się od https://");
            // The too-small heartbeat is raised to the minimum of 30, and the rejected vote-url
            // override falls back to empty.
            assertEquals(30, h.plugin.settings().heartbeatSec);
            assertEquals("", h.plugin.settings().voteUrlOverride);
            String status = h.run("telrobex status");
            assertTrue(status.contains("api-url niepoprawny"));
            assertTrue(status.contains("(!) heartbeat-seconds: minimum to 30"));
        }
    }

    @Test
    void voteLinkIsClickableForPlayersAndPlainForConsole() throws Exception {
        try (Harness h = new Harness(dir).config("vote-url: \"https://votes.example/glos?u=%player%\"\n").start()) {
            h.run("join Steve");
            // For a player the link carries a click action, which the server prints as <click:
            // url>; the console gets the bare text.
            assertTrue(h.run("as Steve glosuj").contains("[Steve] Zagłosuj na serwer i odbierz nagrodę: "
                    + "https://votes.example/glos?u=Steve <click: https://votes.example/glos?u=Steve>"));
            assertTrue(h.run("as Steve telrobex glosuj").contains("<click: https://votes.example/glos?u=Steve>"));
            String console = h.run("glosuj");
            // Only the link's prefix is checked for the console, since there is no player to fill
            // %player%.
            assertTrue(console.contains("[CONSOLE] Zagłosuj na serwer i odbierz nagrodę: https://votes.example/glos?u="));
            assertFalse(console.contains("<click"));
        }
    }

    @Test
    void statusNeedsAdminPermission() throws Exception {
        try (Harness h = new Harness(dir).start()) {
            h.run("join Steve");
            // A non-op player is refused; after op, a bare telrobex with no argument shows the
            // status.
            assertTrue(h.run("as Steve telrobex status").contains("Nie masz uprawnień do tej komendy."));
            h.run("op Steve");
            String status = h.run("as Steve telrobex");
            assertTrue(status.contains("[Steve] TelroBex 1.0.0 — Spigot MC 1.20.4 | TPS"));
            assertTrue(status.contains("Klucz API: brak"));
            assertTrue(status.contains("Kolejka nagród: 0 | wydane od startu: 0"));
            // Without a heartbeat the list has not yet supplied a voting link.
            assertTrue(status.contains("Link do głosowania: — (pojawi się po pierwszym heartbeacie)"));
            assertTrue(status.contains("Most Votifier: wyłączony"));
        }
    }

    @Test
    void reloadRestartsTheLoopWithItsStateAndKeepsOldSettingsOnBrokenYaml() throws Exception {
        try (Harness h = new Harness(dir).withList()) {
            h.config(h.api()).start();
            // Waiting for the first successful connection ensures the key state and slug are known
            // before reload.
            h.waitFor("Połączono z toplist-portal.example");
            ApiLoop before = h.plugin.apiLoop();
            h.config(h.api() + "poll-seconds: 20\n");
            assertTrue(h.run("telrobex reload").contains("Przeładowano konfigurację TelroBex."));
            // Reload builds a new loop object, but the key state and slug carry over into it.
            assertNotSame(before, h.plugin.apiLoop());
            assertEquals(20, h.plugin.settings().pollSec);
            assertEquals(ApiLoop.KeyState.OK, h.plugin.apiLoop().keyState());
            assertEquals("moj-serwer", h.plugin.apiLoop().serverSlug());
            Settings kept = h.plugin.settings();
            // Unparsable YAML makes reload report a syntax error and keep the very same Settings
            // instance.
            h.config("api-key: [zepsuty\n");
            assertTrue(h.run("telrobex reload").contains("Nie udało się przeładować konfiguracji: błąd składni YAML"));
            assertSame(kept, h.plugin.settings());
        }
    }

    @Test
    void testVoteIsRewardedOnlineAtOnceAndOfflineOnJoin() throws Exception {
        try (Harness h = new Harness(dir).config(REWARDS).start()) {
            // No nick prints the usage text, and a nick with invalid characters is refused.
            assertTrue(h.run("telrobex test").contains("Użycie: /telrobex status"));
            assertTrue(h.run("telrobex test b@d").contains("Niepoprawny nick: b@d"));
            h.run("join Alex");
            h.run("telrobex test Alex");
            h.waitFor("[give] Gave 1 [diamond] to Alex");
            h.run("telrobex test Steve");
            // The half-second pause gives a wrong reward to offline Steve time to show; none may
            // appear until he joins.
            Thread.sleep(500);
            assertFalse(h.text().contains("to Steve"));
            h.run("join Steve");
            h.waitFor("[give] Gave 1 [diamond] to Steve");
        }
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() throws Exception {
        try (Harness h = new Harness(dir).start()) {
            h.run("join Steve");
            h.run("join Alex");
            // The console is offered every subcommand and a non-op player only glosuj; a nick
            // argument completes from online players by prefix.
            assertTrue(h.run("tab telrobex ").contains("[CONSOLE] tab: status, reload, test, glosuj"));
            assertTrue(h.run("as Steve tab telrobex ").contains("[Steve] tab: glosuj"));
            assertTrue(h.run("tab telrobex test S").contains("[CONSOLE] tab: Steve"));
        }
    }

    @Test
    void heartbeatReportsStatsAndTakesSlugLinkAndIntervals() throws Exception {
        try (Harness h = new Harness(dir).withList()) {
            h.config(h.api() + "heartbeat-seconds: 30\n").start();
            h.run("join Steve");
            // The list API echoes the heartbeat body; the TPS value varies, so the rest is matched
            // by a second wait.
            h.waitFor("[lista] heartbeat: {\"pluginVersion\":\"1.0.0\",\"platform\":\"spigot\",\"mcVersion\":\"1.20.4\","
                    + "\"online\":1,\"max\":20,\"tps\":");
            h.waitFor("\"votesEnabled\":true}");
            // The announced 60 s heartbeat differs from the configured 30 s, so the intervals come
            // from the list's reply.
            h.waitFor("Połączono z toplist-portal.example — serwer „moj-serwer”. Heartbeat co 60 s, głosy co 30 s.");
            String status = h.run("telrobex status");
            assertTrue(status.contains("| przyjęty | API: localhost"));
            assertTrue(status.contains("Serwer na liście: moj-serwer"));
            assertTrue(status.contains("Link do głosowania: " + Harness.LINK));
            // The player's link is the list's link with ?nick= and the player's name appended.
            assertTrue(h.run("as Steve glosuj").contains("<click: " + Harness.LINK + "?nick=Steve>"));
            h.stop();
            // Stop clears the loop, and the list's link has been written to votes.json.
            assertNull(h.plugin.apiLoop());
            assertTrue(Files.readString(h.data.resolve("votes.json")).contains(Harness.LINK));
        }
    }

    @Test
    void polledVotesAreStoredThenAcknowledged() throws Exception {
        try (Harness h = new Harness(dir).withList()) {
            // The vote waits at the list before the plug-in starts, so the first poll picks it up.
            String id = h.list.vote("Steve", "lista-test");
            h.config(h.api()).start();
            h.waitFor("[lista] acked 1 vote(s)");
            // Polled with until, because the counter may change after the list prints its ack
            // line.
            Harness.until(() -> h.plugin.apiLoop().votesReceived() == 1, () -> "vote not counted");
            assertTrue(Files.readString(h.data.resolve("votes.json")).contains("\"id\":\"" + id + "\""));
            assertTrue(h.run("telrobex status").contains("odebrane od startu: 1"));
            // No player is online, so the acknowledged vote stays pending.
            assertEquals(1, h.plugin.store().pendingCount());
        }
    }

    @Test
    void rewardRunsCommandsWithPlaceholdersAndSendsMessages() throws Exception {
        try (Harness h = new Harness(dir).config(REWARDS).start()) {
            h.run("join Steve");
            h.run("telrobex test Steve");
            h.waitFor("[give] Gave 1 [diamond] to Steve");
            // Group 2 takes all digits of the test vote's id except the last three: for
            // test-12345678 it is 12345, the value %timestamp% must show.
            Matcher m = Pattern.compile("głos (test-(\\d+)\\d{3}) dla Steve").matcher(h.text());
            assertTrue(m.find());
            // The say output reaches Steve as a broadcast from the console, with the test vote's
            // service in place of %service%.
            h.waitFor("[Steve] [CONSOLE] Steve server-votes.example " + m.group(1) + " " + m.group(2));
            h.waitFor("[Steve] Dzieki, Steve!");
            h.waitFor("[CONSOLE] Steve zaglosowal");
            h.waitFor("Nagroda za głos " + m.group(1) + " wydana: Steve");
        }
    }

    @Test
    void votifierBridgeFiresEventOrReportsMissingVotifier() throws Exception {
        // start(true) makes the vote event available on the class path; the later start(false)
        // leaves it out.
        try (Harness h = new Harness(dir).config("votifier-bridge:\n  enabled: true\n  service-name: lista.example\n").start(true)) {
            h.run("join Steve");
            h.run("telrobex test Steve");
            h.waitFor("[Votifier] VotifierEvent: Steve from lista.example at ");
            assertTrue(h.run("telrobex status").contains("Most Votifier: włączony"));
            h.stop();
            h.start(false);
            h.waitFor("ale na serwerze nie ma Votifiera");
            assertTrue(h.run("telrobex status").contains("Most Votifier: brak Votifiera"));
        }
    }

    @Test
    void motdShowsVerifyCodeUntilVerified() throws Exception {
        try (Harness h = new Harness(dir).withList()) {
            h.config(h.api()).start();
            // Until the list confirms ownership, the plug-in appends a verification code to the
            // MOTD.
            h.waitFor("plugin dopisuje kod lob-");
            String code = h.plugin.apiLoop().motdVerifyCode();
            assertTrue(h.run("ping").contains("MOTD: A Minecraft Server " + code));
            h.list.verify();
            h.stop();
            h.start();
            h.waitFor("Lista potwierdziła, że serwer należy do Ciebie");
            // The trailing newline proves nothing follows the MOTD once the list has verified the
            // server.
            assertTrue(h.run("ping").contains("MOTD: A Minecraft Server\n"));
        }
    }

    @Test
    void queueSurvivesRestartAndGarbledFileIsMovedAside() throws Exception {
        try (Harness h = new Harness(dir).config(REWARDS).start()) {
            // Bob's offline vote must survive a restart and be reported as a queue of 1 at
            // startup.
            h.run("telrobex test Bob");
            h.stop();
            h.start();
            h.waitFor("Kolejka nagród: 1.");
            h.run("join Bob");
            h.waitFor("[give] Gave 1 [diamond] to Bob");
            h.stop();
            // A truncated file makes the next start move it aside as votes.json.broken-… and begin
            // with an empty queue.
            Files.writeString(h.data.resolve("votes.json"), "{\"pending\": [");
            h.start();
            h.waitFor("[WARNING] [TelroBex] Nie można odczytać votes.json");
            assertEquals(1, Files.list(h.data).filter(p -> p.getFileName().toString().startsWith("votes.json.broken-")).count());
            assertEquals(0, h.plugin.store().pendingCount());
        }
    }
}
