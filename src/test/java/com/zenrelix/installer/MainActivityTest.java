/*
 * Drives MainActivity under Robolectric through its visible UI against the simulated Quest. Each
 * test clicks views found by their exact text or hint, then checks both the screen and the host's
 * recorded state: props, am.log, connections and pushed files. Jobs finish off the main thread, so
 * every check goes through await. It idles the main looper and polls for up to 90 seconds; on
 * timeout it fails with the screen's text, which texts gathers through the screen supplier that
 * launch sets. File choosers are answered by pick. install reads the session's status receiver so
 * tests can feed it installer results.
 */
package com.zenrelix.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import questhost.QuestHost;

/** The app's jobs, each run from MainActivity against the simulated Quest. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The host:port serial the app is expected to save after connecting to the host's connect
     * port; status lines and the connections record are compared against it.
     */
    private static final String SERIAL = QuestHost.HOST + ":" + QuestHost.CONNECT_PORT;
    private QuestHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test sets up pairing, Shizuku or apps on this instance
        // before it launches the activity.
        host = QuestHost.install();
    }

    private MainActivity launch() {
        // setup runs create, start and resume, and visible attaches the window, so getDecorView
        // holds the views that find searches.
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Points the shared timeout report at this activity, so a failed await prints what this
        // screen showed.
        screen = () -> texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
        return activity;
    }

    // ---- the screen, performance settings and memory cleanup ----

    @Test
    public void opensWithAdbStatusCurrentValuesAndActions() {
        // Written before launch so the first read shows CPU level 4 as the selected segment.
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                QuestPerformance.CPU_LEVEL, "4");
        launch();
        assertTrue(find(activity.getWindow().getDecorView(), "内置 ADB：未连接") != null);
        assertTrue(segment("CPU 等级", "4").isSelected());
        assertFalse(segment("CPU 等级", "默认").isSelected());
        assertTrue(text(v -> v.getText().toString().startsWith("刷新率=")).contains("CPU=4"));
        // Each label must appear as a TextView's whole text; passing the label as the message
        // names whichever one is missing.
        for (String label : new String[] {"自动连接并授权", "配对并连接", "按端口连接", "触发授权提示", "查找端口",
                "断开并清除", "保存并应用（内置 ADB）", "通过 Shizuku 应用", "重启 Pavlov", "刷新状态", "内存清理",
                "部署 MOD（内置 ADB）", "复制 OBB（Shizuku）", "安装 APK", "卸载游戏"}) {
            assertTrue(label, find(activity.getWindow().getDecorView(), label) != null);
        }
    }

    @Test
    public void savesAndAppliesPerformanceValuesThroughEmbeddedAdb() throws Exception {
        launch();
        segment("CPU 等级", "3").performClick();
        segment("图层滤镜（MQSR）", "MQSR + 自动滤镜").performClick();
        assertTrue(segment("CPU 等级", "3").isSelected());
        // The summary line follows a segment click at once, before anything is saved.
        assertTrue(text(v -> v.getText().toString().startsWith("刷新率=")).contains("MQSR=MQSR + 自动滤镜"));
        field("纹理宽度（512-4096）").setText("1440");
        click("保存并应用（内置 ADB）");
        // awaitText returns the whole result line, so the later checks can read both its prefix
        // and its body.
        String result = awaitText(v -> v.getText().toString().startsWith("内置 ADB（"));
        assertTrue(result, result.contains("已重启 Horizon Shell"));
        assertEquals("3", host.prop(QuestPerformance.CPU_LEVEL));
        // The MQSR + 自动滤镜 segment reaches the device as the number 41, not as its label.
        assertEquals("41", host.prop(QuestPerformance.LAYER_FILTER));
        assertEquals("1440", host.prop(QuestPerformance.TEXTURE_WIDTH));
        // The embedded ADB apply force-stops com.oculus.shellenv, which the result reports as 已重启
        // Horizon Shell.
        assertTrue(host.read("am.log").contains("am force-stop com.oculus.shellenv"));
        assertTrue(result, result.startsWith("内置 ADB（Settings.Global + setprop）"));
        assertEquals("3", Settings.Global.getString(activity.getContentResolver(), QuestPerformance.CPU_LEVEL));
        // The Settings.Global value lands in the app's own resolver, while the host's settings
        // file never gets the key, so it was not written through the device shell.
        assertFalse(host.read("settings").contains(QuestPerformance.CPU_LEVEL));
    }

    @Test
    public void wrongFieldShowsValidationAndStoresNothing() {
        launch();
        // 100 is below the 512 lower bound shown in the hint.
        field("纹理宽度（512-4096）").setText("100");
        click("保存并应用（内置 ADB）");
        assertTrue(find(activity.getWindow().getDecorView(),
                QuestPerformance.TEXTURE_WIDTH + " 的值不在安全范围内：100") != null);
        // Validation fails before anything is stored, so no saved values exist afterwards.
        assertFalse(QuestPerformance.hasSavedValues(activity));
    }

    @Test
    public void bootReappliesSavedValuesWhenSwitchIsOn() throws Exception {
        launch();
        // The switch starts checked; clicking it twice proves that a click writes the preference
        // and leaves it on for the boot test.
        CheckBox auto = (CheckBox) find(activity.getWindow().getDecorView(), "开机自动重新应用");
        assertTrue(auto.isChecked());
        auto.performClick();
        assertFalse(QuestPerformance.isAutoReapplyEnabled(activity));
        auto.performClick();
        segment("GPU 等级", "2").performClick();
        click("保存并应用（内置 ADB）");
        awaitText(v -> v.getText().toString().startsWith("内置 ADB（"));
        // Clears the device props so that only the boot reapply can bring GPU level 2 back.
        host.write("props", "");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> "2".equals(host.prop(QuestPerformance.GPU_LEVEL)));
        assertEquals("2", Settings.Global.getString(activity.getContentResolver(), QuestPerformance.GPU_LEVEL));
        // The boot reapply does not force-stop the shell, unlike the manual apply earlier in this
        // test.
        assertFalse(host.read("am.log").contains("com.oculus.shellenv"));
    }

    @Test
    public void restartsPavlov() throws Exception {
        launchConnected();
        click("重启 Pavlov");
        awaitText(v -> v.getText().toString().startsWith("已停止 Pavlov"));
        assertTrue(host.read("am.log").contains("am force-stop com.vankrupt.pavlov"));
    }

    @Test
    public void restartWithoutConnectionSaysSo() {
        launch();
        click("重启 Pavlov");
        // No saved serial exists without a connect, so the restart stops at once with this
        // message.
        awaitText(v -> v.getText().toString().equals("没有可用的 ADB serial，无法重启 Pavlov"));
    }

    @Test
    public void showsLiveMetricsWithGpuReadThroughShizuku() throws Exception {
        // Shizuku is made available and permission is requested up front, so the refresh can read
        // GPU usage through it.
        host.handShizuku(true).requestPermission(1);
        launch();
        click("刷新状态");
        String metrics = awaitText(v -> v.getText().toString().startsWith("CPU 使用率："));
        assertTrue(metrics, metrics.contains("GPU 使用率：25.0%"));
        assertTrue(metrics, metrics.contains("电量：76%\n可用内存：3.0 GB / 8.0 GB"));
        assertTrue(metrics, metrics.contains("当前显示刷新率："));
    }

    @Test
    public void memoryDialogClosesSelectedAppAndCleansBackground() throws Exception {
        long now = System.currentTimeMillis();
        // installApp takes the package, label, flags, three byte sizes and a last-used time. Mod
        // Tool is 300 MB + 50 MB + 10 MB = 360 MB, used 2 hours ago; Pavlov is 2 GB + 1 GB = 3 GB.
        host.installApp("com.example.mod", "Mod Tool", 0, 300L << 20, 50L << 20, 10L << 20, now - 2 * 3600_000L);
        host.installApp("com.vankrupt.pavlov", "Pavlov", 0, 2L << 30, 1L << 30, 0, now - 3 * 86400_000L);
        host.installApp("com.oculus.system", "System", ApplicationInfo.FLAG_SYSTEM, 100L << 20, 0, 0, 0);
        launch();
        click("内存清理");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View root = dialog.getWindow().getDecorView();
        // Counts all three apps, including the hidden system one: 3 GB + 360 MB + 100 MB is about
        // 3.45 GB, shown as 3.4 GB.
        assertEquals("共 3 个应用，占用 3.4 GB", awaitIn(root, v -> v.getText().toString().startsWith("共 ")));
        // 3.0 of 8.0 GB is 37.5%, shown as 37%.
        assertTrue(find(root, "RAM：可用 3.0 GB / 总计 8.0 GB（可用 37%）") != null);
        CheckBox mod = row(root, "com.example.mod");
        assertTrue(mod.getText().toString().endsWith("\n360.0 MB · 最近 2 小时使用"));
        // Pavlov is marked 已保护 and its checkbox is disabled, so it cannot be selected for closing.
        assertTrue(row(root, "com.vankrupt.pavlov").getText().toString().endsWith("\n3.0 GB · 最近 3 天使用 · 已保护"));
        assertFalse(row(root, "com.vankrupt.pavlov").isEnabled());
        // System apps stay out of the list until 显示系统应用 is checked.
        assertTrue(row(root, "com.oculus.system") == null);
        ((CheckBox) find(root, "显示系统应用")).performClick();
        assertTrue(row(root, "com.oculus.system") != null);
        ((EditText) find(root, v -> v instanceof EditText)).setText("MOD T");
        assertTrue(row(root, "com.vankrupt.pavlov") == null);
        // Looked up again after filtering, so the click goes to the row now shown.
        mod = row(root, "com.example.mod");
        find(root, "关闭所选应用").performClick();
        // Closing with nothing checked only shows a prompt, and nothing reaches the host.
        assertTrue(find(root, "请先勾选要关闭的应用") != null);
        mod.performClick();
        find(root, "关闭所选应用").performClick();
        // The clean button stays disabled while the close runs and comes back when it finishes.
        assertFalse(find(root, "清理后台进程").isEnabled());
        awaitIn(root, v -> v.getText().toString().startsWith("已关闭 com.example.mod"));
        assertTrue(host.read("am.log").contains("am force-stop com.example.mod"));
        assertTrue(find(root, "清理后台进程").isEnabled());
        find(root, "清理后台进程").performClick();
        awaitIn(root, v -> v.getText().toString().startsWith("已请求清理 Quest 后台进程"));
        assertTrue(host.read("am.log").contains("am kill-all"));
    }

    // ---- the embedded ADB ----

    @Test
    public void connectsAutomaticallyToAnnouncedPortAndHoldsGrant() {
        launchConnected();
        awaitText(v -> v.getText().toString().startsWith("内置 ADB 已连接并已授予 WRITE_SECURE_SETTINGS"));
        // A successful auto-connect saves the announced connect port.
        assertEquals(QuestHost.CONNECT_PORT, QuestAdb.savedConnectPort(activity));
        // Clicking again while already connected still ends on the grant message.
        click("自动连接并授权");
        awaitText(v -> v.getText().toString().startsWith("内置 ADB 已连接并已授予 WRITE_SECURE_SETTINGS"));
        // The connect also sets adb_wifi_enabled to 1 in Settings.Global.
        assertEquals("1", Settings.Global.getString(activity.getContentResolver(), "adb_wifi_enabled"));
    }

    @Test
    public void pairsWithCodeAndConnects() throws Exception {
        // Removing the host's pairing record makes connecting fail until a pairing succeeds.
        host.delete("paired");
        launch();
        field("配对码").setText("12345");
        click("配对并连接");
        // A five-digit code is rejected in the app; 111111 has six digits but is refused by the
        // host.
        awaitText(v -> v.getText().toString().equals("ADB 配对码必须是六位数字"));
        field("配对码").setText("111111");
        click("配对并连接");
        awaitText(v -> v.getText().toString().startsWith("ADB 配对失败"));
        field("配对码").setText(QuestHost.PAIR_CODE);
        click("配对并连接");
        awaitText(v -> v.getText().toString().equals("内置 ADB：已保存 " + SERIAL));
        // A successful pairing saves the host's pair port alongside the serial.
        assertEquals(QuestHost.PAIR_PORT, QuestAdb.savedPairPort(activity));
    }

    @Test
    public void connectsAtTypedPort() {
        launch();
        field("连接端口").setText("0");
        click("按端口连接");
        // Port 0 is rejected before any connect is tried.
        awaitText(v -> v.getText().toString().equals("无线调试端口无效：0"));
        field("连接端口").setText(String.valueOf(QuestHost.CONNECT_PORT));
        click("按端口连接");
        awaitText(v -> v.getText().toString().equals("内置 ADB：已保存 " + SERIAL));
    }

    @Test
    public void triggersAuthorizationPrompt() throws Exception {
        launch();
        click("触发授权提示");
        awaitText(v -> v.getText().toString().contains("connected to " + SERIAL));
        // The prompt makes exactly one connection to the host but saves no serial.
        assertEquals(SERIAL + "\n", host.read("connections"));
        assertEquals("", QuestAdb.savedSerial(activity));
    }

    @Test
    public void findsPortsAndFillsFields() {
        launch();
        click("查找端口");
        await(() -> field("配对端口").getText().toString().equals(String.valueOf(QuestHost.PAIR_PORT))
                && field("连接端口").getText().toString().equals(String.valueOf(QuestHost.CONNECT_PORT)));
    }

    @Test
    public void forgetsConnectionAndStopsServer() throws Exception {
        launchConnected();
        click("断开并清除");
        awaitText(v -> v.getText().toString().equals("内置 ADB：未连接"));
        // Forgetting the connection also empties the host's connections record.
        assertEquals("", host.read("connections"));
    }

    // ---- Shizuku ----

    @Test
    public void appliesThroughShizuku() throws Exception {
        host.handShizuku(true);
        launch();
        segment("CPU 等级", "5").performClick();
        segment("图层滤镜（MQSR）", "关闭").performClick();
        click("通过 Shizuku 应用");
        String result = awaitText(v -> v.getText().toString().startsWith("外部 Shizuku/setprop（运行时已校验）"));
        // The Shizuku path leaves am.log empty, so unlike the embedded ADB apply it does not
        // restart Horizon Shell.
        assertFalse(result, result.contains("Horizon Shell"));
        assertEquals("", host.read("am.log"));
        assertEquals("5", host.prop(QuestPerformance.CPU_LEVEL));
        // The 关闭 segment reaches the device as 0.
        assertEquals("0", host.prop(QuestPerformance.LAYER_FILTER));
    }

    @Test
    public void shizukuDeniedEndsUnauthorized() {
        host.handShizuku(false);
        launch();
        click("通过 Shizuku 应用");
        awaitText(v -> v.getText().toString().equals("未获得 Shizuku 授权"));
    }

    @Test
    public void copiesObbThroughShizuku() throws Exception {
        host.handShizuku(true);
        launch();
        // The copy lands under /sdcard/Android/obb/com.vankrupt.pavlov/ with the same name and
        // byte length.
        File obb = file("main.1.com.vankrupt.pavlov.obb", 3000);
        pick("复制 OBB（Shizuku）", obb);
        awaitText(v -> v.getText().toString().startsWith("OBB 已复制到 /sdcard/Android/obb/com.vankrupt.pavlov/"));
        File copy = new File(host.quest, "fs/sdcard/Android/obb/com.vankrupt.pavlov/" + obb.getName());
        assertEquals(obb.length(), copy.length());
    }

    @Test
    public void obbWithoutShizukuManagerSaysNotInstalled() throws Exception {
        // handShizuku is never called here, which the app reports as Shizuku not being installed.
        launch();
        pick("复制 OBB（Shizuku）", file("main.obb", 10));
        awaitText(v -> v.getText().toString().equals("复制 OBB 失败：未安装 Shizuku"));
    }

    // ---- installing ----

    @Test
    public void deploysModThroughEmbeddedAdb() throws Exception {
        launch();
        field("目标目录（Quest 上的文件夹）").setText("/sdcard/pavlov/maps");
        File mod = file("map.pak", 5000);
        pick("部署 MOD（内置 ADB）", mod);
        awaitText(v -> v.getText().toString().startsWith("MOD 已部署到 /sdcard/pavlov/maps/map.pak"));
        File pushed = new File(host.quest, "fs/sdcard/pavlov/maps/map.pak");
        assertEquals(mod.length(), pushed.length());
        // The pushed file keeps the picked length and gets mode rw-r--r--.
        assertEquals("rw-r--r--", java.nio.file.attribute.PosixFilePermissions.toString(
                Files.getPosixFilePermissions(pushed.toPath())));
    }

    @Test
    public void installsApkAndActsOnItsStatus() throws Exception {
        launch();
        // install returns the status IntentSender of the newly committed session, so the test can
        // send the results a package installer would deliver.
        IntentSender game = install("target/game.apk", "com.vankrupt.pavlov");
        game.sendIntent(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_SUCCESS), null, null);
        // nextStarted reads launches from the application shadow; launches made that way carry
        // FLAG_ACTIVITY_NEW_TASK, which both checks assert.
        Intent launched = nextStarted();
        assertEquals("com.vankrupt.pavlov", launched.getComponent().getPackageName());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        game.sendIntent(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        // A pending-user-action status starts the confirm intent it carries.
        Intent started = nextStarted();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The same update-incompatible failure gives different advice by package:
        // uninstall-and-reinstall for the game, remove the unofficial app for any other package.
        Intent conflict = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE: keys differ");
        game.sendIntent(activity, 0, conflict, null, null);
        // The toast is posted to the main looper, so it must be idled before the latest toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("请回安装器点“卸载游戏”后重装"));

        install("target/other.apk", "com.example.mod").sendIntent(activity, 0, conflict, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("请先卸载设备上的非官方同包名应用后重试"));
    }

    @Test
    public void uninstallOpensSystemScreenForGame() {
        launch();
        click("卸载游戏");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals(Uri.parse("package:com.vankrupt.pavlov"), intent.getData());
    }

    // ---- helpers ----

    /** Launches the app and connects the embedded ADB with 自动连接并授权. */
    private void launchConnected() {
        launch();
        click("自动连接并授权");
        awaitText(v -> v.getText().toString().equals("内置 ADB：已保存 " + SERIAL));
    }

    /**
     * The newest session is the last in getAllSessions, which is the one this pick just committed.
     */
    private IntentSender install(String apk, String packageName) throws Exception {
        pick("安装 APK", new File(apk));
        awaitText(v -> v.getText().toString().equals("已提交安装：" + packageName));
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        int id = installer.getAllSessions().get(installer.getAllSessions().size() - 1).getSessionId();
        Object session = Shadow.extract(installer.openSession(id));
        // The shadow session holds the committed status receiver in a private field, read here by
        // reflection.
        return ReflectionHelpers.getField(session, "statusReceiver");
    }

    private Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void pick(String label, File file) {
        click(label);
        // Each picker button must start ACTION_OPEN_DOCUMENT; the result returns a file Uri as if
        // the user chose it.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static File file(String name, int size) throws Exception {
        File file = new File(Files.createTempDirectory("picked").toFile(), name);
        byte[] data = new byte[size];
        // Byte values repeat from 0 to 255, so a truncated or shifted copy still differs in
        // content as well as length.
        for (int i = 0; i < size; i++) data[i] = (byte) i;
        Files.write(file.toPath(), data);
        return file;
    }

    private void click(String label) {
        find(activity.getWindow().getDecorView(), label).performClick();
    }

    /**
     * The hint must match exactly; a view with no hint becomes "null" through String.valueOf and
     * never matches.
     */
    private EditText field(String hint) {
        return (EditText) find(activity.getWindow().getDecorView(),
                v -> v instanceof EditText && hint.equals(String.valueOf(v.getHint())));
    }

    /** The segment with this label in the row under the title. */
    private TextView segment(String title, String label) {
        // The title sits in a column whose next child is the row of segments; the label is
        // searched only inside that row, so equal labels under other titles cannot match.
        ViewGroup column = (ViewGroup) find(activity.getWindow().getDecorView(), title).getParent();
        int index = column.indexOfChild(find(column, title));
        return (TextView) find(column.getChildAt(index + 1), label);
    }

    private static CheckBox row(View root, String packageName) {
        // Row texts put the package name on its own line, so matching "\n" + package + "\n" skips
        // packages that merely start with this name.
        return (CheckBox) find(root, v -> v instanceof CheckBox && v.getText().toString().contains("\n" + packageName + "\n"));
    }

    private String text(Predicate<TextView> match) {
        TextView view = find(activity.getWindow().getDecorView(), match);
        return view == null ? null : view.getText().toString();
    }

    private String awaitText(Predicate<TextView> match) {
        return awaitIn(activity.getWindow().getDecorView(), match);
    }

    private static String awaitIn(View root, Predicate<TextView> match) {
        // A one-element array lets the polling lambda hand back the text it found.
        String[] found = new String[1];
        await(() -> {
            TextView view = find(root, match);
            found[0] = view == null ? null : view.getText().toString();
            return view != null;
        });
        return found[0];
    }

    /** The launched screen's texts, shown when a wait times out. */
    private static Supplier<String> screen = () -> "";

    /**
     * holds may throw so conditions can call host methods that throw; await rethrows those as
     * assertion failures.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    private static void await(Condition condition) {
        // A job still pending after 90 seconds fails the test.
        long deadline = System.currentTimeMillis() + 90_000;
        try {
            while (System.currentTimeMillis() < deadline) {
                // Idling first runs the UI updates posted by background jobs before the condition
                // is checked.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.holds()) return;
                // The short sleep gives background threads time to progress between checks.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not reached in time; the screen shows:" + screen.get());
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // Collects texts depth-first in child order, one per line.
        if (view instanceof TextView) out.append('\n').append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static TextView find(View root, String text) {
        return find(root, v -> text.equals(v.getText().toString()));
    }

    private static TextView find(View root, Predicate<TextView> match) {
        // Pre-order depth-first, so a matching parent wins over its children, and earlier children
        // win over later ones.
        if (root instanceof TextView && match.test((TextView) root)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
