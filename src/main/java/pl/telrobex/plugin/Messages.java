package pl.telrobex.plugin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Domyślne wiadomości pluginu z nadpisami z config.yml. Placeholdery podmienia
 * wywołujący: {@code %url%} w vote-link, {@code %player%}/{@code %error%} gdzie indziej.
 */
final class Messages {

    /** Znane klucze wiadomości z wartościami domyślnymi. */
    static final Map<String, String> DEFAULTS;

    static {
        Map<String, String> d = new LinkedHashMap<>();
        d.put("prefix", "&8[&aLista&2OneBlock&8]&r ");
        d.put("vote-link", "&aZagłosuj na serwer i odbierz nagrodę: &e&n%url%");
        d.put("vote-link-hover", "&7Kliknij, aby otworzyć stronę głosowania");
        d.put("vote-link-unavailable",
                "&eLink do głosowania pojawi się za chwilę. Nasz serwer znajdziesz na &fvotes-site.example&e.");
        d.put("no-permission", "&cNie masz uprawnień do tej komendy.");
        d.put("reloaded", "&aPrzeładowano konfigurację TelroBex.");
        d.put("reload-failed", "&cNie udało się przeładować konfiguracji: &f%error%");
        d.put("test-queued", "&aDodano testowy głos dla &e%player%&a. Nagroda trafi do gracza, gdy będzie online.");
        d.put("invalid-nick", "&cNiepoprawny nick: &f%player%");
        d.put("usage", "&7Użycie: &f/%label% status&7 | &f/%label% reload&7 | &f/%label% test <nick>&7 | &f/%label% glosuj");
        DEFAULTS = Collections.unmodifiableMap(d);
    }

    private final Map<String, String> values;

    /** overrides — wartości z config.yml (brane tylko znane klucze z wartością różną od null). */
    Messages(Map<String, String> overrides) {
        Map<String, String> v = new LinkedHashMap<>(DEFAULTS);
        if (overrides != null) {
            for (Map.Entry<String, String> e : overrides.entrySet()) {
                // Unknown keys and null values are ignored, so config typos cannot add messages
                // and missing keys keep their default.
                if (DEFAULTS.containsKey(e.getKey()) && e.getValue() != null) {
                    v.put(e.getKey(), e.getValue());
                }
            }
        }
        values = Collections.unmodifiableMap(v);
    }

    static Messages defaults() {
        return new Messages(null);
    }

    String template(String key) {
        // An unknown key gives an empty string, not null.
        return values.getOrDefault(key, "");
    }

    /** Wiadomość poprzedzona prefiksem. */
    String withPrefix(String key, String... replacements) {
        // Colors are applied before fill, so & codes inside replacement values are not translated.
        return fill(Text.color(template("prefix") + template(key)), replacements);
    }

    /** Wiadomość bez prefiksu. */
    String plain(String key, String... replacements) {
        return fill(Text.color(template(key)), replacements);
    }

    /**
     * Podmienia pary placeholder/wartość w już pokolorowanym tekście; znak §
     * w wartościach zamieniany jest na ?, żeby wartość nie wstrzyknęła kolorów.
     */
    static String fill(String colored, String... replacements) {
        String s = colored;
        // Arguments are pairs, e.g. ("%player%", "Steve"); an odd trailing element is ignored.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            // A null value becomes empty text.
            String value = replacements[i + 1] == null ? "" : replacements[i + 1].replace('§', '?');
            s = s.replace(replacements[i], value);
        }
        return s;
    }
}
