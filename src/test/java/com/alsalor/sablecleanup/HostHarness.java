package com.alsalor.sablecleanup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import host.Host;

/**
 * Boots the stand-in host in-process on a world folder. A test types lines exactly as a person would
 * ({@link #send}) and reads back what was printed. Time moves only through typed {@code tick [n]}.
 */
public final class HostHarness implements AutoCloseable {
    /**
     * Only the first match is used, so the build must be the first assembly in the text.
     */
    private static final Pattern ASSEMBLED = Pattern.compile("assembled (\\S+) from");

    /** The game (and its config/ folder) is loaded once per test run, as one game opens many worlds. */
    private static Path gameDir;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Host host;

    public HostHarness(Path world) throws Exception {
        synchronized (HostHarness.class) {
            // The game folder is made once per JVM, under the class lock, so harnesses built at
            // the same moment share one.
            if (gameDir == null) {
                gameDir = Files.createTempDirectory("sablecleanup-game");
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try (Stream<Path> files = Files.walk(gameDir)) {
                        // Reverse order visits children before parents, so each folder is empty
                        // when its turn comes.
                        files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                    } catch (IOException ignored) {
                        // left in the temp folder
                    }
                }));
            }
        }
        // The auto-flushing stream sends everything the host prints into the buffer that take()
        // drains.
        host = new Host(gameDir, new PrintStream(printed, true, StandardCharsets.UTF_8));
        host.start(world);
        // Start-up output is dropped so the first send returns only its own lines.
        take();
    }

    /** Types one line; returns what was printed while it ran. */
    public String send(String line) {
        // Lines are echoed to stdout so a failing test's log shows what was typed.
        System.out.println("> " + line);
        host.handle(line);
        return take();
    }

    /** Types the lines in order; returns everything printed meanwhile. */
    public String run(String... lines) {
        StringBuilder all = new StringBuilder();
        for (String line : lines) all.append(send(line));
        return all.toString();
    }

    /** Fills a box with {@code block} and the current player assembles it; the new build's 8-character id. */
    public String build(String box, String block) {
        return id(run("/fill " + box + " " + block, "assemble " + box));
    }

    /** The full id of the first build whose assembly {@code printed} reports. */
    public static String uuid(String printed) {
        Matcher m = ASSEMBLED.matcher(printed);
        if (!m.find()) throw new AssertionError("no build assembled in: " + printed);
        return m.group(1);
    }

    /** The 8-character id of the first build whose assembly {@code printed} reports. */
    public static String id(String printed) {
        return uuid(printed).substring(0, 8);
    }

    private String take() {
        String text = printed.toString(StandardCharsets.UTF_8);
        // The buffer is reset so each call returns only text printed since the previous one.
        printed.reset();
        System.out.print(text);
        return text;
    }

    @Override
    public void close() {
        host.stop();
        // Logs and backups are written on the IO pool; let them finish before the world folder goes.
        awaitIo();
        take();
    }

    /** Waits (five seconds at most) until the IO pool has finished every task it was given. */
    public static void awaitIo() {
        // This cast throws if the IO pool is not a ThreadPoolExecutor.
        var io = (java.util.concurrent.ThreadPoolExecutor) net.minecraft.Util.ioPool();
        // The loop gives up after 500 polls of 10 ms, about five seconds. Five quiet polls in a
        // row are required, since the pool's task counts are only approximate.
        for (int i = 0, quiet = 0; i < 500 && quiet < 5; i++) {
            quiet = io.getTaskCount() == io.getCompletedTaskCount() ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and waiting stops.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
