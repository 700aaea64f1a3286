/*
 * Integration tests that install the built jar into a temporary proxy root, point its update-url
 * at a local file and drive the plugin through StandInProxy with console lines. Every message sent
 * to any sender lands in out as "name: text" with colour codes stripped, and said() picks one
 * sender's lines. Each test gets a fresh root and proxy, and end() disables the plugin afterwards
 * so its update thread stops.
 */
package dev.caldevik.bungeecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import net.md_5.bungee.api.config.ListenerInfo;
import standin.StandInProxy;

/** Runs the built jar on the stand-in proxy, as the proxy loads it. */
class CaldevikBungeePluginTest {

    /**
     * The build passes the version as a system property; BANNER is the update line after its
     * colour codes are stripped.
     */
    static final String VERSION = System.getProperty("caldevik.version");
    static final String BANNER = "[Caldevik] Version 9.9.9 is out; this proxy runs " + VERSION + ".";

    @TempDir
    Path root;
    /**
     * A thread-safe list, because the update checker's thread can add admin messages while the
     * test thread reads.
     */
    final List<String> out = new CopyOnWriteArrayList<>();
    StandInProxy proxy;

    /** Installs the jar with its release feed in a file on this machine. */
    @BeforeEach
    void install() throws IOException {
        Path data = Files.createDirectories(root.resolve("plugins/Caldevik"));
        // resolveSibling puts the jar at plugins/Caldevik.jar, beside its data folder.
        Files.copy(Paths.get(System.getProperty("caldevik.jar")), data.resolveSibling("Caldevik.jar"));
        // The feed starts at the running version, so no banner appears unless a test calls feed()
        // with another version.
        feed(VERSION);
        Files.write(data.resolve("config.properties"),
                Arrays.asList("update-url=" + root.resolve("latest.txt").toUri()));
        proxy = new StandInProxy(root.toFile(), out::add);
    }

    void feed(String version) throws IOException {
        Files.write(root.resolve("latest.txt"), Arrays.asList(version));
    }

    @AfterEach
    void end() {
        proxy.end();
    }

    /**
     * For said("admin1"), the line "admin1: hi" gives "hi"; the ": " in the prefix keeps "admin10:
     * ..." from matching.
     */
    List<String> said(String name) {
        return out.stream().filter(line -> line.startsWith(name + ": "))
                .map(line -> line.substring(name.length() + 2)).collect(Collectors.toList());
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds, then asserts once more so a timeout fails
     * the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    /**
     * Finds the update checker's daemon thread by the name it is given when it starts.
     */
    static boolean checkerRuns() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("Caldevik update check"));
    }

    @Test
    void loadsEnablesAndDisables() throws InterruptedException {
        proxy.start();
        proxy.line("caldevik");
        assertTrue(said("CONSOLE").get(0).startsWith("Usage: /caldevik"));
        assertTrue(checkerRuns());

        proxy.end();
        // shutdownNow does not wait for the thread to end, so the test polls until it is gone.
        await(() -> !checkerRuns());
    }

    @Test
    void refusesSenderWithoutPermission() {
        proxy.start();
        proxy.line("join player2");
        proxy.line("chat player2 /caldevik status");
        assertEquals(Arrays.asList("You do not have permission to use this command."), said("player2"));
    }

    @Test
    void newerVersionIsToldToAdminsOnceAndOnJoin() throws IOException, InterruptedException {
        feed("9.9.9");
        // Joined before the plugin is loaded, so no join handler runs; admin1 can only get the
        // banner from the first check's messageAdmins.
        proxy.line("join admin1 admin");
        proxy.line("join player3");
        proxy.start();
        await(() -> !said("admin1").isEmpty());
        // admin2 joins after the check and gets the banner from the login handler. admin1 still
        // has exactly one line, because a check only messages admins when the version differs from
        // the one already stored.
        proxy.line("join admin2 admin");
        proxy.line("join player4");

        assertEquals(Arrays.asList(BANNER), said("admin1"));
        assertEquals(Arrays.asList(BANNER), said("admin2"));
        assertEquals(Arrays.asList(), said("player3"));
        assertEquals(Arrays.asList(), said("player4"));
    }

    @Test
    void upToDateVersionGivesNoBanner() throws InterruptedException {
        proxy.line("join admin1 admin");
        proxy.start();
        // A fixed wait gives the first check time to run; the feed matches the running version, so
        // nothing at all is sent.
        Thread.sleep(500);
        proxy.line("join admin2 admin");
        assertEquals(Arrays.asList(), out);
    }

    @Nested
    class Commands {

        @BeforeEach
        void start() {
            proxy.start();
        }

        /**
         * Clears out first, so the result holds only this command's lines.
         */
        List<String> console(String line) {
            out.clear();
            proxy.line(line);
            return said("CONSOLE");
        }

        ListenerInfo listener(int maxPlayers) {
            ListenerInfo listener = mock(ListenerInfo.class);
            when(listener.getMaxPlayers()).thenReturn(maxPlayers);
            return listener;
        }

        @Test
        void statusWithMaxPlayersFromPositiveGlobalLimitElseFirstListener() {
            assertEquals(Arrays.asList("Caldevik " + VERSION + " on bungeecord",
                    "Server: StandInProxy stand-in", "Players: 0/1"), console("caldevik status"));
            proxy.line("join player1");
            List<ListenerInfo> listeners = Arrays.asList(listener(7), listener(9));
            // config is a Mockito mock, so stubbing it again changes what the next status call
            // reads.
            when(proxy.config.getListeners()).thenReturn(listeners);
            assertEquals("Players: 1/7", console("caldevik status").get(2));
            when(proxy.config.getPlayerLimit()).thenReturn(50);
            assertEquals("Players: 1/50", console("caldevik status").get(2));
            when(proxy.config.getPlayerLimit()).thenReturn(0);
            when(proxy.config.getListeners()).thenReturn(Arrays.asList());
            assertEquals("Players: 1/0", console("caldevik status").get(2));
        }

        @Test
        void pluginsListOrOnesDetails() {
            // Only the Caldevik jar is installed, so the list has one line.
            assertEquals(Arrays.asList("Caldevik " + VERSION), console("caldevik plugins"));
            assertEquals(Arrays.asList("Caldevik " + VERSION, "Description: -", "Authors: Caldevik",
                    "Main class: dev.caldevik.bungeecord.CaldevikBungeePlugin", "Depends: -",
                    "Soft depends: -"), console("caldevik plugins caldevik"));
            assertEquals(Arrays.asList("No plugin named nope."), console("caldevik plugins nope"));
        }

        @Test
        void logShowsLastLinesOfLatestLogElseProxyLog() throws IOException {
            Files.write(root.resolve("proxy.log.0"), Arrays.asList("1", "2", "3", "4", "5", "6",
                    "7", "8", "9", "10", "11"));
            assertEquals(Arrays.asList("Last 10 lines of proxy.log.0:", "2", "3", "4", "5", "6", "7",
                    "8", "9", "10", "11"), console("caldevik log"));
            Files.write(Files.createDirectories(root.resolve("logs")).resolve("latest.log"),
                    Arrays.asList("a", "b", "c"));
            // Once latest.log exists it is read instead, and a count of 2 leaves "b" and "c".
            assertEquals(Arrays.asList("Last 2 lines of latest.log:", "b", "c"), console("caldevik log 2"));
        }

        @Test
        void logSaysWhatIsWrong() {
            assertTrue(console("caldevik log").get(0).startsWith("No log file at "));
            assertEquals(Arrays.asList("Not a positive number: 0"), console("caldevik log 0"));
            assertEquals(Arrays.asList("Not a positive number: x"), console("caldevik log x"));
        }

        @Test
        void runBringsBackTheConsoleLinesToTheSender() {
            proxy.line("join admin1 admin");
            proxy.line("chat admin1 /caldevik run caldevik plugins");
            proxy.line("chat admin1 /caldevik run nope");
            assertEquals(Arrays.asList("Caldevik " + VERSION, "Command not found"), said("admin1"));
            assertEquals(Arrays.asList(), said("CONSOLE"));
            assertTrue(console("caldevik run").get(0).startsWith("Usage: /caldevik"));
        }
    }
}
