/*
 * Runs a command through the Shizuku service as a remote process and returns its output with
 * stderr merged. It throws IllegalStateException when the service is unavailable, the process is
 * refused, output passes 2,097,152 characters, the exit status is nonzero, or the output shows
 * error text.
 */
package app.soul.status;

import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuService;

import rikka.shizuku.Shizuku;

final class DirectBridge {
  /**
   * One shared thread enforces the 8-second deadline for every call.
   */
  private static final ScheduledExecutorService deadlines =
      Executors.newSingleThreadScheduledExecutor();

  static String run(String... command) throws Exception {
    String[] script = new String[command.length + 4];
    script[0] = "/system/bin/sh";
    script[1] = "-c";
    // With the label as $0 and the command words as $@, exec runs them without the shell
    // re-splitting them, and 2>&1 joins stderr to stdout.
    script[2] = "exec \"$@\" 2>&1";
    script[3] = "status-studio";
    System.arraycopy(command, 0, script, 4, command.length);
    IShizukuService service = IShizukuService.Stub.asInterface(Shizuku.getBinder());
    if (service == null) throw new IllegalStateException("Shizuku is disconnected");
    IRemoteProcess process = service.newProcess(script, null, null);
    if (process == null) throw new IllegalStateException("Shizuku declined the command");
    ScheduledFuture<?> deadline =
        deadlines.schedule(
            () -> {
              try {
                process.destroy();
              } catch (Exception ignored) {
              }
            },
            8,
            TimeUnit.SECONDS);
    String result;
    try (BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(
                new ParcelFileDescriptor.AutoCloseInputStream(process.getInputStream()),
                StandardCharsets.UTF_8))) {
      StringBuilder text = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        // The limit counts the characters already kept plus the new line, excluding newlines.
        if (text.length() + line.length() > 2 * 1024 * 1024) {
          throw new IllegalStateException("Unexpected system response size");
        }
        text.append(line).append('\n');
      }
      result = text.toString();
      // Output is judged only after the stream ends, so a command that prints error text but exits
      // 0 still fails here.
      if (process.waitFor() != 0
          || result.startsWith("Error")
          || result.contains("SecurityException")
          || result.startsWith("Unknown command")
          || result.startsWith("Exception")) {
        throw new IllegalStateException("Android rejected " + command[0]);
      }
      return result;
    } finally {
      // Cancels the pending deadline and destroys the process on every exit path, including
      // exceptions.
      deadline.cancel(false);
      try {
        process.destroy();
      } catch (Exception ignored) {
      }
    }
  }
}
