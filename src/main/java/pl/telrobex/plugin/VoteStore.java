package pl.telrobex.plugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Kolejka nagród w votes.json: głosy czekające na wydanie, id głosów już
 * obsłużonych i link do głosowania. Głos trafia do wydania (snapshot,
 * pendingFor, hasPendingFor) dopiero po udanym zapisie na dysk.
 * Wołany jednocześnie z wątku serwera i z wątków API.
 */
final class VoteStore {

    /** Najwięcej głosów czekających w kolejce. */
    static final int MAX_PENDING = 5000;

    record PendingVote(String id, String nick, long votedAtMs, long receivedAtMs, String service) {
    }

    private final Path file;
    private final Logger log;
    /** Zapisy po kolei — wszystkie używają tego samego pliku tymczasowego. */
    private final Object saveLock = new Object();

    /** Czekające głosy po id, w kolejności dodania, z numerem dodania. */
    private final Map<String, Long> pendingSeq = new LinkedHashMap<>();
    private final Map<String, PendingVote> pending = new LinkedHashMap<>();
    private final Set<String> seen = new LinkedHashSet<>();
    private String voteUrl;
    private volatile boolean loadFailed;

    /** Licznik zmian i dodanych głosów; "saved" — stan objęty ostatnim udanym zapisem. */
    private long changes;
    private long savedChanges;
    private long adds;
    private long savedAdds;

    VoteStore(Path file, Logger log) {
        this.file = file;
        this.log = log;
    }

    Path file() {
        return file;
    }

    /** Czy istniejący votes.json nie dał się ani wczytać, ani przenieść — wtedy nic nie zapisujemy. */
    boolean loadFailed() {
        return loadFailed;
    }

    /** Wczytuje plik; brak pliku to pusta kolejka, zepsuty plik jest przenoszony obok. */
    synchronized void load() {
        if (!Files.exists(file)) {
            return;
        }
        try {
            Map<String, Object> o = Json.parseObject(Files.readString(file, StandardCharsets.UTF_8));
            for (Object e : Json.arr(o, "pending")) {
                Map<String, Object> v = Json.obj(e);
                String id = v == null ? null : Json.str(v, "id");
                if (id == null || Json.str(v, "nick") == null) {
                    continue;
                }
                Long voted = Json.integer(v, "votedAt");
                Long received = Json.integer(v, "receivedAt");
                pending.put(id, new PendingVote(id, Json.str(v, "nick"), voted == null ? 0 : voted,
                        received == null ? 0 : received, Json.str(v, "service")));
                pendingSeq.put(id, 0L);
            }
            for (Object id : Json.arr(o, "seen")) {
                if (id instanceof String s) {
                    seen.add(s);
                }
            }
            voteUrl = Json.str(o, "voteUrl");
        } catch (IOException | RuntimeException e) {
            pending.clear();
            pendingSeq.clear();
            seen.clear();
            voteUrl = null;
            Path aside = file.resolveSibling(file.getFileName() + ".broken-" + System.currentTimeMillis());
            try {
                Files.move(file, aside);
                log.warning("Nie można odczytać " + file.getFileName() + " (" + Text.oneLine(e.getMessage(), 160)
                        + ") — przeniesiono go do " + aside.getFileName() + ", kolejka nagród startuje pusta.");
            } catch (IOException | RuntimeException moveFailed) {
                loadFailed = true;
                log.log(Level.WARNING, "Nie można odczytać ani przenieść " + file, moveFailed);
            }
        }
    }

    /** Dodaje głos; false, gdy id jest znane albo kolejka ma już 5000 głosów. */
    synchronized boolean add(PendingVote vote) {
        if (known(vote.id()) || pending.size() >= MAX_PENDING) {
            return false;
        }
        pending.put(vote.id(), vote);
        pendingSeq.put(vote.id(), ++adds);
        changes++;
        return true;
    }

    /** Czeka w kolejce albo już obsłużony. */
    synchronized boolean known(String id) {
        return pending.containsKey(id) || seen.contains(id);
    }

    synchronized void markSeen(String id) {
        if (seen.add(id)) {
            changes++;
        }
    }

    /** Zdejmuje czekający głos i zapamiętuje jego id; false, gdy go nie było. */
    synchronized boolean complete(String id) {
        if (pending.remove(id) == null) {
            return false;
        }
        pendingSeq.remove(id);
        seen.add(id);
        changes++;
        return true;
    }

    /** Czekające głosy, które są już zapisane na dysku. */
    synchronized List<PendingVote> pendingSnapshot() {
        List<PendingVote> out = new ArrayList<>();
        for (PendingVote v : pending.values()) {
            if (pendingSeq.get(v.id()) <= savedAdds) {
                out.add(v);
            }
        }
        return out;
    }

    synchronized List<PendingVote> pendingFor(String nick) {
        List<PendingVote> out = new ArrayList<>();
        for (PendingVote v : pendingSnapshot()) {
            if (Names.key(v.nick()).equals(Names.key(nick))) {
                out.add(v);
            }
        }
        return out;
    }

    synchronized boolean hasPendingFor(String nick) {
        return !pendingFor(nick).isEmpty();
    }

    synchronized int pendingCount() {
        return pending.size();
    }

    /** Liczba różnych graczy, na których czekają głosy. */
    synchronized int pendingPlayers() {
        Set<String> nicks = new LinkedHashSet<>();
        for (PendingVote v : pending.values()) {
            nicks.add(Names.key(v.nick()));
        }
        return nicks.size();
    }

    /** Dodano głosy, których jeszcze nie ma na dysku. */
    synchronized boolean hasUnsaved() {
        return adds != savedAdds;
    }

    /** Jakakolwiek zmiana, której nie ma na dysku. */
    synchronized boolean dirty() {
        return changes != savedChanges;
    }

    synchronized String voteUrl() {
        return voteUrl;
    }

    /** true, gdy link się zmienił. */
    synchronized boolean setVoteUrl(String url) {
        if (url.equals(voteUrl)) {
            return false;
        }
        voteUrl = url;
        changes++;
        return true;
    }

    /**
     * Zapisuje całą kolejkę przez plik tymczasowy i przeniesienie. Zmiana
     * zrobiona w trakcie zapisu czeka na następny. Nie zapisuje, gdy plik
     * nie dał się wczytać.
     */
    boolean saveQuietly() {
        if (loadFailed) {
            return false;
        }
        synchronized (saveLock) {
            String text;
            long atChanges;
            long atAdds;
            synchronized (this) {
                atChanges = changes;
                atAdds = adds;
                List<Object> list = new ArrayList<>();
                for (PendingVote v : pending.values()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", v.id());
                    m.put("nick", v.nick());
                    m.put("votedAt", v.votedAtMs());
                    m.put("receivedAt", v.receivedAtMs());
                    m.put("service", v.service());
                    list.add(m);
                }
                Map<String, Object> root = new LinkedHashMap<>();
                root.put("voteUrl", voteUrl);
                root.put("pending", list);
                root.put("seen", new ArrayList<>(seen));
                text = Json.write(root);
            }
            try {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                Files.writeString(tmp, text, StandardCharsets.UTF_8);
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException | RuntimeException e) {
                log.log(Level.WARNING, "Nie udało się zapisać " + file.getFileName(), e);
                return false;
            }
            synchronized (this) {
                savedChanges = atChanges;
                savedAdds = atAdds;
            }
            return true;
        }
    }
}
