package com.alsalor.sablecleanup.client;

import com.alsalor.sablecleanup.SableCleanupTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.Util;

/**
 * Puts a saved PNG or GIF on the system clipboard as an image, through the desktop's own
 * clipboard tool: wl-copy or xclip on Linux, osascript on macOS, PowerShell on Windows.
 *
 * <p>The game runs headless as far as Java's clipboard is concerned, so a helper process is the
 * only way to hand over image data.
 */
final class ImageClipboard {
    /** A tool that has not finished by then counts as failed. */
    private static final long TIMEOUT_SECONDS = 10;

    private ImageClipboard() {}

    /** Completes true once a tool took the image, false when no tool is found or every one failed. */
    static CompletableFuture<Boolean> copy(Path image) {
        // Runs on the IO pool because each tool may take up to the timeout, and several may be
        // tried in turn.
        return CompletableFuture.supplyAsync(() -> {
            Path file = image.toAbsolutePath();
            // Only the extension decides the type: a name not ending in .gif, in any case, is sent
            // as PNG.
            String mime = file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".gif")
                    ? "image/gif" : "image/png";
            for (List<String> command : commands(file, mime)) {
                // Tools missing from PATH are skipped without starting anything.
                if (find(command.get(0)) == null) continue;
                // The first tool that succeeds ends the search; a failed one falls through to the
                // next candidate.
                if (run(command, file)) return true;
            }
            return false;
        }, Util.ioPool());
    }

    /** Candidate commands, in the order they are tried; the first word is the program name. */
    private static List<List<String>> commands(Path file, String mime) {
        String name = file.toString();
        if (Util.getPlatform() == Util.OS.OSX) {
            String type = mime.equals("image/gif") ? "GIFf" : "PNGf";
            // Backslashes are escaped before quotes; in the other order, the backslashes added for
            // the quotes would be doubled again.
            return List.of(List.of("osascript", "-e", "set the clipboard to (read (POSIX file \""
                    + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\") as «class " + type + "»)"));
        }
        if (Util.getPlatform() == Util.OS.WINDOWS) {
            // -STA is needed because the Windows Forms clipboard only works from a single-threaded
            // apartment. Inside the single-quoted PowerShell string a quote is written twice.
            return List.of(List.of("powershell.exe", "-NoProfile", "-NonInteractive", "-STA", "-Command",
                    "Add-Type -AssemblyName System.Windows.Forms; [System.Windows.Forms.Clipboard]::SetImage("
                    + "[System.Drawing.Image]::FromFile('" + name.replace("'", "''") + "'))"));
        }
        // A Wayland session gets wl-copy first; xclip also covers XWayland and plain X11.
        List<String> wayland = List.of("wl-copy", "--type", mime);
        List<String> x11 = List.of("xclip", "-selection", "clipboard", "-t", mime, "-i", name);
        // With WAYLAND_DISPLAY set, wl-copy goes first; otherwise xclip does. Both are always
        // tried before giving up.
        return System.getenv("WAYLAND_DISPLAY") != null ? List.of(wayland, x11) : List.of(x11, wayland);
    }

    /** Runs one tool with the image on its standard input (osascript and PowerShell read the file
     *  themselves); true when it exits with 0 in time. */
    private static boolean run(List<String> command, Path file) {
        ProcessBuilder builder = new ProcessBuilder(command)
                .redirectInput(file.toFile())
                // wl-copy and xclip leave a child behind that serves the clipboard; reading its
                // output would wait for that child, so output is discarded instead.
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD);
        try {
            Process process = builder.start();
            // A hung tool is killed and counted as failed, so the next candidate still gets its
            // turn.
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return false;
            }
            return process.exitValue() == 0;
        } catch (IOException e) {
            SableCleanupTools.LOGGER.warn("Couldn't run {} to copy an image", command.get(0), e);
            return false;
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so the pool thread still sees it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** The program's file on PATH, or null when it is not installed. */
    private static Path find(String program) {
        String path = System.getenv("PATH");
        if (path == null) return null;
        for (String dir : path.split(File.pathSeparator)) {
            // Empty PATH entries are skipped; otherwise the program would be looked up relative to
            // the working directory.
            if (dir.isEmpty()) continue;
            Path candidate = Path.of(dir, program);
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) return candidate;
        }
        return null;
    }
}
