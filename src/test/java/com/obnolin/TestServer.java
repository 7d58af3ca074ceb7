package com.obnolin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.StandInServer;

/**
 * The stand-in server in a test's folder, with ObnoLin loaded from its plugin.yml and enabled.
 */
final class TestServer {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final StandInServer server;
    final ObnoLin plugin;
    final String startLog;

    TestServer(File folder) throws Exception {
        server = new StandInServer(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (ObnoLin) server.load(TestServer.class.getClassLoader());
        startLog = output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Types the lines at the console and returns all that was printed meanwhile.
     */
    String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    File file(String name) {
        return new File(plugin.getDataFolder(), name);
    }

    String read(String name) throws IOException {
        return Files.readString(file(name).toPath());
    }

    void edit(String name, String from, String to) throws IOException {
        Files.writeString(file(name).toPath(), read(name).replace(from, to));
    }
}
