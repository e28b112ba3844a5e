package pl.telrobex.plugin;

import java.lang.reflect.Constructor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;

/**
 * Most do Votifiera: przy każdej nagrodzie wywołuje VotifierEvent dla innych
 * pluginów. Votifier jest opcjonalny, więc jego klasy są szukane refleksją.
 */
final class VotifierBridge {

    private final Constructor<?> vote;
    private final Constructor<?> event;
    private final Logger log;

    private VotifierBridge(Constructor<?> vote, Constructor<?> event, Logger log) {
        this.vote = vote;
        this.event = event;
        this.log = log;
    }

    /** null (z ostrzeżeniem), gdy na serwerze nie ma Votifiera. */
    static VotifierBridge tryCreate(ClassLoader loader, Logger log) {
        try {
            Class<?> voteClass = Class.forName("com.vexsoftware.votifier.model.Vote", true, loader);
            Class<?> eventClass = Class.forName("com.vexsoftware.votifier.model.VotifierEvent", true, loader);
            return new VotifierBridge(
                    voteClass.getConstructor(String.class, String.class, String.class, String.class),
                    eventClass.getConstructor(voteClass), log);
        } catch (ReflectiveOperationException | LinkageError e) {
            log.warning("votifier-bridge.enabled: true, ale na serwerze nie ma Votifiera (NuVotifiera)"
                    + " — zdarzenie głosu nie będzie wywoływane.");
            return null;
        }
    }

    /** Wywołuje VotifierEvent w bieżącym wątku; błąd tylko loguje. */
    void fire(String serviceName, String nick, long votedAtMs) {
        try {
            Object v = vote.newInstance(serviceName, nick, "", Long.toString(votedAtMs / 1000));
            Bukkit.getPluginManager().callEvent((Event) event.newInstance(v));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            log.log(Level.WARNING, "Nie udało się wywołać VotifierEvent dla " + nick, e);
        }
    }
}
