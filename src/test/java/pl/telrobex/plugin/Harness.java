package pl.telrobex.plugin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.bukkit.plugin.java.PluginClassLoader;
import standin.ListApi;
import standin.StandInServer;

/** The plug-in on the stand-in server (and the stand-in list API), as the tests' one entry point. */
final class Harness implements AutoCloseable {

    static final String KEY = "lob_srv_0123456789abcdef0123456789ABCDEF";
    static final String LINK = "https://votes.example/serwer/moj-serwer";

    final Path dir;
    final Path data;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
    private int from;
    StandInServer server;
    TelroBexPlugin plugin;
    ListApi list;

    Harness(Path dir) {
        this.dir = dir;
        this.data = dir.resolve("plugins/TelroBex");
    }

    /** Starts the stand-in list API; {@link #api()} gives the config lines that point at it. */
    Harness withList() throws IOException {
        list = new ListApi(0, "/api/plugin/v1", KEY, "moj-serwer", LINK, out);
        return this;
    }

    String api() {
        return "api-key: \"" + KEY + "\"\napi-url: \"http://localhost:" + list.port() + "/api/plugin/v1\"\n";
    }

    Harness config(String yaml) throws IOException {
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.yml"), yaml);
        return this;
    }

    Harness start(boolean votifier) throws Exception {
        server = new StandInServer(dir.toFile(), out);
        plugin = (TelroBexPlugin) server.load(new PluginClassLoader(new URL[0], getClass().getClassLoader(), votifier));
        return this;
    }

    Harness start() throws Exception {
        return start(false);
    }

    void stop() {
        server.shutdown();
        server = null;
    }

    /** Runs a console line and returns what it printed. */
    String run(String line) {
        int before = text().length();
        server.run(line);
        return text().substring(before);
    }

    /** Waits up to 20 s for the text to be printed after the last text waited for. */
    void waitFor(String s) throws InterruptedException {
        until(() -> text().indexOf(s, from) >= 0, () -> "not printed: " + s + "\n--- output ---\n" + text());
        from = text().indexOf(s, from) + s.length();
    }

    /** Waits up to 20 s for the condition. */
    static void until(BooleanSupplier condition, Supplier<String> what) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            fail(what.get());
        }
    }

    String text() {
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        if (server != null) {
            stop();
        }
        if (list != null) {
            list.stop();
        }
    }
}
