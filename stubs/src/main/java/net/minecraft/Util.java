// Stand-in for the game's Util (not served by any registry): clock, the shared IO worker pool and the desktop platform.
package net.minecraft;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class Util {
    /** What opening a file in the desktop's browser does here; the host prints it. */
    private static Consumer<File> fileOpener = file -> { };
    private static final AtomicInteger IO_THREADS = new AtomicInteger();
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IO-Worker-" + IO_THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService ioPool() {
        return IO_POOL;
    }

    public static void setFileOpener(Consumer<File> opener) {
        fileOpener = opener;
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        // Never gives SOLARIS here, unlike the game, which maps solaris and sunos names to it.
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        /** No desktop here: hands the request to the file opener instead of opening a file browser. */
        public void openFile(File file) {
            fileOpener.accept(file);
        }
    }
}
