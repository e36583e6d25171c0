/*
 * Runs shell commands with elevated rights through the Shizuku service and reads file sizes with
 * them. ensureConnected makes sure the Shizuku binder answers, binding the legacy manager app's
 * service itself when that is the installed manager, then polls for up to ten seconds.
 * requestPermission asks for the Shizuku permission and waits for the user's answer. runShell
 * starts `sh -c` in a remote process and gathers its output, and statSize builds on it. The lock
 * field guards connection and bound, which are shared by ensureConnected, the connection callbacks
 * and unbind.
 */
package com.zenrelix.installer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuService;

import rikka.shizuku.Shizuku;

final class ShizukuObb {

  private static final String TAG = "PavlovInstaller";
  /**
   * Request code passed to Shizuku.requestPermission; the listener ignores results that carry any
   * other code.
   */
  private static final int PERMISSION_REQUEST = 20240;

  static final String LEGACY_MANAGER_PACKAGE = "moe.shizuku.manager";
  static final String MANAGER_PACKAGE = "moe.shizuku.privileged.api";

  /**
   * The newer package is checked first, so when both are installed it wins and no explicit binding
   * is made.
   */
  private static final String[] MANAGER_PACKAGES = {MANAGER_PACKAGE, LEGACY_MANAGER_PACKAGE};

  /**
   * Guards connection and bound, and is notified by the connection callbacks to wake the wait loop
   * in ensureConnected early.
   */
  private final Object lock = new Object();
  private ServiceConnection connection;
  /**
   * Set by a successful bindService and cleared only by unbind, so it stays true across
   * disconnects and stops a second bind.
   */
  private boolean bound;

  interface Progress {
    void report(String message);
  }

  boolean isShizukuInstalled(Context context) {
    return findManagerPackage(context) != null;
  }

  /**
   * Any lookup exception counts as not installed; returns null only when neither package is found.
   */
  String findManagerPackage(Context context) {
    for (String pkg : MANAGER_PACKAGES) {
      try {
        context.getPackageManager().getPackageInfo(pkg, 0);
        return pkg;
      } catch (Exception ignored) {
      }
    }
    Log.i(TAG, "Shizuku manager not installed");
    return null;
  }

  /**
   * The binder is pinged once without the lock and again inside it, because another thread may
   * have connected in between. With the newer manager nothing is bound here and the loop simply
   * waits for the binder to arrive. Returns true or throws, never false.
   */
  boolean ensureConnected(Context context, Progress progress) throws Exception {
    if (Shizuku.pingBinder()) {
      return true;
    }
    synchronized (lock) {
      if (Shizuku.pingBinder()) {
        return true;
      }
      if (!bound) {
        String manager = findManagerPackage(context);
        if (manager == null) {
          throw new IllegalStateException("未安装 Shizuku");
        }
        // The legacy manager has to be bound explicitly to hand its binder to Shizuku.
        if (LEGACY_MANAGER_PACKAGE.equals(manager)) {
          connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
              Shizuku.onBinderReceived(binder, name.getPackageName());
              synchronized (lock) {
                lock.notifyAll();
              }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
              Shizuku.onBinderReceived(null, null);
              synchronized (lock) {
                // The binding stays active and reconnects when the manager restarts, so bound stays
                // set for the wait below and for unbind.
                lock.notifyAll();
              }
            }
          };
          bound = context.bindService(
              new Intent().setPackage(manager), connection, Context.BIND_AUTO_CREATE);
          if (!bound) {
            throw new IllegalStateException("无法绑定旧版 Shizuku 服务");
          }
        }
      }

      // lock.wait releases the lock, so the callbacks can notify; without a callback the binder is
      // rechecked every 250 ms, about forty times in ten seconds, reporting progress each time.
      long deadline = System.currentTimeMillis() + 10_000;
      while (!Shizuku.pingBinder() && System.currentTimeMillis() < deadline) {
        progress.report("等待 Shizuku 服务连接…");
        lock.wait(250);
      }
      if (!Shizuku.pingBinder()) {
        throw new IllegalStateException("Shizuku 未运行或未授权");
      }
      return true;
    }
  }

  boolean hasPermission() {
    return Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Returns true when the permission is held by the end of the wait and false on denial or
   * timeout. The listener is added before the request so an immediate answer is not missed, and is
   * removed in finally even if the wait is interrupted.
   */
  boolean requestPermission(long timeoutMs) throws Exception {
    final Object waitLock = new Object();
    // One-element arrays let the listener lambda write results that the waiting thread reads.
    final boolean[] resolved = {false};
    final boolean[] answered = {false};
    Shizuku.OnRequestPermissionResultListener listener = (code, grantResult) -> {
      if (code != PERMISSION_REQUEST) {
        return;
      }
      resolved[0] = grantResult == PackageManager.PERMISSION_GRANTED;
      answered[0] = true;
      synchronized (waitLock) {
        waitLock.notifyAll();
      }
    };
    Shizuku.addRequestPermissionResultListener(listener);
    try {
      Shizuku.requestPermission(PERMISSION_REQUEST);
      long deadline = System.currentTimeMillis() + timeoutMs;
      synchronized (waitLock) {
        // The user's answer, grant or denial, ends the wait. hasPermission also ends it, so a
        // grant that arrives without this listener firing is still seen.
        while (!answered[0] && !hasPermission() && System.currentTimeMillis() < deadline) {
          waitLock.wait(250);
        }
      }
      if (!resolved[0] && !hasPermission()) {
        return false;
      }
      return true;
    } finally {
      Shizuku.removeRequestPermissionResultListener(listener);
    }
  }

  /**
   * Appends stdout to output, then a newline and stderr when stderr has non-blank text; output may
   * be null. Returns the process exit code.
   */
  int runShell(String command, StringBuilder output) throws Exception {
    IShizukuService service = IShizukuService.Stub.asInterface(Shizuku.getBinder());
    if (service == null) {
      throw new IllegalStateException("Shizuku 服务不可用");
    }
    IRemoteProcess process =
        service.newProcess(new String[] {"sh", "-c", command}, null, null);
    if (process == null) {
      throw new IllegalStateException("Shizuku 无法启动 shell");
    }
    StringBuilder collected = new StringBuilder();
    // stderr is drained on its own thread while stdout is read, so a full stderr pipe can't block
    // the process before its stdout ends.
    ParcelFileDescriptor errorStream = process.getErrorStream();
    String[] stderrRead = new String[1];
    Thread stderrReader = new Thread(() -> stderrRead[0] = readStream(errorStream));
    stderrReader.start();
    String stdout = readStream(process.getInputStream());
    // Joining before reading stderrRead makes the other thread's result visible and complete.
    stderrReader.join();
    String stderr = stderrRead[0];
    if (stdout != null) {
      collected.append(stdout);
    }
    if (stderr != null && !stderr.trim().isEmpty()) {
      if (collected.length() > 0) {
        collected.append('\n');
      }
      collected.append(stderr);
    }
    if (output != null) {
      output.append(collected);
    }
    // Both streams have reached their end here, so waitFor only collects the exit status.
    return process.waitFor();
  }

  /**
   * Returns the size in bytes, or -1 when the command fails, prints nothing, or ends in a
   * non-number. A path a'b becomes 'a'\''b' inside the single quotes.
   */
  long statSize(String path) throws Exception {
    StringBuilder out = new StringBuilder();
    int code = runShell("stat -c %s '" + shellQuote(path) + "'", out);
    String value = out.toString().trim();
    if (code != 0 || value.isEmpty()) {
      return -1L;
    }
    // stderr can be appended after stdout, so only the last whitespace-separated token is parsed;
    // output "4096" gives 4096.
    String[] parts = value.split("\\s+");
    try {
      return Long.parseLong(parts[parts.length - 1]);
    } catch (NumberFormatException ignored) {
      return -1L;
    }
  }

  // Escapes single quotes for use inside a single-quoted shell argument.
  static String shellQuote(String value) {
    return value.replace("'", "'\\''");
  }

  /**
   * Returns null when there is no descriptor and "" when reading fails; bytes are decoded as UTF-8
   * only after the whole stream is read, so multi-byte characters are never split across chunks.
   */
  private String readStream(ParcelFileDescriptor pfd) {
    if (pfd == null) {
      return null;
    }
    try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[8192];
      int read;
      while ((read = in.read(chunk)) != -1) {
        buffer.write(chunk, 0, read);
      }
      return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    } catch (Exception e) {
      Log.e(TAG, "read shizuku stream failed: " + e.getMessage());
      return "";
    }
  }

  /**
   * Does nothing unless this object bound the legacy service. bound is cleared even if
   * unbindService throws, so the next ensureConnected binds afresh.
   */
  void unbind(Context context) {
    synchronized (lock) {
      if (bound && connection != null) {
        try {
          context.unbindService(connection);
        } catch (Exception ignored) {
        }
        bound = false;
      }
    }
  }
}
