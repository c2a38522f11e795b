/*
 * Runs the Xray engine as a child process that receives the VPN's TUN descriptor on its standard
 * input, and reports when that process exits on its own. start first stops any earlier run. It
 * then writes the JSON config to the cache directory, prepares a working directory with the geo
 * data assets, and launches the binary with the TUN duplicated onto descriptor 0. A daemon monitor
 * thread drains the merged output into a bounded log buffer. After exit it calls the Listener,
 * unless stop was requested or a newer process has replaced it. process and stopRequested are
 * volatile because that thread reads them.
 */
package ru.fendeza.vpn.vpn;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class XrayProcessRuntime {
    /**
     * Character cap on the rolling buffer; RECENT_LOG_LINE_LIMIT then trims what a Listener
     * receives to the newest lines.
     */
    private static final int RECENT_LOG_LIMIT = 1_800;
    private static final int RECENT_LOG_LINE_LIMIT = 8;
    private final StringBuilder recentLogs = new StringBuilder();

    private volatile Process process;
    private volatile boolean stopRequested;
    private Thread monitorThread;
    private File configFile;

    public boolean hasBundledXray(Context context) {
        File executable = resolveExecutable(context);
        return executable.exists() && executable.isFile();
    }

    public synchronized void start(Context context, ParcelFileDescriptor tunFd, JSONObject config, Listener listener) throws Exception {
        // stop sets stopRequested, so the flag is cleared right after, or this run's own exit
        // would never reach the listener.
        stop();
        stopRequested = false;
        recentLogs.setLength(0);

        File executable = resolveExecutable(context);
        if (!executable.exists() || !executable.isFile()) {
            throw new IllegalStateException("Connection engine is missing. Update the app and try again.");
        }
        // false as the second argument makes the binary executable for all users, not only the
        // owner.
        if (!executable.canExecute()) {
            executable.setExecutable(true, false);
        }

        File workDir = prepareWorkDirectory(context);
        configFile = new File(context.getCacheDir(), "fendeza-xray-runtime.json");
        try (FileOutputStream output = new FileOutputStream(configFile, false)) {
            output.write(config.toString().getBytes(StandardCharsets.UTF_8));
        }

        ProcessBuilder builder = new ProcessBuilder(
                executable.getAbsolutePath(),
                "run",
                "-config",
                configFile.getAbsolutePath()
        );
        // Merges stderr into stdout so the single reader in monitorProcess drains both streams.
        builder.redirectErrorStream(true);
        // INHERIT lets the child receive whatever sits on the parent's fd 0 at launch, which
        // startWithTunAsStdin sets to the TUN.
        builder.redirectInput(ProcessBuilder.Redirect.INHERIT);
        builder.directory(workDir);
        // Both spellings of the variable name fd 0 as the TUN; XRAY_LOCATION_ASSET points the
        // engine at the copied geo data.
        builder.environment().put("XRAY_TUN_FD", String.valueOf(OsConstants.STDIN_FILENO));
        builder.environment().put("xray.tun.fd", String.valueOf(OsConstants.STDIN_FILENO));
        builder.environment().put("XRAY_LOCATION_ASSET", workDir.getAbsolutePath());
        Process started = startWithTunAsStdin(builder, tunFd.getFileDescriptor());
        // Assigned only after a successful launch; monitorProcess compares against this field to
        // tell whether its process is still current.
        process = started;

        monitorThread = new Thread(() -> monitorProcess(started, listener), "fendeza-xray-monitor");
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    public synchronized void stop() {
        stopRequested = true;
        if (process != null) {
            // Once process is null and stopRequested is set, the monitor's exit check fails and no
            // callback fires for this run.
            process.destroy();
            process = null;
        }
        if (monitorThread != null) {
            monitorThread.interrupt();
            monitorThread = null;
        }
        if (configFile != null && configFile.exists()) {
            configFile.delete();
        }
        configFile = null;
    }

    public boolean isRunning() {
        Process current = process;
        return current != null && current.isAlive();
    }

    private void monitorProcess(Process current, Listener listener) {
        try {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(current.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    appendRecentLog(line);
                }
            }
        } catch (Exception exception) {
            appendRecentLog(exception.getMessage());
        }

        int exitCode;
        try {
            exitCode = current.waitFor();
        } catch (InterruptedException exception) {
            // An interrupt from stop restores the flag and reports -1 instead of the real exit
            // code.
            Thread.currentThread().interrupt();
            exitCode = -1;
        }
        // Skips the callback after stop and for a process that a later start replaced, so a
        // restart does not report the old run's exit.
        if (!stopRequested && process == current && listener != null) {
            listener.onRuntimeExited(exitCode, getRecentLogs());
        }
    }

    private synchronized void appendRecentLog(String line) {
        if (line == null || line.trim().isEmpty()) {
            return;
        }
        if (recentLogs.length() > 0) {
            recentLogs.append('\n');
        }
        recentLogs.append(line.trim());
        // Trims from the front to keep the newest text: at 1,850 chars the first 50 go, which may
        // cut the oldest line partway.
        if (recentLogs.length() > RECENT_LOG_LIMIT) {
            recentLogs.delete(0, recentLogs.length() - RECENT_LOG_LIMIT);
        }
    }

    private synchronized String getRecentLogs() {
        return tailLogLines(recentLogs.toString().trim());
    }

    private String tailLogLines(String value) {
        if (value.isEmpty()) {
            return value;
        }
        // \R splits on any line break and only the last eight pieces are kept, so twelve lines
        // yield the fifth to twelfth, with blanks dropped.
        String[] lines = value.split("\\R");
        int start = Math.max(0, lines.length - RECENT_LOG_LINE_LIMIT);
        StringBuilder builder = new StringBuilder();
        for (int index = start; index < lines.length; index += 1) {
            String line = lines[index] == null ? "" : lines[index].trim();
            if (line.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(line);
        }
        return builder.toString();
    }

    // Temporarily puts the TUN descriptor on stdin so the child process inherits it.
    private Process startWithTunAsStdin(ProcessBuilder builder, FileDescriptor tunFileDescriptor) throws Exception {
        // Keeps a copy of the real stdin; the finally puts it back and closes the copy even when
        // start throws.
        FileDescriptor originalStdin = Os.dup(FileDescriptor.in);
        try {
            Os.dup2(tunFileDescriptor, OsConstants.STDIN_FILENO);
            return builder.start();
        } finally {
            try {
                Os.dup2(originalStdin, OsConstants.STDIN_FILENO);
            } finally {
                Os.close(originalStdin);
            }
        }
    }

    private File resolveExecutable(Context context) {
        // The engine ships as libxray.so in the app's native library directory.
        return new File(context.getApplicationInfo().nativeLibraryDir, "libxray.so");
    }

    private File prepareWorkDirectory(Context context) throws Exception {
        File workDir = new File(context.getFilesDir(), "xray");
        if (!workDir.exists() && !workDir.mkdirs()) {
            throw new IllegalStateException("Failed to prepare connection engine.");
        }
        copyAssetIfNeeded(context, "xray/geoip.dat", new File(workDir, "geoip.dat"));
        copyAssetIfNeeded(context, "xray/geosite.dat", new File(workDir, "geosite.dat"));
        return workDir;
    }

    private void copyAssetIfNeeded(Context context, String assetName, File target) throws Exception {
        // An existing non-empty file counts as already copied; an empty one is rewritten.
        if (target.exists() && target.length() > 0) {
            return;
        }
        try (InputStream input = context.getAssets().open(assetName);
             OutputStream output = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
        }
    }

    public interface Listener {
        void onRuntimeExited(int exitCode, String recentLogs);
    }
}
