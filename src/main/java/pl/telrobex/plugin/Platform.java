package pl.telrobex.plugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detekcja platformy serwera (po obecności klas) i wydobywanie wersji
 * Minecrafta do telemetrii.
 */
final class Platform {

    private Platform() {
    }

    /** Czy klasa istnieje (bez inicjalizacji). */
    static boolean classExists(String name) {
        try {
            // initialize=false, so probing does not run static initializers of platform classes.
            Class.forName(name, false, Platform.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    static boolean isFolia() {
        return classExists("io.papermc.paper.threadedregions.RegionizedServer");
    }

    /** Czy dostępne są schedulery Papera/Folii (AsyncScheduler). */
    static boolean hasRegionSchedulers() {
        return classExists("io.papermc.paper.threadedregions.scheduler.AsyncScheduler");
    }

    static boolean isPaper() {
        return classExists("io.papermc.paper.event.player.AsyncChatEvent")
                || classExists("com.destroystokyo.paper.PaperConfig");
    }

    /** Folia sprawdzana pierwsza, bo ma też klasy Papera. */
    static String detect() {
        if (isFolia()) {
            return "folia";
        }
        if (isPaper()) {
            return "paper";
        }
        return "spigot";
    }

    /** Etykieta do logów i User-Agenta. */
    static String label(String platform) {
        switch (platform) {
            case "folia":
                return "Folia";
            case "paper":
                return "Paper";
            default:
                return "Spigot";
        }
    }

    /**
     * Wersja Minecrafta z {@code Bukkit.getVersion()}: "... (MC: 1.20.1)".
     * Inaczej początek {@code Bukkit.getBukkitVersion()}: "1.17.1-R0.1-SNAPSHOT" → "1.17.1".
     * Bez numeru wersji — "unknown".
     */
    static String mcVersion(String version, String bukkitVersion) {
        if (version != null) {
            Matcher m = MC_IN_VERSION.matcher(version);
            if (m.find()) {
                // Trimmed because the pattern accepts spaces; the capture is limited to 32
                // characters.
                return m.group(1).trim();
            }
        }
        if (bukkitVersion != null) {
            Matcher m = LEADING_VERSION.matcher(bukkitVersion.trim());
            if (m.find()) {
                // "1.17.1-R0.1" gives "1.17.1", "1.20" gives "1.20"; a bare "1" does not match and
                // ends as "unknown".
                return m.group(1);
            }
        }
        return "unknown";
    }

    /**
     * Static finals are initialized at class load, before any static method runs, so declaring
     * them after the method is fine.
     */
    private static final Pattern MC_IN_VERSION =
            Pattern.compile("\\(MC: ([0-9][0-9A-Za-z.\\-_ ]{0,31})\\)");

    private static final Pattern LEADING_VERSION =
            Pattern.compile("^([0-9]+(?:\\.[0-9]+){1,2})");

    /** Wersja Javy jako liczba ({@code Runtime.version().feature()}); 0 przy błędzie. */
    static int javaFeature() {
        try {
            // Example: a Java 17 runtime returns 17.
            return Runtime.version().feature(); // JDK 9+
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
