package dev.caldevik.bungeecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInProxy;

/** Runs the built jar on the stand-in proxy, as the proxy loads it. */
class CaldevikBungeePluginTest {

    static final String VERSION = System.getProperty("caldevik.version");
    static final String BANNER = "[Caldevik] Version 9.9.9 is out; this proxy runs " + VERSION + ".";
    static HttpServer feedServer;
    static volatile String feed;

    @TempDir
    Path root;
    final List<String> out = new CopyOnWriteArrayList<>();
    StandInProxy proxy;

    @BeforeAll
    static void serveFeed() throws IOException {
        feedServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feedServer.createContext("/latest.txt", exchange -> {
            byte[] body = (feed + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        feedServer.start();
    }

    @AfterAll
    static void stopFeed() {
        feedServer.stop(0);
    }

    @BeforeEach
    void install() throws IOException {
        feed = VERSION;
        Path data = Files.createDirectories(root.resolve("plugins/Caldevik"));
        Files.copy(Paths.get(System.getProperty("caldevik.jar")), data.resolveSibling("Caldevik.jar"));
        Files.write(data.resolve("config.properties"), Arrays.asList("update-url=http://127.0.0.1:"
                + feedServer.getAddress().getPort() + "/latest.txt"));
        proxy = new StandInProxy(root.toFile(), out::add);
    }

    @AfterEach
    void end() {
        proxy.end();
    }

    List<String> said(String name) {
        return out.stream().filter(line -> line.startsWith(name + ": "))
                .map(line -> line.substring(name.length() + 2)).collect(Collectors.toList());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    static boolean checkerRuns() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("Caldevik update check"));
    }

    @Test
    void loadsEnablesAndDisables() throws InterruptedException {
        proxy.start();
        proxy.line("caldevik");
        assertEquals(1, said("CONSOLE").size());
        assertTrue(said("CONSOLE").get(0).startsWith("Usage: /caldevik"));
        assertTrue(checkerRuns());

        proxy.end();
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
    void newerVersionIsToldToAdminsOnceAndOnJoin() throws InterruptedException {
        feed = "9.9.9";
        proxy.line("join admin1 admin");
        proxy.line("join player3");
        proxy.start();
        await(() -> !said("admin1").isEmpty());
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
        Thread.sleep(500);
        proxy.line("join admin2 admin");
        assertEquals(Arrays.asList(), out);
    }
}
