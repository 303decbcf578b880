package com.talvolin.reheaded.network;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.talvolin.reheaded.ServerTestSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two launchers as separate processes, joined over the stand-in TCP connection: the dedicated
 * server has a persisted catalog snapshot, the client has no catalog service of its own, so the
 * heads its browser shows come from the server's answer to its page request.
 */
class DedicatedServerConnectionTest {
    private static final Pattern LISTENING = Pattern.compile("Listening for stand-in clients on 127\\.0\\.0\\.1:(\\d+)");

    private final List<Launched> launched = new ArrayList<>();

    @Test
    @Timeout(value = 120, unit = TimeUnit.SECONDS)
    void joinedClientBrowsesTheServerCatalogGetsOperatorStatusAndLeaves(@TempDir Path serverDir, @TempDir Path clientDir) throws IOException {
        ServerTestSupport.writeServerSnapshot(serverDir, new String[] {"7301", "server-lantern", "Server Lantern"},
                new String[] {"7302", "server-teapot", "Server Teapot"});

        Launched server = launch("net.minecraft.server.Main", "--gameDir", serverDir.toString(), "--port", "0");
        Matcher listening = LISTENING.matcher(server.await("Listening for stand-in clients"));
        assertTrue(listening.find());
        Launched client = launch("net.minecraft.client.main.Main", "--gameDir", clientDir.toString(), "--username", "Alex",
                "--server", "127.0.0.1:" + listening.group(1));
        server.await("Alex joined the game");

        client.send("/rh");
        client.send("waitfor Server Lantern");
        client.await("The screen shows \"Server Lantern\"");

        // The operator level reaches the client: the reopened browser has the refresh button.
        server.send("op Alex");
        server.await("Made Alex a server operator");
        client.send("/rh");
        client.send("waitfor \u27F3");
        client.await("The screen shows");

        client.send("stop");
        server.await("Alex left the game");
        server.send("stop");
        server.await("Server stopped");
    }

    @AfterEach
    void stopProcesses() {
        launched.forEach(process -> process.process.destroyForcibly());
    }

    /**
     * A launcher in its own JVM with this test's classpath. The mod's services and the skin proxy
     * point at a closed local port, so nothing leaves 127.0.0.1 and no catalog comes from elsewhere.
     */
    private Launched launch(String mainClass, String... args) throws IOException {
        int closed = closedPort();
        String base = "http://127.0.0.1:" + closed;
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Dreheaded.minecraftHeadsApi=" + base + "/api", "-Dreheaded.mojangApi=" + base,
                "-Dreheaded.sessionServer=" + base, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + closed,
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        Launched started = new Launched(new ProcessBuilder(command).redirectErrorStream(true).start());
        launched.add(started);
        return started;
    }

    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** A launched process: its console input, and its output (stdout and log) kept line by line. */
    private static final class Launched {
        private final Process process;
        private final PrintWriter input;
        private final List<String> lines = new ArrayList<>();
        private int checked;

        Launched(Process process) {
            this.process = process;
            this.input = new PrintWriter(process.outputWriter(StandardCharsets.UTF_8), true);
            Thread reader = new Thread(() -> {
                try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = output.readLine()) != null) {
                        synchronized (lines) {
                            lines.add(line);
                            lines.notifyAll();
                        }
                    }
                } catch (IOException ignored) {
                    // the process ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void send(String line) {
            input.println(line);
        }

        /** The next output line (after the last one awaited) containing text, waiting up to 60 s. */
        String await(String text) {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            synchronized (lines) {
                while (true) {
                    for (; checked < lines.size(); checked++) {
                        if (lines.get(checked).contains(text)) {
                            return lines.get(checked++);
                        }
                    }
                    long left = deadline - System.nanoTime();
                    if (left <= 0) {
                        fail("no line with \"" + text + "\" from the process:\n" + String.join("\n", lines));
                    }
                    try {
                        lines.wait(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(left)));
                    } catch (InterruptedException exception) {
                        Thread.currentThread().interrupt();
                        fail(exception);
                    }
                }
            }
        }
    }
}
