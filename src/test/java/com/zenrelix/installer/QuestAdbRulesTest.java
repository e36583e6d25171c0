/*
 * Calls QuestAdb, QuestPerformance and ShizukuObb directly, with no activity, against the
 * QuestHost set up before each test. Host files such as connect_ports, paired, transport_host,
 * offline_after and props are written first to steer the simulated device into fallback and retry
 * paths. Progress messages go to report, which appends them under a lock to one shared buffer that
 * the tests then search.
 */
package com.zenrelix.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import questhost.QuestHost;

/** The connection, apply and shell rules that the ADB and Shizuku jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class QuestAdbRulesTest {
    private QuestHost host;
    private Application app;
    private final StringBuilder progress = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        host = QuestHost.install();
        app = RuntimeEnvironment.getApplication();
    }

    private void report(String message) {
        synchronized (progress) {
            progress.append(message).append('\n');
        }
    }

    @Test
    public void fallsBackTo5555WhenDiscoveryFindsNothing() throws Exception {
        host.write("connect_ports", "5555\n");
        QuestAdb.Result result = QuestAdb.connectLocalAndGrant(app, this::report);
        assertTrue(result.detail(), result.success);
        assertEquals("127.0.0.1:5555", QuestAdb.savedSerial(app));
        assertTrue(progress.toString().contains("未通过 NSD 找到端口，尝试本机传统 ADB 端口 5555…"));
    }

    @Test
    public void connectOutputThatExitsZeroYetFailsFallsBackTo5555() throws Exception {
        // Without pairing, connect prints failed to authenticate yet exits zero; the result still
        // counts as a failure because its output is checked.
        host.delete("paired");
        QuestAdb.Result refused = QuestAdb.connectLocalAtPort(app, QuestHost.CONNECT_PORT, this::report);
        assertFalse(refused.success);
        assertTrue(refused.message, refused.message.startsWith("ADB 连接失败（请确认无线调试仍开启）：ADB connect 输出失败"));
        assertTrue(refused.output.contains("failed to authenticate"));

        // The announced port still refuses authentication, so the call falls back to 5555 even
        // though discovery found a port.
        host.write("connect_ports", QuestHost.CONNECT_PORT + "\n5555\n");
        QuestAdb.Result result = QuestAdb.connectLocalAndGrant(app, this::report);
        assertTrue(result.detail(), result.success);
        assertEquals("127.0.0.1:5555", QuestAdb.savedSerial(app));
        assertTrue(progress.toString().contains("NSD 已找到端口但连接未完成"));
    }

    @Test
    public void retriesOnLoopbackWhenAnnouncedHostRefuses() {
        host.announcedHost = "127.0.0.2";
        QuestAdb.Result result = QuestAdb.connectLocalAndGrant(app, this::report);
        assertTrue(result.detail(), result.success);
        assertEquals("127.0.0.1", QuestAdb.savedHost(app));
        assertEquals("127.0.0.1:" + QuestHost.CONNECT_PORT, QuestAdb.savedSerial(app));
    }

    @Test
    public void usesTransportListedUnderAnotherHostWithSamePort() throws Exception {
        // The transport is listed under localhost with the same port, and the serial saved is that
        // listed name.
        host.write("transport_host", "localhost");
        QuestAdb.Result result = QuestAdb.connectLocalAndGrant(app, this::report);
        assertTrue(result.detail(), result.success);
        assertEquals("localhost:" + QuestHost.CONNECT_PORT, QuestAdb.savedSerial(app));
    }

    @Test
    public void applyReconnectsOnceAfterDeviceOffline() throws Exception {
        assertTrue(QuestAdb.connectLocalAndGrant(app, null).success);
        // The host goes offline partway through the apply; the apply reports 离线, reconnects and
        // still sets both props.
        host.write("offline_after", "1");
        Map<String, String> values = new LinkedHashMap<>();
        values.put(QuestPerformance.CPU_LEVEL, "2");
        values.put(QuestPerformance.LAYER_FILTER, "8");
        QuestPerformance.ApplyResult result = QuestPerformance.applyViaEmbeddedAdb(app, values, this::report);
        assertTrue(result.message, result.success);
        assertTrue(progress.toString().contains("内置 ADB 已离线"));
        assertEquals("2", host.prop(QuestPerformance.CPU_LEVEL));
        assertEquals("8", host.prop(QuestPerformance.LAYER_FILTER));
    }

    @Test
    public void forceStopRefusesProtectedAndUnknownPackages() throws Exception {
        host.installApp("com.vankrupt.pavlov", "Pavlov", 0, 0, 0, 0, 0);
        host.installApp("com.oculus.browser", "Browser", ApplicationInfo.FLAG_SYSTEM, 0, 0, 0, 0);
        // Each refusal returns its own message before any command runs, so am.log stays empty.
        assertEquals("系统核心组件已保护，不能单独关闭", QuestAdb.forceStopPackage(app, "com.vankrupt.pavlov", null).message);
        assertEquals("系统或持久化应用已保护，不能单独关闭", QuestAdb.forceStopPackage(app, "com.oculus.browser", null).message);
        assertEquals("找不到要关闭的应用", QuestAdb.forceStopPackage(app, "com.example.absent", null).message);
        assertEquals("应用包名无效", QuestAdb.forceStopPackage(app, "nodot", null).message);
        assertEquals("不能关闭 Pavlov 国服助手自身", QuestAdb.forceStopPackage(app, app.getPackageName(), null).message);
        assertEquals("", host.read("am.log"));
    }

    @Test
    public void shizukuShellJoinsStderrAndStatReportsBadPathAsMinusOne() throws Exception {
        host.handShizuku(true).requestPermission(1);
        ShizukuObb shizuku = new ShizukuObb();
        assertTrue(shizuku.ensureConnected(app, this::report));
        StringBuilder output = new StringBuilder();
        // The exit code is returned as is; stdout and stderr are joined with a blank line between
        // them.
        assertEquals(3, shizuku.runShell("echo out; echo err >&2; exit 3", output));
        assertEquals("out\n\nerr\n", output.toString());
        output.setLength(0);
        assertEquals(0, shizuku.runShell("echo '  ' >&2", output));
        // Whitespace-only stderr is dropped, leaving the output empty.
        assertEquals("", output.toString());
        // The path holds a space and a single quote, so statSize must quote it correctly for the
        // shell.
        host.write("fs/sdcard/a b's.txt", "12345");
        assertEquals(5L, shizuku.statSize("/sdcard/a b's.txt"));
        assertEquals(-1L, shizuku.statSize("/sdcard/missing"));
    }

    @Test
    public void reapplyPrefersSavedSerialAdbThenShizukuThenGlobal() throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        values.put(QuestPerformance.GPU_LEVEL, "3");
        QuestPerformance.store(app, values);
        // With no ADB or Shizuku available, reapply writes only Settings.Global.
        assertEquals("Settings.Global", QuestPerformance.reapplySaved(app, null).message);

        host.handShizuku(true).requestPermission(1);
        // Once Shizuku is granted, reapply goes through it and sets the device prop.
        assertTrue(QuestPerformance.reapplySaved(app, null).message.startsWith("外部 Shizuku/setprop"));
        assertEquals("3", host.prop(QuestPerformance.GPU_LEVEL));

        assertTrue(QuestAdb.connectLocalAndGrant(app, null).success);
        host.write("props", "");
        // A saved ADB serial takes priority over Shizuku; props were cleared, so GPU level 3 can
        // only come from this reapply.
        assertTrue(QuestPerformance.reapplySaved(app, null).message.startsWith("内置 ADB（"));
        assertEquals("3", host.prop(QuestPerformance.GPU_LEVEL));

        QuestPerformance.setAutoReapplyEnabled(app, false);
        // Turning auto reapply off makes reapply do nothing, even with saved values.
        assertEquals("没有需要重应用的 Quest 性能设置", QuestPerformance.reapplySaved(app, null).message);
    }
}
