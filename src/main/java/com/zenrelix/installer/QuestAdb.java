/*
 * Drives the adb binary shipped in the APK as a child process to reach this headset's own wireless
 * debugging service. Through that shell it grants this app WRITE_SECURE_SETTINGS, writes system
 * settings and properties, pushes files and stops packages. The connection flows clear the saved
 * connection, kill the embedded server and find ports by NSD discovery or user input. They then
 * call connectAndGrant, which pairs if needed, waits for a working shell and saves host, ports and
 * serial in private SharedPreferences. Later operations go through ensureConnected, which reuses
 * the saved serial while an echo probe still answers. Every adb call goes through run, and each
 * step returns a Result.
 */
package com.zenrelix.installer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 进程内 Wireless debugging / adb server 实现，使用随 APK 提供的 libadb.so。
 * - 保存并复用 ADB 连接信息；
 * - 支持配对与连接、启用无线调试、部署本地 MOD、写入/校验性能设置、重启 Pavlov。
 */
final class QuestAdb {
    /**
     * SharedPreferences file name and keys for the saved connection. clearSavedConnection removes
     * all four keys in one edit and saveConnection writes all four in one edit.
     */
    private static final String PREFS = "quest_embedded_adb";
    private static final String HOST = "host";
    private static final String PAIR_PORT = "pair_port";
    private static final String CONNECT_PORT = "connect_port";
    private static final String SERIAL = "serial";
    /**
     * mDNS service types for pairing and for connecting. DiscoverySession reports each found
     * service with the same string it was registered with, and discoverServicePort compares
     * against it with equals.
     */
    static final String PAIRING_SERVICE = "_adb-tls-pairing._tcp.";
    static final String CONNECT_SERVICE = "_adb-tls-connect._tcp.";
    /**
     * Plain TCP adb port, tried on loopback without pairing when discovery finds nothing or the
     * discovered port does not connect.
     */
    private static final int LEGACY_LOCAL_ADB_PORT = 5555;
    /**
     * Limits in milliseconds: each NSD discovery waits up to 15 s, most adb commands 25 s, and adb
     * pair 45 s.
     */
    private static final long NSD_WAIT_MS = 15000L;
    private static final long COMMAND_TIMEOUT_MS = 25000L;
    private static final long PAIR_TIMEOUT_MS = 45000L;
    // 内置 adb server 使用的独立端口。
    private static final String ADB_SERVER_PORT = "5038";
    // 无线 ADB 开关对应的 Settings.Global 键。
    private static final String ADB_WIFI_ENABLED = "adb_wifi_enabled";

    /**
     * File name of adb inside nativeLibraryDir. executable() throws IOException when the file was
     * not extracted there.
     */
    private static final String ADB_BINARY_NAME = "libadb.so";

    /**
     * Receives user-visible status lines. Every method here accepts a null Progress and then
     * reports nothing, either through report() or by checking for null.
     */
    interface Progress {
        void report(String message);
    }

    /**
     * Immutable outcome of one adb step or of a whole flow. The constructor maps null to "", so
     * message and output are never null. exitCode is 0 on success and -1 for failures without a
     * process exit code, such as validation errors, exceptions and timeouts; otherwise it is adb's
     * code. count is set only by success(int, ...), for example 1 for one stopped package.
     */
    static final class Result {
        final boolean success;
        final int exitCode;
        final String message;
        final String output;
        final int count;

        private Result(boolean success, int exitCode, String message, String output, int count) {
            this.success = success; this.exitCode = exitCode; this.message = message == null ? "" : message;
            this.output = output == null ? "" : output; this.count = count;
        }

        static Result success(String message) { return new Result(true, 0, message, "", 0); }
        static Result success(int count, String message, String output) { return new Result(true, 0, message, output, count); }
        static Result failure(String message) { return new Result(false, -1, message, "", 0); }
        static Result commandFailure(String message, int exitCode, String output) {
            return new Result(false, exitCode, message, output, 0);
        }

        /**
         * Copies every field except output, which it replaces. This lets a summary result carry
         * the log of a later step, such as the pm grant output.
         */
        Result withOutput(String output) { return new Result(success, exitCode, message, output, count); }
        /**
         * Gives the message alone when output is blank. Otherwise it gives the message, a
         * full-width colon and at most the last 1200 characters of the trimmed output, so long adb
         * logs keep their tail.
         */
        String detail() {
            return output == null || output.trim().isEmpty() ? message : message + "：" + trimOutput(output);
        }
    }

    /**
     * onFound gets the service type string the listener was registered for, the resolved host
     * address as text, and a port above 0. Calls can come from NSD's own threads, which is why
     * discoverServicePort uses atomics and a latch.
     */
    interface DiscoveryCallback {
        void onFound(String serviceType, String host, int port);
        void onError(String message);
    }

    private QuestAdb() {}

    /**
     * Discovers both pairing and connect services. It returns null when NsdManager is missing;
     * otherwise the caller owns the session and must call stop() to end discovery and release the
     * multicast lock.
     */
    static DiscoverySession discoverWirelessDebug(Context context, DiscoveryCallback callback) {
        return discoverWirelessDebug(context, callback, true, true);
    }

    /**
     * Registers one NSD listener per requested service type on a shared session, all using the
     * same callback. When NsdManager is unavailable, onError runs synchronously and null is
     * returned before any multicast lock is taken.
     */
    private static DiscoverySession discoverWirelessDebug(
            Context context,
            DiscoveryCallback callback,
            boolean discoverPairing,
            boolean discoverConnect
    ) {
        NsdManager manager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        if (manager == null) {
            if (callback != null) callback.onError("系统不支持 NSD 服务发现");
            return null;
        }

        // 尽力持有组播锁以接收 mDNS 广播；失败时忽略。
        WifiManager.MulticastLock multicastLock = null;
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                multicastLock = wifi.createMulticastLock("PavlovInstallerAdbDiscovery");
                // The lock is not reference-counted, so the single release in
                // DiscoverySession.stop frees it whatever number of acquire calls happened.
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        } catch (Exception ignored) {
        }

        DiscoverySession session = new DiscoverySession(manager, multicastLock);
        if (discoverPairing) session.discover(PAIRING_SERVICE, callback);
        if (discoverConnect) session.discover(CONNECT_SERVICE, callback);
        return session;
    }

    /**
     * Returns the trimmed saved serial, or "" when none is stored. ensureConnected and the
     * settings operations treat "" as not connected.
     */
    static String savedSerial(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(SERIAL, "").trim();
    }

    /**
     * Falls back to loopback when no host was saved.
     */
    static String savedHost(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(HOST, "127.0.0.1").trim();
    }

    /**
     * Ports default to 0 when absent. connectAndGrant saves the pair port as passed, so 0 also
     * means the saved connection did not pair.
     */
    static int savedPairPort(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(PAIR_PORT, 0);
    }

    static int savedConnectPort(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(CONNECT_PORT, 0);
    }

    /**
     * The label depends only on whether a serial is stored, not on whether that device still
     * answers.
     */
    static String status(Context context) {
        String serial = savedSerial(context);
        return serial.isEmpty() ? "内置 ADB：未连接" : "内置 ADB：已保存 " + serial;
    }

    /**
     * apply() writes to disk asynchronously, but later reads on this SharedPreferences instance
     * see the removal at once.
     */
    static void clearSavedConnection(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(SERIAL).remove(HOST).remove(PAIR_PORT).remove(CONNECT_PORT).apply();
    }

    /**
     * 通过 Settings.Global 先写 0 再写 1 重新启用 adb_wifi_enabled，需要 WRITE_SECURE_SETTINGS 权限。
     */
    static Result enableWirelessAdb(Context context, Progress progress) {
        // Checked first, so a missing permission returns before any Settings call.
        if (context.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)
                != PackageManager.PERMISSION_GRANTED) {
            return Result.failure("缺少 WRITE_SECURE_SETTINGS；请先用 USB/Wi-Fi ADB 执行授权命令");
        }
        try {
            report(progress, "正在通过 Settings.Global 启用 Quest 本机无线 ADB…");
            // Writes 0, pauses 300 ms, then writes 1, so the value is toggled off and on even when
            // it was already 1. Only the second write decides success. The first write only adds
            // "0→" to the message when it returned true.
            boolean disabled = Settings.Global.putInt(context.getContentResolver(), ADB_WIFI_ENABLED, 0);
            Thread.sleep(300);
            boolean enabled = Settings.Global.putInt(context.getContentResolver(), ADB_WIFI_ENABLED, 1);
            return enabled
                    ? Result.success("已启用 " + ADB_WIFI_ENABLED + "=" + (disabled ? "0→" : "") + "1")
                    : Result.failure("adb_wifi_enabled 写入失败");
        } catch (SecurityException e) {
            return Result.failure("没有权限修改 adb_wifi_enabled：" + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return Result.failure("等待 Quest 无线 ADB 启动时被中断");
        } catch (Exception e) {
            return Result.failure("启用 Quest 本机无线 ADB 失败：" + e.getMessage());
        }
    }

    /**
     * Kills the embedded server on port 5038 with a 6 s limit and ignores the result. The adb
     * client starts a new server on its next command, so later steps in the flow start without
     * transports from earlier attempts.
     */
    private static void resetEmbeddedAdbServer(Context context, Progress progress) {
        report(progress, "正在重置内置 ADB server…");
        run(context, 6000, "kill-server");
    }

    /**
     * Same kill-server command with a shorter 2.5 s limit, for callers outside the connection
     * flows.
     */
    static void stopEmbeddedAdbServer(Context context) {
        run(context, 2500, "kill-server");
    }

    /**
     * The key is limited to names in QuestPerformance.keys() before it reaches the shell. On
     * success, output is the raw getprop text, which callers trim.
     */
    static Result readRuntimeProperty(Context context, String serial, String key) {
        if (serial == null || serial.trim().isEmpty()) return Result.failure("没有可用的 ADB serial");
        if (!QuestPerformance.keys().contains(key)) {
            return Result.failure("不支持读取的 Quest 性能参数：" + key);
        }
        return run(context, COMMAND_TIMEOUT_MS, "-s", serial.trim(), "shell", "getprop", key);
    }

    /**
     * Only force-stops the game package and does not relaunch it. Success means the stop command
     * exited 0, and count 1 marks one stopped package.
     */
    static Result restartPavlov(Context context, String serial, Progress progress) {
        if (serial == null || serial.trim().isEmpty()) {
            return Result.failure("没有可用的 ADB serial，无法重启 Pavlov");
        }
        report(progress, "正在重启 Pavlov 使性能设置在新会话生效…");
        Result result = run(context, COMMAND_TIMEOUT_MS, "-s", serial.trim(),
                "shell", "am", "force-stop", "com.vankrupt.pavlov");
        if (!result.success) {
            // Keeps adb's exit code and output from the force-stop for the caller's log.
            return Result.commandFailure("重启 Pavlov 失败", result.exitCode, result.output);
        }
        return Result.success(1, "已停止 Pavlov，请重新启动游戏", result.output);
    }

    /** 启用无线 ADB、发现连接端口并授权；失败时回退到本机传统 5555 端口。 */
    static Result connectLocalAndGrant(Context context, Progress progress) {
        // Captured before enableWirelessAdb runs, so the fallback message can tell "had the
        // permission but the write failed" apart from "never had the permission".
        boolean hasSecureSettings = context.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
        Result enable = enableWirelessAdb(context, progress);
        boolean fallbackToUser = false;
        if (!enable.success) {
            fallbackToUser = true;
            if (hasSecureSettings) {
                report(progress, enable.detail() + "；尝试连接已手动开启的无线调试…");
            } else {
                report(progress, "首次未获得 WRITE_SECURE_SETTINGS；尝试连接 Quest 中已手动开启的无线调试…");
            }
        } else {
            report(progress, enable.detail());
        }
        // The saved serial is dropped and the server reset before discovery. connectAndGrant saves
        // only on success, so a failed run leaves nothing saved.
        clearSavedConnection(context);
        resetEmbeddedAdbServer(context, progress);

        report(progress, fallbackToUser
                ? "正在查找已手动开启的 Quest 无线调试端口…"
                : "正在等待 Quest 本机 ADB 端口广播…");
        // Blocks for up to NSD_WAIT_MS and returns the first connect service found, or null.
        DiscoveredPort connect = discoverConnectPort(context, progress);
        Result connectResult = Result.failure("未发现 Quest Wireless debugging 的连接端口");
        if (connect != null) {
            // An empty resolved host becomes loopback. connectAndGrant also retries loopback when
            // a non-loopback host fails.
            String host = connect.host == null || connect.host.trim().isEmpty()
                    ? "127.0.0.1" : connect.host.trim();
            report(progress, "发现 Quest ADB 端口：" + host + ":" + connect.port
                    + "；优先使用发现地址，失败再尝试 loopback");
            connectResult = connectAndGrant(context, host, 0, "", connect.port, progress);
            if (connectResult.success) return connectResult;
        }

        // 兜底：尝试本机传统 ADB 端口，不做配对。
        report(progress, connect == null
                ? "未通过 NSD 找到端口，尝试本机传统 ADB 端口 5555…"
                : "NSD 已找到端口但连接未完成，尝试本机传统 ADB 端口 " + LEGACY_LOCAL_ADB_PORT + "…");
        // Port 5555 is tried both when discovery found nothing and when the discovered port failed
        // to connect.
        Result legacyResult = connectAndGrant(context, "127.0.0.1", 0, "", LEGACY_LOCAL_ADB_PORT, progress);
        if (legacyResult.success) return legacyResult;
        // When the first attempt has no message, the legacy result is returned alone. Otherwise
        // both details are joined as "<first>；传统 5555：<legacy>", and both outputs are joined with
        // a newline.
        if (connectResult.message == null || connectResult.message.trim().isEmpty()) return legacyResult;
        // When discovery found nothing and wireless debugging could not be enabled, the first part
        // becomes a hint to turn wireless debugging on by hand. When discovery found nothing but
        // enabling worked, the generic "no connect port" text stays.
        String firstDetail = connect != null ? connectResult.detail()
                : fallbackToUser
                ? "未发现可用的已开启无线调试；请在 Quest 系统设置中打开无线调试后重试，或使用电脑 ADB 备用授权"
                : connectResult.detail();
        return Result.failure(firstDetail + "；传统 5555：" + legacyResult.detail())
                .withOutput(connectResult.output + "\n" + legacyResult.output);
    }

    /**
     * The port must be in 1–65535 before any state is cleared. The host is this device's Wi-Fi
     * IPv4 address when known, else loopback, and connectAndGrant still falls back to loopback on
     * failure.
     */
    static Result connectLocalAtPort(Context context, int connectPort, Progress progress) {
        if (connectPort < 1 || connectPort > 65535) {
            return Result.failure("无线调试端口无效：" + connectPort);
        }
        clearSavedConnection(context);
        resetEmbeddedAdbServer(context, progress);
        String localIp = localWifiHost(context);
        String host = localIp.isEmpty() ? "127.0.0.1" : localIp;
        report(progress, "尝试通过手动端口连接 Quest Wireless debugging：" + host + ":" + connectPort);
        return connectAndGrant(context, host, 0, "", connectPort, progress);
    }

    /** 无线调试配对：自动发现配对端口，或使用用户手动输入的配对端口。 */
    static Result connectLocalWithPairing(Context context, String pairingCode, Progress progress) {
        // A manual pair port of 0 means the pairing port is found by NSD.
        return connectLocalWithPairing(context, pairingCode, 0, progress);
    }

    static Result connectLocalWithPairing(Context context, String pairingCode,
                                          int manualPairPort, Progress progress) {
        // Requires exactly six digits after trimming before any state is cleared: " 123456 "
        // passes, while "12345" and "12a456" fail.
        if (pairingCode == null || !pairingCode.trim().matches("[0-9]{6}")) {
            return Result.failure("ADB 配对码必须是六位数字");
        }
        clearSavedConnection(context);
        resetEmbeddedAdbServer(context, progress);
        DiscoveredPort pairing;
        // A positive manual port is used without discovery, with the host taken as the Wi-Fi
        // address or loopback.
        if (manualPairPort > 0) {
            String localIp = localWifiHost(context);
            String host = localIp.isEmpty() ? "127.0.0.1" : localIp;
            pairing = new DiscoveredPort(host, manualPairPort);
            report(progress, "使用手动填写的无线调试配对端口：" + host + ":" + manualPairPort);
        } else {
            report(progress, "正在查找 Quest 无线调试配对端口…");
            // Discovers only the pairing service, waiting up to 15 s.
            pairing = discoverPairingPort(context, progress);
            if (pairing == null || pairing.port < 1) {
                return Result.failure("未发现无线调试配对端口；请先打开“使用配对码配对设备”页面，或填写页面显示的配对端口");
            }
        }
        report(progress, "已发现配对端口：" + pairing.host + ":" + pairing.port + "；正在查找连接端口…");
        // A second discovery for the connect service follows, so the discovered path can wait up
        // to 30 s before pairing begins.
        DiscoveredPort connect = discoverConnectPort(context, progress);
        if (connect == null || connect.port < 1) {
            return Result.failure("未发现无线调试连接端口；请保持无线调试开关开启");
        }
        // The pairing host is preferred, then the connect host, then loopback when both are blank.
        String host = pairing.host != null && !pairing.host.trim().isEmpty()
                ? pairing.host : connect.host;
        if (host == null || host.trim().isEmpty()) host = "127.0.0.1";
        return connectAndGrant(context, host, pairing.port, pairingCode.trim(), connect.port, progress);
    }

    /** 仅执行 adb connect 以触发 ADB 授权提示，不写入任何设置。 */
    static Result probeLocalAdbAuthorization(Context context, Progress progress) {
        // Unlike the connect flows, this neither clears the saved connection nor resets the
        // server. It never pairs, saves or grants; only adb connect runs.
        report(progress, "正在触发本机 ADB 授权提示…");
        DiscoveredPort connect = discoverConnectPort(context, progress);
        if (connect != null) {
            String host = connect.host != null && !connect.host.trim().isEmpty()
                    ? connect.host.trim() : "127.0.0.1";
            report(progress, "发现 Quest 无线调试端口：" + host + ":" + connect.port);
            Result result = adbConnect(context, endpoint(host, connect.port));
            if (!result.success && !isLoopback(host)) {
                result = adbConnect(context, endpoint("127.0.0.1", connect.port));
            }
            return result;
        }
        report(progress, "未发现随机端口，尝试本机传统 ADB 端口 5555…");
        return adbConnect(context, endpoint("127.0.0.1", LEGACY_LOCAL_ADB_PORT));
    }

    /** Runs adb connect; output that reports a failure counts as one even when adb exits 0. */
    private static Result adbConnect(Context context, String endpoint) {
        return normalizeAdbNetworkResult(run(context, COMMAND_TIMEOUT_MS, "connect", endpoint),
                "ADB connect 输出失败");
    }

    /**
     * Listens only for the connect service type.
     */
    private static DiscoveredPort discoverConnectPort(Context context, Progress progress) {
        return discoverServicePort(context, CONNECT_SERVICE, false, true, progress);
    }

    /**
     * Listens only for the pairing service type.
     */
    private static DiscoveredPort discoverPairingPort(Context context, Progress progress) {
        return discoverServicePort(context, PAIRING_SERVICE, true, false, progress);
    }

    /**
     * Waits for the first resolved service of targetService and returns its host and port, or null
     * after the timeout or when NSD is unavailable.
     */
    private static DiscoveredPort discoverServicePort(Context context, String targetService,
                                                      boolean pairing, boolean connect,
                                                      Progress progress) {
        // The latch is released once. foundPort's compareAndSet from 0 lets only the first
        // resolution with a positive port set the host and count the latch down, so later
        // resolutions cannot overwrite it.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicInteger foundPort = new AtomicInteger(0);
        AtomicReference<String> foundHost = new AtomicReference<>("");
        AtomicReference<String> discoveryError = new AtomicReference<>("");
        DiscoverySession session = discoverWirelessDebug(context, new DiscoveryCallback() {
            @Override public void onFound(String serviceType, String host, int port) {
                if (targetService.equals(serviceType) && port > 0
                        && foundPort.compareAndSet(0, port)) {
                    foundHost.set(host == null ? "" : host);
                    latch.countDown();
                }
            }
            @Override public void onError(String message) {
                // Keeps only the first error message reported.
                if (message != null) discoveryError.compareAndSet("", message);
            }
        }, pairing, connect);
        // A null session means NsdManager was missing. The callback already recorded its error
        // synchronously, so that error can be shown here.
        if (session == null) {
            if (progress != null && !discoveryError.get().isEmpty()) {
                report(progress, "Quest 无线调试服务发现提示：" + discoveryError.get());
            }
            return null;
        }
        try {
            // Waiting ends on the first match or after 15 s. An interrupt ends it early and
            // restores the flag, and a port found before that is still returned.
            latch.await(NSD_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Stopped in finally, so listeners and the multicast lock are released on every path,
            // including an interrupt.
            session.stop();
        }
        // Discovery errors are shown only when no port was found.
        if (foundPort.get() <= 0 && progress != null && !discoveryError.get().isEmpty()) {
            report(progress, "Quest 无线调试服务发现提示：" + discoveryError.get());
        }
        return foundPort.get() > 0 ? new DiscoveredPort(foundHost.get(), foundPort.get()) : null;
    }

    /**
     * Runs adb connect up to twice, 400 ms apart. It then polls adb devices -l until the transport
     * for this endpoint is in state "device" and a shell echo returns the marker. On success it
     * returns the serial adb lists, which can differ from endpoint when the match was by port
     * only. Every command's output is appended to one log in the returned Result.
     */
    private static TransportResult connectAndWait(Context context, String endpoint, Progress progress) {
        report(progress, "正在连接 Quest Wireless debugging：" + endpoint);
        StringBuilder output = new StringBuilder();
        Result connect = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            connect = adbConnect(context, endpoint);
            appendOutput(output, "adb connect " + endpoint + ": " + connect.detail());
            if (connect.success) break;
            if (attempt == 0) sleepQuietly(400L);
        }
        // connect stays null only if the loop body never ran.
        if (connect == null || !connect.success) {
            return new TransportResult("", Result.commandFailure(
                    connect == null ? "ADB 连接命令未执行"
                            : "ADB 连接失败（请确认无线调试仍开启）：" + connect.message,
                    connect == null ? -1 : connect.exitCode, output.toString()));
        }

        // 最近一次执行的命令结果，用于超时后的退出码
        Result last = connect;
        // The deadline is checked only before each round. One round can spend up to 6 s listing
        // devices and 12 s probing the shell, so the loop can run past 12 s.
        long deadline = System.currentTimeMillis() + 12000L;
        String lastState = "";
        while (System.currentTimeMillis() <= deadline) {
            Result devices = run(context, 6000, "devices", "-l");
            // Tracked so that a timeout reports the exit code of the last command run rather than
            // that of adb connect.
            last = devices;
            appendOutput(output, "adb devices -l: " + devices.output);
            TransportState transport = findTransportState(devices.output, endpoint);
            String state = transport == null ? "<missing>" : transport.state;
            // Progress is reported only when the state changes. For example, unauthorized followed
            // by device gives two lines, however many polls happen.
            if (!state.equals(lastState)) {
                if ("unauthorized".equals(state)) {
                    report(progress, "等待 Quest 确认本机 ADB 授权…");
                } else if ("offline".equals(state)) {
                    report(progress, "Quest ADB transport 暂时离线，正在重试…");
                } else if ("device".equals(state)) {
                    report(progress, "Quest ADB transport 已上线，正在检查 shell…");
                } else {
                    report(progress, "等待 Quest ADB transport 注册…");
                }
                lastState = state;
            }
            // A transport in "device" state is not enough. The shell echo must print the marker,
            // otherwise polling continues.
            if (transport != null && "device".equals(transport.state)) {
                Result probe = run(context, 12000, "-s", transport.serial,
                        "shell", "echo", "quest_adb_ready");
                last = probe;
                appendOutput(output, "adb shell " + transport.serial + ": " + probe.detail());
                if (probe.success && probe.output.contains("quest_adb_ready")) {
                    return new TransportResult(transport.serial, Result.success(
                            1, "ADB shell 已就绪", output.toString()));
                }
            }
            sleepQuietly(500L);
        }
        String detail;
        // The failure text follows the last observed state. "<missing>" or any other state gets
        // the generic "connect returned but transport not up" text.
        if ("unauthorized".equals(lastState)) {
            detail = "ADB 设备未授权：请在 Quest 中确认“允许 USB/ADB 调试”，再重试";
        } else if ("offline".equals(lastState)) {
            detail = "ADB 设备处于 offline：请关闭后重新开启无线调试，再重试";
        } else {
            detail = "ADB connect 已返回但 transport 未上线；可能需要首次配对/授权";
        }
        return new TransportResult("", Result.commandFailure(detail,
                last.exitCode, output.toString()));
    }

    private static TransportState findTransportState(String devicesOutput, String targetEndpoint) {
        if (devicesOutput == null || devicesOutput.trim().isEmpty()) return null;
        String targetPort = endpointPort(targetEndpoint);
        TransportState samePort = null;
        for (String line : devicesOutput.split("\\r?\\n")) {
            String trimmed = line == null ? "" : line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("List of devices")) continue;
            String[] parts = trimmed.split("\\s+");
            if (parts.length < 2) continue;
            String serial = parts[0];
            String state = parts[1];
            TransportState transport = new TransportState(serial, state);
            if (serial.equals(targetEndpoint)) return transport;
            if (samePort(serial, targetPort) && samePort == null) samePort = transport;
        }
        return samePort;
    }

    /**
     * Returns false when the target has no port, so an endpoint without ":port" can only match a
     * serial exactly.
     */
    private static boolean samePort(String serial, String targetPort) {
        return targetPort != null && !targetPort.isEmpty() && targetPort.equals(endpointPort(serial));
    }

    private static String endpointPort(String endpoint) {
        if (endpoint == null) return "";
        String value = endpoint.trim();
        int separator = value.lastIndexOf(':');
        return separator >= 0 && separator + 1 < value.length()
                ? value.substring(separator + 1) : "";
    }

    /**
     * Restores the interrupt flag instead of throwing. While the flag is set, later sleeps in the
     * same loop return at once, so polling goes on without pauses.
     */
    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * adb connect and pair can exit 0 while printing a failure. A successful result whose output
     * contains one of these phrases becomes a commandFailure with the given message, keeping its
     * exit code and output. Matching is case-insensitive through Locale.US lowercasing. Failed or
     * null results pass through unchanged.
     */
    private static Result normalizeAdbNetworkResult(Result result, String commandFailureMessage) {
        if (result == null || !result.success) return result;
        String output = result.output == null ? "" : result.output.toLowerCase(Locale.US);
        if (output.contains("failed to connect")
                || output.contains("connection refused")
                || output.contains("failed to authenticate")
                || output.contains("unable to connect")
                || output.contains("cannot connect")
                || output.contains("no route to host")
                || output.contains("failed to pair")) {
            return Result.commandFailure(commandFailureMessage, result.exitCode, result.output);
        }
        return result;
    }

    static Result connectAndGrant(Context context, String host, int pairPort,
                                  String pairingCode, int connectPort, Progress progress) {
        String validation = validateConnection(host, pairPort, pairingCode, connectPort);
        if (!validation.isEmpty()) return Result.failure(validation);
        String normalizedHost = host.trim();
        String connectWithHost = endpoint(normalizedHost, connectPort);
        if (pairPort > 0) {
            report(progress, "正在通过内置 ADB 配对 Wireless debugging…");
            Result pair = normalizeAdbNetworkResult(
                    run(context, PAIR_TIMEOUT_MS, "pair", endpoint(normalizedHost, pairPort), pairingCode),
                    "ADB pair 输出失败");
            if (!pair.success && !isLoopback(normalizedHost)) {
                pair = normalizeAdbNetworkResult(
                        run(context, PAIR_TIMEOUT_MS, "pair", endpoint("127.0.0.1", pairPort), pairingCode),
                        "ADB pair 输出失败");
                // After a loopback pairing retry, the connect step also uses loopback.
                normalizedHost = "127.0.0.1";
            }
            if (!pair.success) {
                return Result.commandFailure(
                        "ADB 配对失败（请检查配对端口和六位配对码）：" + pair.message,
                        pair.exitCode, pair.output);
            }
            // Rebuilt because normalizedHost may now be loopback.
            connectWithHost = endpoint(normalizedHost, connectPort);
        }

        TransportResult connection = connectAndWait(context, connectWithHost, progress);
        if (!connection.result.success && !isLoopback(normalizedHost)) {
            connectWithHost = endpoint("127.0.0.1", connectPort);
            connection = connectAndWait(context, connectWithHost, progress);
            normalizedHost = "127.0.0.1";
        }
        if (!connection.result.success) return connection.result;
        // Uses the endpoint string when the transport result carries no serial.
        String serialToUse = connection.serial.isEmpty() ? connectWithHost : connection.serial;
        // Saved before the grant, so later calls can reuse the serial even when granting fails.
        saveConnection(context, normalizedHost, pairPort, connectPort, serialToUse);
        Result permission = grantSecureSettings(context, serialToUse, progress);
        // The permission is checked again in this process rather than relying on pm grant exiting
        // 0.
        if (permission.success
                && context.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED) {
            return Result.success("内置 ADB 已连接并已授予 WRITE_SECURE_SETTINGS")
                    .withOutput(permission.output);
        }
        return Result.success(permission.success
                ? "ADB 已连接；WRITE_SECURE_SETTINGS 尚未生效"
                : "ADB 已连接；自动授予 WRITE_SECURE_SETTINGS 失败，请执行面板中的授权命令")
                .withOutput(permission.output);
    }

    /** 通过 adb shell pm grant 为本应用授予 WRITE_SECURE_SETTINGS。 */
    static Result grantSecureSettings(Context context, String serial, Progress progress) {
        // Runs pm grant for this app's own package through the given serial. A non-zero exit
        // becomes a failure carrying adb's output; a success returns run's result unchanged.
        if (serial == null || serial.trim().isEmpty()) return Result.failure("尚未连接内置 ADB");
        report(progress, "正在通过 adb shell 授予 WRITE_SECURE_SETTINGS…");
        Result result = run(context, COMMAND_TIMEOUT_MS, "-s", serial.trim(), "shell", "pm", "grant",
                context.getPackageName(), android.Manifest.permission.WRITE_SECURE_SETTINGS);
        if (!result.success) {
            return Result.commandFailure("adb shell pm grant 失败", result.exitCode, result.output);
        }
        return result;
    }

    /**
     * Alias of ensureConnected for callers outside this class.
     */
    static Result ensureReady(Context context, Progress progress) {
        return ensureConnected(context, progress);
    }

    /**
     * The path is wrapped in single quotes after shellQuote, so spaces and quotes stay part of one
     * argument; "/sdcard/My Mods" becomes mkdir -p '/sdcard/My Mods'.
     */
    static Result prepareDirectory(Context context, String serial, String path) {
        if (serial == null || serial.trim().isEmpty() || path == null || path.trim().isEmpty()) {
            return Result.failure("内置 ADB 目录参数为空");
        }
        return run(context, COMMAND_TIMEOUT_MS, "-s", serial.trim(), "shell",
                "mkdir -p '" + shellQuote(path) + "'");
    }

    /**
     * Requires source to be an existing regular file. It uses a 600000 ms (10 min) limit instead
     * of the 25 s command timeout.
     */
    static Result pushFile(Context context, String serial, File source, String destination, Progress progress) {
        if (source == null || !source.isFile()) return Result.failure("找不到 MOD 本地文件");
        if (serial == null || serial.trim().isEmpty() || destination == null || destination.trim().isEmpty()) {
            return Result.failure("内置 ADB 文件路径为空");
        }
        report(progress, "正在通过本机 ADB 部署 MOD：" + source.getName());
        return run(context, 600000L, "-s", serial.trim(), "push", source.getAbsolutePath(), destination);
    }

    /**
     * serial must be non-null, since it is trimmed directly. Mode 644 gives the owner read and
     * write and everyone else read.
     */
    static Result chmodFile(Context context, String serial, String destination) {
        return run(context, COMMAND_TIMEOUT_MS, "-s", serial.trim(), "shell",
                "chmod 644 '" + shellQuote(destination) + "'");
    }

    /**
     * serial must be non-null. On success, output holds the size in bytes printed by stat -c %s.
     */
    static Result remoteFileSize(Context context, String serial, String destination) {
        return run(context, COMMAND_TIMEOUT_MS, "-s", serial.trim(), "shell",
                "stat -c %s '" + shellQuote(destination) + "'");
    }

    /**
     * Reuses the saved serial when a shell echo answers within 12 s and returns that probe's
     * result. Otherwise, or when nothing is saved, it clears the saved data and runs the full
     * connectLocalAndGrant flow.
     */
    private static Result ensureConnected(Context context, Progress progress) {
        String serial = savedSerial(context);
        if (serial.isEmpty()) {
            // 没有保存的设备时自动发现并连接，不使用配对码。
            return connectLocalAndGrant(context, progress);
        }
        Result ready = run(context, 12000L, "-s", serial, "shell", "echo", "quest_adb_ready");
        if (ready.success && ready.output.contains("quest_adb_ready")) return ready;
        report(progress, "内置 ADB 已离线，重新启用并连接本机 ADB…");
        clearSavedConnection(context);
        return connectLocalAndGrant(context, progress);
    }

    /**
     * Order: validate, connect, best-effort grant, Settings.Global write (non-fatal), then setprop
     * (fatal). The shell is restarted only for texture values. The returned count is the number of
     * known keys, not of values written.
     */
    static Result apply(Context context, Map<String, String> settings, Progress progress) {
        String validation = QuestPerformance.validate(settings);
        if (!validation.isEmpty()) return Result.failure(validation);
        Result connection = ensureConnected(context, progress);
        // A failed connection is returned as is, with its own message and output.
        if (!connection.success) return connection;
        // The serial is read back from preferences, because the connection flows store it there
        // rather than return it.
        String serial = savedSerial(context);
        if (serial.isEmpty()) return Result.failure("内置 ADB 连接后没有保存有效设备");

        // A failed grant is only reported, because the setprop path below does not need the
        // permission.
        Result permission = grantSecureSettings(context, serial, progress);
        if (!permission.success) {
            // pm grant 失败不中断，继续走 setprop 路径。
            report(progress, "自动 pm grant 未成功，继续使用 adb shell setprop 兼容路径…");
        }

        report(progress, "ZenreLix 兼容路径：通过 Settings.Global 通道写入…");
        final Result settingsResult;
        // Writes in-process when this app holds the permission now; otherwise it uses one adb
        // shell settings command per key.
        if (context.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED) {
            QuestPerformance.ApplyResult applied = QuestPerformance.applyGlobal(context, settings);
            settingsResult = applied.success
                    ? Result.success(0, "Settings.Global 进程内写入成功", "")
                    : Result.failure("Settings.Global 进程内写入失败：" + applied.message);
        } else {
            report(progress, "应用没有 WRITE_SECURE_SETTINGS，改用 adb shell settings…");
            settingsResult = writeSettingsDirect(context, serial, settings);
        }
        // Non-fatal: only the final description records that the settings write was not confirmed.
        if (!settingsResult.success) {
            report(progress, "Settings.Global 写入失败，继续尝试 setprop…");
        }

        report(progress, "ZenreLix 兼容路径：通过 adb shell 应用 setprop…");
        Result propertyResult = writePropertiesDirect(context, serial, settings, progress);
        // setprop failure is fatal. The settings output is appended so both channels appear in one
        // log.
        if (!propertyResult.success) {
            return Result.commandFailure("内置 ADB setprop 失败", propertyResult.exitCode,
                    propertyResult.output + "\nSettings.Global: " + settingsResult.output);
        }

        String output = (permission.output == null ? "" : permission.output) + "\n"
                + settingsResult.output + "\n" + propertyResult.output;
        String description = (settingsResult.success
                ? "内置 ADB（Settings.Global + setprop）" : "内置 ADB（setprop 成功；Settings.Global 未确认）")
                + "；" + propertyResult.message;
        // Only texture settings trigger force-stopping the shell environment package. If that stop
        // fails, the failure is noted in description and output, but apply still succeeds.
        if (QuestPerformance.hasTextureSettings(settings)) {
            report(progress, "纹理分辨率已写入，正在重启 Horizon Shell 使新 eye buffer 生效…");
            Result shellRestart = run(context, COMMAND_TIMEOUT_MS, "-s", serial, "shell",
                    "am", "force-stop", "com.oculus.shellenv");
            if (shellRestart.success) {
                description += " + 已重启 Horizon Shell";
            } else {
                description += "；Horizon Shell 重启失败，请重启游戏/头显";
                output += "\nHorizon Shell: " + shellRestart.detail();
            }
        }
        return Result.success(QuestPerformance.keys().size(), description, output);
    }

    /**
     * Needs a working connection first. am kill-all asks the system to kill background processes,
     * and count 1 marks one request sent.
     */
    static Result cleanBackgroundMemory(Context context, Progress progress) {
        Result connection = ensureConnected(context, progress);
        if (!connection.success) return connection;
        String serial = savedSerial(context);
        if (serial.isEmpty()) return Result.failure("本机 ADB 连接后没有保存有效设备");
        report(progress, "正在请求 Quest 清理后台进程…");
        Result result = run(context, COMMAND_TIMEOUT_MS,
                "-s", serial, "shell", "am", "kill-all");
        if (!result.success) {
            return Result.commandFailure("Quest 后台进程清理失败", result.exitCode, result.output);
        }
        return Result.success(1, "已请求清理 Quest 后台进程", result.output);
    }

    /**
     * All checks run before connecting, so a refused package never starts adb. The name needs at
     * least two dot-separated segments of letters, digits or underscores: "com.example.app"
     * passes, while "example" and "com..app" fail.
     */
    static Result forceStopPackage(Context context, String packageName, Progress progress) {
        if (packageName == null || !packageName.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) {
            return Result.failure("应用包名无效");
        }
        // This app's own package is refused.
        if (packageName.equals(context.getPackageName())) {
            return Result.failure("不能关闭 Pavlov 国服助手自身");
        }
        try {
            // System, persistent and updated-system apps are refused by flag. A name that is not
            // installed is refused because getApplicationInfo throws.
            ApplicationInfo target = context.getPackageManager().getApplicationInfo(packageName, 0);
            int protectedFlags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_PERSISTENT
                    | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
            if ((target.flags & protectedFlags) != 0) {
                return Result.failure("系统或持久化应用已保护，不能单独关闭");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            return Result.failure("找不到要关闭的应用");
        } catch (Exception e) {
            return Result.failure("无法验证应用安全属性：" + e.getMessage());
        }
        // Fixed deny list, checked after the flag test. It also covers the game package that
        // restartPavlov stops.
        if ("android".equals(packageName) || "com.android.systemui".equals(packageName)
                || "com.android.settings".equals(packageName)
                || "com.oculus.vrshell".equals(packageName)
                || "com.oculus.shellenv".equals(packageName)
                || "com.oculus.systemdriver".equals(packageName)
                || "com.oculus.guardian".equals(packageName)
                || "com.oculus.horizon".equals(packageName)
                || "com.vankrupt.pavlov".equals(packageName)) {
            return Result.failure("系统核心组件已保护，不能单独关闭");
        }
        Result connection = ensureConnected(context, progress);
        if (!connection.success) return connection;
        String serial = savedSerial(context);
        if (serial.isEmpty()) return Result.failure("本机 ADB 连接后没有保存有效设备");
        report(progress, "正在关闭应用：" + packageName);
        Result result = run(context, COMMAND_TIMEOUT_MS,
                "-s", serial, "shell", "am", "force-stop", packageName);
        if (!result.success) {
            return Result.commandFailure("关闭应用失败", result.exitCode, result.output);
        }
        return Result.success(1, "已关闭 " + packageName, result.output);
    }

    /**
     * Puts or deletes each known key through adb shell settings, one process per key; a blank or
     * missing value deletes the key. It continues after failures, logs every key's detail and
     * reports the first failure's exit code.
     */
    private static Result writeSettingsDirect(Context context, String serial, Map<String, String> settings) {
        StringBuilder output = new StringBuilder();
        Result firstFailure = null;
        for (String key : QuestPerformance.keys()) {
            String value = settings.get(key);
            Result result;
            if (value == null || value.trim().isEmpty()) {
                result = run(context, COMMAND_TIMEOUT_MS,
                        "-s", serial, "shell", "settings", "delete", "global", key);
            } else {
                result = run(context, COMMAND_TIMEOUT_MS,
                        "-s", serial, "shell", "settings", "put", "global", key, value.trim());
            }
            appendOutput(output, key + ": " + result.detail());
            if (!result.success && firstFailure == null) firstFailure = result;
        }
        if (firstFailure != null) {
            return Result.commandFailure("adb shell Settings.Global 写入失败",
                    firstFailure.exitCode, output.toString());
        }
        return Result.success(0, "adb shell Settings.Global 写入成功", output.toString());
    }

    /**
     * Runs one setprop per key and stops at the first failure. FORCE_DISPLAY_SCALING comes first,
     * but only when the map contains it; when absent it is not written at all, because the loop
     * below excludes it. Every other known key follows in keys() order, present in the map or not.
     */
    private static Result writePropertiesDirect(Context context, String serial,
                                                Map<String, String> settings, Progress progress) {
        StringBuilder output = new StringBuilder();
        List<String> keys = new ArrayList<>();
        // forceDisplayScaling 若在请求中出现则最先写入。
        if (settings.containsKey(QuestPerformance.FORCE_DISPLAY_SCALING)) {
            keys.add(QuestPerformance.FORCE_DISPLAY_SCALING);
        }
        for (String key : QuestPerformance.keys()) {
            if (!QuestPerformance.FORCE_DISPLAY_SCALING.equals(key)) keys.add(key);
        }
        boolean wroteAny = false;
        for (String key : keys) {
            String value = settings.get(key);
            Result result;
            // Empty values are sent as a single shell string with an explicit "" argument. adb
            // shell joins its arguments into one command line, so a bare empty argument would
            // vanish.
            if (value == null || value.trim().isEmpty()) {
                // 未提供值时 forceDisplayScaling 写 0，其余属性写空字符串。
                result = QuestPerformance.FORCE_DISPLAY_SCALING.equals(key)
                        ? run(context, COMMAND_TIMEOUT_MS,
                        "-s", serial, "shell", "setprop", key, "0")
                        : run(context, COMMAND_TIMEOUT_MS,
                        "-s", serial, "shell", "setprop '" + shellQuote(key) + "' \"\"");
            } else {
                result = run(context, COMMAND_TIMEOUT_MS,
                        "-s", serial, "shell", "setprop", key, value.trim());
            }
            if (!result.success) {
                appendOutput(output, key + ": " + result.detail());
                return Result.commandFailure("setprop 失败（" + key + "）",
                        result.exitCode, output.toString());
            }
            // Reported once, after the first successful write.
            if (!wroteAny && progress != null) progress.report("setprop 已开始逐项写入…");
            wroteAny = true;
        }

        // 写入后回读 layerFilter，与期望值不一致即报失败。
        String expectedLayerFilter = settings.get(QuestPerformance.LAYER_FILTER);
        // Runs only when the map holds a layer filter value. Both sides are trimmed, so an
        // expected " abc " matches "abc". A failed getprop counts as an empty actual value and
        // fails the check.
        if (expectedLayerFilter != null) {
            Result actual = readRuntimeProperty(context, serial, QuestPerformance.LAYER_FILTER);
            String actualValue = actual.success ? actual.output.trim() : "";
            appendOutput(output, "运行时校验 debug.oculus.layerFilter="
                    + (actualValue.isEmpty() ? "<空>" : actualValue));
            if (!actual.success || !actualValue.equals(expectedLayerFilter.trim())) {
                return Result.commandFailure(
                        "setprop 已执行但运行时 layerFilter 未达到期望值（期望 "
                                + (expectedLayerFilter.trim().isEmpty() ? "<空>"
                                : expectedLayerFilter.trim())
                                + "，实际 "
                                + (actualValue.isEmpty() ? "<空>" : actualValue) + ")",
                        actual.exitCode, output.toString());
            }
        }

        // The "nothing to write" message appears only when the key list is empty.
        return Result.success(0, wroteAny ? "adb shell setprop 写入并校验成功"
                        : "没有需要写入的 setprop", output.toString());
    }

    /**
     * Joins non-blank pieces with newlines; null or blank pieces add nothing.
     */
    private static void appendOutput(StringBuilder output, String text) {
        if (text == null || text.trim().isEmpty()) return;
        if (output.length() > 0) output.append('\n');
        output.append(text);
    }

    private static String buildSettingsScript(Map<String, String> settings) {
        StringBuilder script = new StringBuilder("set -e; ");
        for (String key : QuestPerformance.keys()) {
            if (script.length() > 7) script.append("; ");
            String value = settings.get(key);
            if (value == null || value.trim().isEmpty()) {
                script.append("settings delete global '").append(shellQuote(key)).append("' || true");
            } else {
                script.append("settings put global '").append(shellQuote(key)).append("' '")
                        .append(shellQuote(value.trim())).append("'");
            }
        }
        return script.toString();
    }

    /**
     * Returns "" when valid, else the first error. The host must be 1–128 characters from letters,
     * digits and ". _ : [ ] -". The pair port may be 0–65535, with 0 meaning no pairing, and the
     * connect port must be 1–65535. A code needs a pair port and a pair port needs a code: pair 0
     * with "123456" and pair 37000 with "" are both rejected.
     */
    private static String validateConnection(String host, int pairPort, String pairingCode, int connectPort) {
        if (host == null) return "ADB 主机不能为空";
        String value = host.trim();
        if (value.isEmpty() || value.length() > 128 || !value.matches("[A-Za-z0-9._:\\[\\]-]+")) {
            return "ADB 主机地址格式不正确";
        }
        if (pairPort < 0 || pairPort > 65535 || connectPort < 1 || connectPort > 65535) {
            return "ADB 端口必须在 1-65535（已配对时配对端口可填 0）";
        }
        if (pairPort > 0 && (pairingCode == null || !pairingCode.trim().matches("[0-9]{6}"))) {
            return "ADB 配对码必须是六位数字";
        }
        if (pairPort == 0 && pairingCode != null && !pairingCode.trim().isEmpty()) {
            return "填写配对码时必须同时填写配对端口";
        }
        return "";
    }

    /**
     * Only these four text forms count as loopback. Any other 127.x address, or a name that
     * resolves to loopback, is treated as remote and gets a loopback retry.
     */
    private static boolean isLoopback(String host) {
        String value = host == null ? "" : host.trim();
        return "127.0.0.1".equals(value) || "localhost".equalsIgnoreCase(value)
                || "[::1]".equals(value) || "::1".equals(value);
    }

    /**
     * Turns WifiInfo's int address into dotted text, reading the first octet from the lowest byte:
     * 0x6401A8C0 gives 192.168.1.100. No Wi-Fi, an address of 0, or any exception gives "".
     */
    private static String localWifiHost(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connection = wifi == null ? null : wifi.getConnectionInfo();
            int address = connection == null ? 0 : connection.getIpAddress();
            if (address == 0) return "";
            return (address & 0xff) + "." + ((address >> 8) & 0xff) + "."
                    + ((address >> 16) & 0xff) + "." + ((address >> 24) & 0xff);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String endpoint(String host, int port) {
        String value = host.trim();
        if (value.contains(":") && !value.startsWith("[")) value = "[" + value + "]";
        return value + ":" + port;
    }

    /**
     * The stored serial is what ensureConnected and later operations pass to -s.
     */
    private static void saveConnection(Context context, String host, int pairPort,
                                       int connectPort, String serial) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(HOST, host.trim()).putInt(PAIR_PORT, pairPort)
                .putInt(CONNECT_PORT, connectPort).putString(SERIAL, serial).apply();
    }

    /**
     * Looks up libadb.so in nativeLibraryDir. If it cannot be executed, the method tries to set
     * the execute bit for all users, then throws IOException if it still cannot run.
     */
    private static File executable(Context context) throws IOException {
        File binary = new File(context.getApplicationInfo().nativeLibraryDir, ADB_BINARY_NAME);
        if (!binary.isFile()) throw new IOException("APK 未提取 arm64 内置 ADB：" + binary.getAbsolutePath());
        if (!binary.canExecute()) binary.setExecutable(true, false);
        if (!binary.canExecute()) {
            throw new IOException("nativeLibraryDir 中的内置 ADB 没有可执行权限：" + binary.getAbsolutePath());
        }
        return binary;
    }

    /**
     * Runs one adb command with the embedded binary and waits up to timeoutMillis. stderr is
     * merged into stdout and read on a separate thread, so a full pipe cannot stall the process.
     * On timeout the process is destroyed, forcibly after 2 more seconds, and a failure with code
     * -1 and the output so far is returned. Exit 0 is success, any other code a commandFailure,
     * and exceptions become a failure.
     */
    private static Result run(Context context, long timeoutMillis, String... args) {
        Process process = null;
        Thread reader = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            File binary = executable(context);
            List<String> command = new ArrayList<>();
            command.add(binary.getAbsolutePath());
            for (String arg : args) command.add(arg);
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
            // adb keeps its key pair under HOME/.android, so this app-private directory keeps the
            // same adb identity across runs.
            File home = new File(context.getFilesDir(), "quest-adb-home");
            if (!home.exists() && !home.mkdirs()) throw new IOException("无法创建 ADB 工作目录");
            builder.environment().put("HOME", home.getAbsolutePath());
            builder.environment().put("ANDROID_ADB_HOME", home.getAbsolutePath());
            // 内置 adb server 使用独立端口。
            builder.environment().put("ANDROID_ADB_SERVER_PORT", ADB_SERVER_PORT);
            builder.environment().put("ADB_SERVER_SOCKET", "tcp:localhost:" + ADB_SERVER_PORT);
            builder.environment().put("ANDROID_ADB_SERVER_ADDRESS", "127.0.0.1");
            process = builder.start();
            InputStream processOutput = process.getInputStream();
            reader = new Thread(() -> copy(processOutput, output), "quest-adb-output");
            reader.start();
            boolean finished = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
            if (!finished) {
                process.destroy();
                if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly();
                return Result.commandFailure("内置 ADB 命令超时", -1, output.toString("UTF-8"));
            }
            // Waits briefly for the reader so output written just before exit is captured.
            reader.join(2000L);
            String text = output.toString("UTF-8");
            int code = process.exitValue();
            if (code != 0) return Result.commandFailure("ADB 命令返回失败", code, text);
            return new Result(true, code, "ADB 命令成功", text, 0);
        } catch (Exception e) {
            return Result.failure("内置 ADB 不可用：" + e.getMessage());
        } finally {
            // Runs on every path: it interrupts a reader still running and destroys a process left
            // alive by an exception.
            if (reader != null && reader.isAlive()) reader.interrupt();
            if (process != null && process.isAlive()) process.destroy();
        }
    }

    /**
     * Copies until end of stream, then closes it. A read error ends the copy silently and keeps
     * what was read.
     */
    private static void copy(InputStream input, ByteArrayOutputStream output) {
        try (InputStream closable = input) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = closable.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Host and port from discovery or manual input; the constructor maps a null host to "".
     */
    private static final class DiscoveredPort {
        final String host;
        final int port;

        DiscoveredPort(String host, int port) {
            this.host = host == null ? "" : host;
            this.port = port;
        }
    }

    /**
     * Owns the NSD listeners and the multicast lock for one discovery run. discover can be called
     * several times before stop(), and stop() runs its teardown at most once.
     */
    static final class DiscoverySession {
        private final NsdManager manager;
        private final WifiManager.MulticastLock multicastLock;
        private final List<NsdManager.DiscoveryListener> listeners = new ArrayList<>();
        private boolean stopped;

        private DiscoverySession(
                NsdManager manager,
                WifiManager.MulticastLock multicastLock
        ) {
            this.manager = manager;
            this.multicastLock = multicastLock;
        }

        /**
         * A service name is added to resolving before it is resolved, so repeated onServiceFound
         * calls for one name trigger a single resolve. A failed resolve removes the name so a
         * later announcement can retry. A successful one keeps it, so that name is not resolved
         * again in this session.
         */
        private void discover(String serviceType, DiscoveryCallback callback) {
            final Set<String> resolving = new HashSet<>();
            NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
                @Override public void onStartDiscoveryFailed(String type, int code) {
                    if (callback != null) {
                        callback.onError("NSD 开始发现失败（" + code + "）");
                    }
                }
                @Override public void onStopDiscoveryFailed(String type, int code) {}
                @Override public void onDiscoveryStarted(String type) {}
                @Override public void onServiceLost(NsdServiceInfo serviceInfo) {}
                @Override public void onDiscoveryStopped(String type) {}

                @Override
                public void onServiceFound(NsdServiceInfo serviceInfo) {
                    if (serviceInfo == null || serviceInfo.getServiceName() == null) return;
                    synchronized (resolving) {
                        if (!resolving.add(serviceInfo.getServiceName())) return;
                    }
                    try {
                        manager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                            @Override public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                                if (info != null) {
                                    synchronized (resolving) { resolving.remove(info.getServiceName()); }
                                }
                            }

                            @Override
                            public void onServiceResolved(NsdServiceInfo resolved) {
                                if (resolved == null) return;
                                InetAddress host = resolved.getHost();
                                // Resolved entries without a host or a positive port are dropped
                                // silently.
                                if (callback != null && host != null && resolved.getPort() > 0) {
                                    callback.onFound(serviceType, host.getHostAddress(), resolved.getPort());
                                }
                            }
                        });
                    } catch (Exception ignored) {
                        synchronized (resolving) { resolving.remove(serviceInfo.getServiceName()); }
                    }
                }
            };
            // Added before discoverServices, so stop() also tries to stop a listener whose start
            // failed; any exception from that attempt is ignored.
            listeners.add(listener);
            try {
                manager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener);
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError("NSD 发现失败：" + e.getMessage());
                }
            }
        }

        void stop() {
            // Setting the flag under the lock makes repeated or concurrent stop calls run the
            // teardown once.
            synchronized (this) {
                if (stopped) return;
                stopped = true;
            }
            for (NsdManager.DiscoveryListener listener : listeners) {
                try { manager.stopServiceDiscovery(listener); } catch (Exception ignored) {}
            }
            // The isHeld check skips release when acquire never ran or failed.
            if (multicastLock != null && multicastLock.isHeld()) {
                try {
                    multicastLock.release();
                } catch (Exception ignored) {
                    // 组播锁仅用于 mDNS 监听，释放失败时忽略。
                }
            }
        }
    }

    /**
     * An empty serial means no usable transport was found; result carries the message and log
     * either way.
     */
    private static final class TransportResult {
        final String serial;
        final Result result;

        TransportResult(String serial, Result result) {
            this.serial = serial == null ? "" : serial;
            this.result = result;
        }
    }

    /**
     * One parsed adb devices line: its serial and its state, such as "device", "offline" or
     * "unauthorized".
     */
    private static final class TransportState {
        final String serial;
        final String state;

        TransportState(String serial, String state) {
            this.serial = serial;
            this.state = state;
        }
    }

    /**
     * Escapes single quotes for use inside a single-quoted shell word: a'b becomes a'\''b, so
     * '...' around it gives the literal a'b. Other characters are untouched, so the result is only
     * valid inside single quotes.
     */
    static String shellQuote(String value) {
        return value.replace("'", "'\\''");
    }

    private static void report(Progress progress, String message) {
        if (progress != null) progress.report(message);
    }

    /**
     * Keeps the tail of trimmed text longer than 1200 characters. For example, 1500 characters
     * keep characters 300 to 1499.
     */
    private static String trimOutput(String value) {
        String clean = value == null ? "" : value.trim();
        return clean.length() > 1200 ? clean.substring(clean.length() - 1200) : clean;
    }
}
