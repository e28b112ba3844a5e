/*
 * Handles the plugin's admin command, where the first argument picks a subcommand and no argument
 * means status. "glosuj" is open to everyone and goes to VoteCommand, while status, reload and
 * test need the telrobex.admin permission. Status builds a report from the plugin's settings, API
 * loop, vote store and reward service. Reload reports either success plus settings warnings or the
 * error, and test checks a nick and queues a test vote. Tab completion applies the same permission
 * split.
 */
package pl.telrobex.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Komenda administracyjna: status integracji, przeładowanie konfiguracji,
 * głos testowy oraz /glosuj.
 */
final class AdminCommand implements TabExecutor {

    /**
     * Checked for every subcommand except glosuj, both when running the command and when
     * tab-completing it.
     */
    static final String PERMISSION = "telrobex.admin";

    /**
     * Tab completion suggests these in this order, and glosuj is the only one offered without the
     * permission.
     */
    private static final List<String> SUBCOMMANDS = List.of("status", "reload", "test", "glosuj");

    private final TelroBexPlugin plugin;

    AdminCommand(TelroBexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Messages m = plugin.settings().messages;
        // Lowercasing with Locale.ROOT makes matching case-insensitive whatever the server locale,
        // so "Reload" works.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);

        // /glosuj nie wymaga uprawnień.
        if (sub.equals("glosuj")) {
            VoteCommand.send(plugin, sender);
            return true;
        }

        // Comes after the glosuj branch so that players without the permission can still reach it.
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage(m.withPrefix("no-permission"));
            return true;
        }
        switch (sub) {
            case "status" -> status(sender);
            case "reload" -> {
                String error = plugin.reload();
                // Settings are read again after reload because the messages may have changed, and
                // m would still hold the old texts.
                Messages fresh = plugin.settings().messages; // po reloadzie wiadomości są nowe
                if (error == null) {
                    sender.sendMessage(fresh.withPrefix("reloaded"));
                    // Ostrzeżenia po udanym reloadzie — dotyczą załadowanych wartości.
                    for (String w : plugin.settings().warnings()) {
                        sender.sendMessage(Text.color("&e(!) &7") + w);
                    }
                } else {
                    // The error is put through Text.oneLine with a limit of 200 before it fills
                    // %error%.
                    sender.sendMessage(fresh.withPrefix("reload-failed", "%error%", Text.oneLine(error, 200)));
                }
            }
            case "test" -> {
                // The usage message uses the label the sender actually typed, for example an
                // alias.
                if (args.length < 2) {
                    sender.sendMessage(m.withPrefix("usage", "%label%", label));
                    return true;
                }
                String nick = args[1];
                if (!Names.validNick(nick)) {
                    sender.sendMessage(m.withPrefix("invalid-nick", "%player%", nick));
                    return true;
                }
                VoteStore store = plugin.store();
                // With the vote store not loaded, nothing is queued and a fixed message is sent
                // instead of one from Messages.
                if (store.loadFailed()) {
                    // votes.json nie wczytał się — głos testowy nie jest kolejkowany.
                    sender.sendMessage(Text.color("&cvotes.json nie został wczytany — nagrody są wstrzymane "
                            + "(szczegóły w konsoli)."));
                    return true;
                }
                plugin.queueTestVote(nick);
                sender.sendMessage(m.withPrefix("test-queued", "%player%", nick));
            }
            // Unknown subcommands get the usage message. The method always returns true, so Bukkit
            // never prints the usage text from the command's own definition.
            default -> sender.sendMessage(m.withPrefix("usage", "%label%", label));
        }
        return true;
    }

    /**
     * Collects every line first and colours each one only when sending. The key line has four
     * exclusive cases in order: empty key, missing apiBase, no API loop, then the live key state.
     */
    private void status(CommandSender sender) {
        long now = System.currentTimeMillis();
        Settings s = plugin.settings();
        ApiLoop loop = plugin.apiLoop();
        VoteStore store = plugin.store();

        List<String> out = new ArrayList<>();
        // A NaN TPS is shown as a dash instead of "NaN".
        double tps = plugin.tps();
        out.add("&a&lTelroBex &7" + plugin.version() + " &8— &f" + Platform.label(plugin.platform())
                + " &7MC " + plugin.mcVersion() + " &8| &7TPS &f" + (Double.isNaN(tps) ? "—" : Text.decimal(tps)));

        if (s.apiKey.isEmpty()) {
            out.add("&7Klucz API: &cbrak &7— działa tylko /glosuj. Klucz: toplist.example/panel → serwer → Klucz pluginu.");
        } else if (s.apiBase == null) {
            out.add("&7Klucz API: &f" + Text.maskKey(s.apiKey) + " &8| &capi-url niepoprawny &7(szczegóły w logu)");
        } else if (loop == null) {
            out.add("&7Klucz API: &f" + Text.maskKey(s.apiKey) + " &8| &cpołączenie wyłączone");
        } else {
            // REJECTED adds a countdown to keyPausedUntil, and any state other than OK or REJECTED
            // shows as still checking.
            String state = switch (loop.keyState()) {
                case OK -> "&aprzyjęty";
                case REJECTED -> "&cODRZUCONY (401) &7— ponowna próba " + inText(loop.keyPausedUntil() - now);
                default -> "&esprawdzanie…";
            };
            out.add("&7Klucz API: &f" + Text.maskKey(s.apiKey) + " &8| " + state + " &8| &7API: &f" + loop.apiHost());
            out.add("&7Serwer na liście: &f" + (loop.serverSlug().isEmpty() ? "—" : loop.serverSlug()));
            out.add("&7Ostatni heartbeat: &f" + Text.ago(loop.lastHeartbeatOkAt(), now)
                    + " &8(co " + loop.heartbeatIntervalMs() / 1000 + " s)");
            if (s.votesEnabled) {
                out.add("&7Ostatnie pobranie głosów: &f" + Text.ago(loop.lastPollOkAt(), now)
                        + " &8(co " + loop.pollIntervalMs() / 1000 + " s)"
                        + " &8| &7odebrane od startu: &f" + loop.votesReceived());
            } else {
                out.add("&7Pobieranie głosów: &ewyłączone &7(votes.enabled: false)");
            }
            String code = loop.motdVerifyCode();
            // The verification line appears only while the loop reports a code.
            if (code != null) {
                out.add("&7Weryfikacja własności: &ekod " + code
                        + " dopisany do MOTD &7— lista potwierdzi go przy kolejnym heartbeacie (kilka minut)");
            }
            // A lastErrorAt of 0 means no error has been recorded, so the line is skipped.
            if (loop.lastErrorAt() > 0) {
                out.add("&7Ostatni błąd: &c" + loop.lastError()
                        + " &8(" + Text.ago(loop.lastErrorAt(), now) + ")");
            }
        }

        if (store.loadFailed()) {
            // Uszkodzony votes.json wstrzymuje pobieranie głosów i zapis kolejki.
            out.add("&c(!) votes.json nie został wczytany — pobieranie głosów i zapis "
                    + "kolejki wstrzymane. Instrukcja w konsoli przy starcie; po naprawie "
                    + "pliku uruchom serwer ponownie.");
        }
        int pending = store.pendingCount();
        out.add("&7Kolejka nagród: &f" + pending
                + (pending > 0 ? " &8(" + store.pendingPlayers() + " graczy czeka na wejście)" : "")
                + " &8| &7wydane od startu: &f" + plugin.rewards().deliveredCount());

        // VoteLinks.resolve picks the link from the configured override and the URL held by the
        // store. A null result shows the placeholder.
        String link = VoteLinks.resolve(s.voteUrlOverride, store.voteUrl(), null);
        out.add("&7Link do głosowania: &f" + (link == null ? "— (pojawi się po pierwszym heartbeacie)" : link));

        // Three outcomes: bridge disabled in settings, enabled with an active bridge, or enabled
        // with no active bridge.
        out.add("&7Most Votifier: " + (!s.bridgeEnabled ? "&8wyłączony"
                : plugin.rewards().bridgeActive() ? "&awłączony" : "&cbrak Votifiera"));

        for (String w : s.warnings()) {
            out.add("&e(!) &7" + w);
        }
        for (String line : out) {
            sender.sendMessage(Text.color(line));
        }
    }

    /** ms w czasie przyszłym ("za 3 min"). */
    private static String inText(long ms) {
        // A deadline already in the past clamps to 0 s. For 125000 ms, s is 125, which is 60 or
        // more, so the result is "za 2 min".
        long s = Math.max(0, ms / 1000);
        return s < 60 ? "za " + s + " s" : "za " + (s / 60) + " min";
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String p = args[0].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            for (String s : SUBCOMMANDS) {
                // A player without the permission typing "g" or nothing sees only glosuj.
                if (s.startsWith(p) && (s.equals("glosuj") || sender.hasPermission(PERMISSION))) {
                    out.add(s);
                }
            }
            return out;
        }
        // Nick suggestions are limited to senders who may run test, and they match online player
        // names case-insensitively.
        if (args.length == 2 && args[0].equalsIgnoreCase("test") && sender.hasPermission(PERMISSION)) {
            String p = args[1].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            for (Player pl : Bukkit.getOnlinePlayers()) {
                if (pl.getName().toLowerCase(Locale.ROOT).startsWith(p)) {
                    out.add(pl.getName());
                }
                // The check runs after adding, so the list stops at exactly 50 names.
                if (out.size() >= 50) {
                    break;
                }
            }
            return out;
        }
        return Collections.emptyList();
    }
}
