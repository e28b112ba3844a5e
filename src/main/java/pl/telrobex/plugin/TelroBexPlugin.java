package pl.telrobex.plugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin TelroBex — klient API listy serwerów.
 *
 * <ul>
 *   <li><b>Nagrody</b> za głosy z listy — komendy z config.yml, kolejka dla graczy offline.</li>
 *   <li><b>Bridge Votifiera</b> — opcjonalne zdarzenie głosu dla innych pluginów.</li>
 *   <li><b>/glosuj</b> — link do strony głosowania serwera.</li>
 *   <li><b>Heartbeat</b> — wersja pluginu/MC/platformy, gracze online, TPS.</li>
 *   <li><b>Kod weryfikacyjny w MOTD</b> — doklejany, gdy pętla API go poda.</li>
 * </ul>
 */
@SuppressWarnings("deprecation")
public final class TelroBexPlugin extends JavaPlugin implements Listener {

    // konfiguracja czytana także z wątków API; podmieniana przy reloadzie
    private volatile Settings settings;
    /**
     * Created in onEnable; onDisable checks it for null because it can run before onEnable got
     * this far.
     */
    private Sched sched;

    private VoteStore store;
    private TickMonitor ticks;
    private RewardService rewards;
    /**
     * Read by the async API task and the ping handler; stopApi sets it to null so the
     * still-scheduled task becomes a no-op.
     */
    private volatile ApiLoop apiLoop;
    private Sched.Handle apiTask;

    /** Co najwyżej jeden zaplanowany zapis naraz. */
    private final AtomicBoolean saveQueued = new AtomicBoolean();

    // próbkowane z wątku serwera, czytane przez heartbeat
    private volatile int onlineCount;
    /**
     * Zero until the first sampleCounts run; afterwards up to one second (20 ticks) stale when the
     * heartbeat reads it.
     */
    private volatile int maxPlayers;

    // identyfikacja do heartbeatów/User-Agenta; pola (nie lokale) — reload
    // potrzebuje User-Agenta do przebudowy ApiClienta bez restartu pluginu.
    private String platform = "spigot";
    private String mcVersion = "unknown";
    private String userAgent = "TelroBex-Plugin";
    private String pluginVersion = "1.0.0";

    @Override
    public void onEnable() {
        saveDefaultConfig();
        pluginVersion = getDescription().getVersion();
        platform = Platform.detect();
        mcVersion = Platform.mcVersion(
                Bukkit.getVersion(), Bukkit.getBukkitVersion());
        // Example: "TelroBex-Plugin/1.2.0 (Paper; 1.20.1; Java 17)"; kept in a field so
        // reload can rebuild the ApiClient.
        userAgent = "TelroBex-Plugin/" + pluginVersion + " (" + Platform.label(platform)
                + "; " + mcVersion + "; Java " + Platform.javaFeature() + ")";
        // Settings must exist before RewardService and startApi, which both read them.
        settings = Settings.from(new BukkitSource(getConfig()));
        logWarnings(settings);
        sched = Sched.create(this);

        store = new VoteStore(getDataFolder().toPath().resolve("votes.json"), getLogger());
        try {
            store.load();
        } catch (RuntimeException e) {
            // ostatnia siatka bezpieczeństwa
            getLogger().log(Level.SEVERE,
                    "Nie można wczytać votes.json — kolejka nagród startuje pusta", e);
        }
        // Covers a failure reported through loadFailed() rather than thrown, so it is checked
        // after the catch as well.
        if (store.loadFailed()) {
            getLogger().severe("Plik " + store.file() + " istnieje, ale nie daje się go "
                    + "wczytać ani przenieść. Żeby go nie nadpisać, plugin NIE pobiera "
                    + "głosów z listy (czekają tam bezpiecznie) i nie zapisuje kolejki "
                    + "nagród; heartbeat i /glosuj działają. Co zrobić: zatrzymaj serwer, "
                    + "sprawdź uprawnienia pliku i czy nie blokuje go kopia zapasowa albo "
                    + "antywirus, skopiuj go w bezpieczne miejsce i usuń albo napraw, "
                    + "potem uruchom serwer ponownie.");
        }

        ticks = new TickMonitor();
        // A supplier instead of the value, so RewardService sees the settings that reload swaps
        // in.
        rewards = new RewardService(
                sched, store, () -> settings, this::saveAsync, getLogger(), getClassLoader());
        rewards.configure(settings);

        // onJoin uses store and rewards, so both must be built before listeners are registered.
        getServer().getPluginManager().registerEvents(this, this);
        registerCommands();

        // pomiar TPS co tick
        sched.globalRepeating(ticks, 1L, 1L);
        // próbkowanie liczby graczy raz na sekundę (odczyt Bukkit API z głównego wątku)
        sched.globalRepeating(this::sampleCounts, 1L, 20L);
        // przegląd kolejki nagród co minutę
        sched.globalRepeating(rewards::processAll, 60L * 20L, 60L * 20L);
        // zaległe nagrody z poprzedniego uruchomienia — pierwszy przegląd po 5 s
        if (store.pendingCount() > 0) {
            // 5 * 20 = 100 ticks; skipped when nothing is queued from the previous run.
            sched.globalLater(rewards::processAll, 5L * 20L);
        }

        // First start has no previous loop to inherit state from.
        startApi(null);
        getLogger().info("TelroBex " + pluginVersion + " włączony ("
                + Platform.label(platform) + ", MC " + mcVersion + ", Java "
                + Platform.javaFeature() + "). Kolejka nagród: " + store.pendingCount() + ".");
    }

    /** Zatrzymuje pętlę API, anuluje zadania i zapisuje kolejkę synchronicznie. */
    @Override
    public void onDisable() {
        // The loop is stopped first, so it no longer touches the store when the final synchronous
        // save runs.
        stopApi();
        if (sched != null) {
            try {
                sched.cancelAll();
            } catch (RuntimeException ignored) {
                // przy wyłączaniu błąd anulowania nie ma znaczenia
            }
        }
        if (store != null) {
            store.saveQuietly();
        }
    }

    // --- życie API (tworzenie/niszczenie bez restartu) -------------------

    /**
     * Uruchamia klienta HTTP i pętlę API. Bez klucza API działa tylko /glosuj.
     * Nowa pętla przejmuje stan poprzedniej (po reloadzie).
     */
    private void startApi(ApiLoop previous) {
        Settings s = settings;
        // With no key no client or loop is made; apiLoop stays null, so MOTD codes and heartbeats
        // stay off.
        if (s.apiKey.isEmpty()) {
            getLogger().info("Brak api-key w config.yml — działa tylko /glosuj "
                    + "(bez nagród i statystyk). Klucz znajdziesz na "
                    + "votes-site.example/panel → Twój serwer → Klucz pluginu.");
            return;
        }
        // A null apiBase also leaves the API off, with no log line here.
        if (s.apiBase == null) {
            return;
        }
        final ApiClient client = new ApiClient(s.apiBase, s.apiKey, userAgent);
        final ApiLoop loop = new ApiLoop(
                client, store, s, new LoopHost(), getLogger(), System::currentTimeMillis, true);
        // State is inherited before the loop is published in apiLoop, so the task never ticks a
        // loop without it.
        loop.inheritFrom(previous);
        apiLoop = loop;
        apiTask = sched.asyncRepeating(() -> {
            ApiLoop l = apiLoop; // po stopApi() pole jest null — zadanie nic nie robi
            if (l != null) {
                l.tick();
            }
        }, 1000L, 1000L);
        getLogger().info("Łączenie z listą (" + s.apiBase.getHost()
                + ", klucz " + Text.maskKey(s.apiKey) + ")"
                + (s.votesEnabled ? "." : " — pobieranie głosów wyłączone (votes.enabled: false)."));
    }

    /** Zatrzymuje pętlę API; zwraca ją do odziedziczenia stanu przez nowy start. */
    private ApiLoop stopApi() {
        // The field is cleared before cancelling, so a second stopApi call finds nothing to
        // cancel.
        Sched.Handle t = apiTask;
        apiTask = null;
        if (t != null) {
            try {
                t.cancel();
            } catch (RuntimeException ignored) {
                // błąd anulowania pomijamy
            }
        }
        ApiLoop l = apiLoop;
        apiLoop = null;
        if (l != null) {
            l.close();
        }
        // The closed loop is returned so startApi can pass it to inheritFrom; null when the API
        // was off.
        return l;
    }

    /** Most między pluginem a pętlą API. */
    private final class LoopHost implements ApiLoop.Host {

        @Override
        public ApiClient.Heartbeat heartbeatData() {
            // Called from the API thread; ticks and the sampled counts are read without touching
            // Bukkit.
            double tps = ticks.tps();
            return new ApiClient.Heartbeat(
                    pluginVersion, platform, mcVersion,
                    onlineCount, maxPlayers,
                    // NaN = brak pomiaru -> null
                    Double.isNaN(tps) ? null : Double.valueOf(tps),
                    settings.votesEnabled);
        }

        @Override
        public void rewardsReady() {
            // Arrives from the API thread; processAll uses the Bukkit API, so it is moved to the
            // global scheduler.
            sched.global(rewards::processAll);
        }

        @Override
        public void saveSoon() {
            saveAsync();
        }
    }

    /** Próbkuje liczbę graczy z wątku serwera. */
    private void sampleCounts() {
        onlineCount = Bukkit.getOnlinePlayers().size();
        maxPlayers = Bukkit.getMaxPlayers();
    }

    /**
     * Zapisuje votes.json asynchronicznie; kolejne wywołania przed wykonaniem
     * zapisu nie planują kolejnego.
     */
    void saveAsync() {
        // Three calls before the task runs give a single save.
        if (!saveQueued.compareAndSet(false, true)) {
            return;
        }
        try {
            sched.async(() -> {
                // The flag is cleared before saving, so a change made during the save queues
                // another save instead of being lost.
                saveQueued.set(false);
                store.saveQuietly();
            });
        } catch (RuntimeException e) {
            saveQueued.set(false); // scheduler odrzucił zadanie
        }
    }

    // --- zdarzenia -------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        final String name = event.getPlayer().getName();
        // Players with nothing pending get no scheduled task.
        if (!store.hasPendingFor(name)) {
            return;
        }
        // opóźnienie z konfiguracji
        sched.globalLater(
                () -> rewards.processFor(name),
                settings.joinDelayTicks);
    }

    /** Dokleja do MOTD kod weryfikacyjny z pętli API, jeśli jest. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerListPing(ServerListPingEvent event) {
        // A single read of the volatile field, since reload can null it at the same time.
        ApiLoop loop = apiLoop;
        String code = loop == null ? null : loop.motdVerifyCode();
        if (code == null) {
            return;
        }
        try {
            event.setMotd(MotdCode.append(event.getMotd(), code));
        } catch (RuntimeException ignored) {
            // lepszy zwykły MOTD niż brak odpowiedzi na ping
        }
    }

    // --- komendy ---------------------------------------------------------

    private void registerCommands() {
        PluginCommand vote = getCommand("glosuj");
        if (vote != null) {
            vote.setExecutor(new VoteCommand(this));
        }
        PluginCommand admin = getCommand("telrobex");
        if (admin != null) {
            AdminCommand cmd = new AdminCommand(this);
            admin.setExecutor(cmd);
            admin.setTabCompleter(cmd);
        }
    }

    // --- API dla komend --------------------------------------------------

    /** /telrobex test — dodaje testowy głos do kolejki nagród. */
    void queueTestVote(String nick) {
        long now = System.currentTimeMillis();
        // The id is "test-" plus current millis, which fits VOTE_ID (up to 64 characters).
        String id = "test-" + now;
        store.add(new VoteStore.PendingVote(id, nick, now, now, settings.bridgeServiceName));
        // zapis, a po nim próba wydania od razu, jeśli gracz jest online
        sched.async(() -> {
            if (store.saveQuietly()) { // wydajemy tylko po udanym zapisie
                sched.global(() -> rewards.processFor(nick));
            }
        });
        getLogger().info("Dodano testowy głos " + id + " dla " + nick + ".");
    }

    /**
     * /telrobex reload — najpierw sprawdza składnię YAML (przy błędzie
     * zostaje poprzednia konfiguracja), potem przeładowuje ustawienia i
     * restartuje pętlę API z przejęciem jej stanu.
     *
     * @return {@code null} gdy sukces, w przeciwnym razie opis błędu dla wywołującego
     */
    String reload() {
        File file = new File(getDataFolder(), "config.yml");
        if (file.isFile()) {
            try {
                // A separate parse, so a broken file is rejected before reloadConfig replaces the
                // live configuration.
                new YamlConfiguration().load(file); // krok walidacji — wynik odrzucamy
            } catch (IOException | InvalidConfigurationException e) {
                getLogger().warning("config.yml ma błąd składni — zostaje poprzednia konfiguracja: "
                        + Text.oneLine(e.getMessage(), 300));
                return "błąd składni YAML w config.yml (szczegóły w konsoli)";
            }
        } else {
            saveDefaultConfig();
        }
        reloadConfig();
        // Built before stopApi, so the API is down only between stopApi and startApi.
        Settings fresh = Settings.from(new BukkitSource(getConfig()));
        // The old loop is stopped before settings are swapped, so it never runs with the new ones.
        ApiLoop previous = stopApi();
        settings = fresh;
        logWarnings(fresh);
        rewards.configure(fresh);
        startApi(previous);
        getLogger().info("Przeładowano konfigurację.");
        return null;
    }

    /** Loguje ostrzeżenia konfiguracji (przy enable i reloadzie). */
    private void logWarnings(Settings s) {
        for (String w : s.warnings()) {
            getLogger().warning("config.yml: " + w);
        }
    }

    // --- gettery dla komend ----------------------------------------------

    Settings settings() {
        return settings;
    }

    VoteStore store() {
        return store;
    }

    ApiLoop apiLoop() {
        return apiLoop;
    }

    RewardService rewards() {
        return rewards;
    }

    /** Wersja pluginu z opisu pluginu. */
    String version() {
        return pluginVersion;
    }

    String platform() {
        return platform;
    }

    String mcVersion() {
        return mcVersion;
    }

    /** TPS z TickMonitora; NaN, gdy monitor jeszcze nie istnieje lub nie ma pomiaru. */
    double tps() {
        // May be called before onEnable has created the monitor.
        return ticks == null ? Double.NaN : ticks.tps();
    }

    /** Adapter config.yml Bukkita do Settings. */
    private static final class BukkitSource implements Settings.Source {

        private final FileConfiguration c;

        BukkitSource(FileConfiguration c) {
            this.c = c;
        }

        /**
         * Ścieżka prowadzi do mapy/listy? Bukkit zwróciłby wtedy toString(),
         * więc traktujemy to jak brak wartości -> default.
         */
        @Override
        public String getString(String path, String def) {
            Object v = c.get(path);
            // Scalars become text: 5 gives "5", true gives "true".
            if (v != null && !(v instanceof ConfigurationSection) && !(v instanceof List)) {
                return v.toString();
            }
            return def;
        }

        @Override
        public int getInt(String path, int def) {
            // def applies only when the path is absent; a present non-numeric value is left to
            // Bukkit's getInt.
            return c.contains(path) ? c.getInt(path) : def;
        }

        @Override
        public boolean getBoolean(String path, boolean def) {
            return c.contains(path) ? c.getBoolean(path) : def;
        }

        @Override
        public List<String> getStringList(String path) {
            // Never null: a missing or non-list path gives an empty, modifiable list.
            return c.isList(path) ? c.getStringList(path) : new ArrayList<>();
        }

        @Override
        public boolean contains(String path) {
            return c.contains(path);
        }
    }
}
