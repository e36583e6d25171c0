/*
 * Checks the rules that QuestPerformance and QuestMemory apply: value validation, reading and
 * clamping, setprop script building, refresh-rate lists by model, Quest hardware detection, app
 * scan order, and formatting. Most calls are plain functions; read and store go through the
 * Robolectric application's Settings.Global and saved values, and the scan test installs a
 * QuestHost to supply apps.
 */
package com.zenrelix.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import questhost.QuestHost;

/** The rules that the performance and memory jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class QuestRulesTest {

    @Test
    public void validateAcceptsOnlySafeValues() {
        // Accepted values include the range edges: refresh 60 and 207, dyn-res scaler 2.0, texture
        // 512, inward FOV -90, and a blank guardian pause.
        String[][] safe = {
                {QuestPerformance.REFRESH_RATE, "60"}, {QuestPerformance.REFRESH_RATE, "207"},
                {QuestPerformance.CPU_LEVEL, "6"}, {QuestPerformance.GPU_LEVEL, "5"},
                {QuestPerformance.LAYER_FILTER, "41"}, {QuestPerformance.DYN_RES_SCALER, "2.0"},
                {QuestPerformance.FORCE_DISPLAY_SCALING, "0"}, {QuestPerformance.ALL_REFRESH_RATES, "72,90,72"},
                {QuestPerformance.EYE_FOV_INWARD, "-90"}, {QuestPerformance.TEXTURE_WIDTH, "512"},
                {QuestPerformance.GUARDIAN_PAUSE, " "}};
        for (String[] pair : safe) assertTrue(pair[0] + "=" + pair[1], QuestPerformance.isSafeValue(pair[0], pair[1]));
        // Rejected values include refresh 65 although it lies between 60 and 207, layer filters
        // 16, 32 and -1, NaN, 2.01, 72,72, 90.5 and any key outside the supported set.
        String[][] unsafe = {
                {QuestPerformance.REFRESH_RATE, "65"}, {QuestPerformance.REFRESH_RATE, "208"},
                {QuestPerformance.GPU_LEVEL, "6"}, {QuestPerformance.FOVEATION_LEVEL, "5"},
                {QuestPerformance.LAYER_FILTER, "32"}, {QuestPerformance.LAYER_FILTER, "16"},
                {QuestPerformance.LAYER_FILTER, "-1"}, {QuestPerformance.DYN_RES_SCALER, "NaN"},
                {QuestPerformance.DYN_RES_SCALER, "2.01"}, {QuestPerformance.FORCE_DISPLAY_SCALING, "1"},
                {QuestPerformance.ALL_REFRESH_RATES, "72,72"}, {QuestPerformance.EYE_FOV_OUTWARD, "90.5"},
                {QuestPerformance.TEXTURE_HEIGHT, "4097"}, {QuestPerformance.CABC_ENABLE, "2"},
                {QuestPerformance.CPU_LEVEL, "x"}, {"debug.oculus.other", "1"}};
        for (String[] pair : unsafe) assertFalse(pair[0] + "=" + pair[1], QuestPerformance.isSafeValue(pair[0], pair[1]));

        Map<String, String> values = new HashMap<>();
        values.put(QuestPerformance.CPU_LEVEL, "9");
        assertEquals(QuestPerformance.CPU_LEVEL + " 的值不在安全范围内：9", QuestPerformance.validate(values));
        values.put(QuestPerformance.CPU_LEVEL, "2");
        assertEquals("", QuestPerformance.validate(values));
        // A supported key with a valid value passes, but an unknown key is still reported even
        // when its value is empty.
        values.put("debug.oculus.other", "");
        assertEquals("不支持的 Quest 性能参数：debug.oculus.other", QuestPerformance.validate(values));
    }

    @Test
    public void readClampsRefreshRatesAndFallsBackToSavedValues() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putString(app.getContentResolver(), QuestPerformance.REFRESH_RATE, "300");
        Settings.Global.putString(app.getContentResolver(), QuestPerformance.ALL_REFRESH_RATES, "90, 72,90,300");
        Settings.Global.putString(app.getContentResolver(), QuestPerformance.FORCE_DISPLAY_SCALING, "1");
        Map<String, String> saved = new HashMap<>();
        saved.put(QuestPerformance.CPU_LEVEL, "3");
        QuestPerformance.store(app, saved);
        // A key missing from Settings.Global falls back to the stored value, and the map follows
        // the order of keys().
        Map<String, String> values = QuestPerformance.read(app);
        assertEquals(QuestPerformance.keys(), Arrays.asList(values.keySet().toArray(new String[0])));
        assertEquals("207", values.get(QuestPerformance.REFRESH_RATE));
        // "90, 72,90,300" reads as "90,72,207": spaces are trimmed, the repeated 90 is dropped and
        // 300 is clamped to 207.
        assertEquals("90,72,207", values.get(QuestPerformance.ALL_REFRESH_RATES));
        // A stored force-display-scaling of 1 reads back as 0.
        assertEquals("0", values.get(QuestPerformance.FORCE_DISPLAY_SCALING));
        assertEquals("3", values.get(QuestPerformance.CPU_LEVEL));

        Settings.Global.putString(app.getContentResolver(), QuestPerformance.REFRESH_RATE, "65");
        Settings.Global.putString(app.getContentResolver(), QuestPerformance.ALL_REFRESH_RATES, "72,abc");
        values = QuestPerformance.read(app);
        // A refresh rate of 65 that is not allowed reads as empty, and a list holding a non-number
        // reads as empty as a whole.
        assertEquals("", values.get(QuestPerformance.REFRESH_RATE));
        assertEquals("", values.get(QuestPerformance.ALL_REFRESH_RATES));
    }

    @Test
    public void setPropScriptSetsEveryKeyAndRefusesUnsafeValues() {
        Map<String, String> values = new HashMap<>();
        values.put(QuestPerformance.CPU_LEVEL, " 4 ");
        // " 4 " becomes '4'; every key gets a quoted setprop, empty ones as '', joined with && and
        // ending in true.
        String script = QuestPerformance.buildSetPropScript(values);
        assertTrue(script.startsWith("setprop 'debug.oculus.refreshRate' '' && "
                + "setprop 'debug.oculus.forceDisplayScaling' '0' && setprop 'debug.oculus.cpuLevel' '4' && "));
        assertTrue(script.endsWith("setprop 'debug.oculus.eyeFovOutward' '' && true"));
        assertEquals(QuestPerformance.keys().size(), script.split("setprop ").length - 1);
        // CPU level 7 is unsafe, so building throws IllegalArgumentException naming the key.
        values.put(QuestPerformance.CPU_LEVEL, "7");
        try {
            QuestPerformance.buildSetPropScript(values);
            throw new AssertionError("unsafe value accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith(QuestPerformance.CPU_LEVEL));
        }
    }

    @Test
    public void refreshRatesFollowTheModel() {
        // Each list starts with the empty default; a null model gets the same list as Meta Quest
        // 3S.
        assertEquals(Arrays.asList("", "72", "80", "90", "120"), QuestPerformance.refreshRateValues("Meta Quest 3S"));
        List<String> quest3 = QuestPerformance.refreshRateValues("Quest 3");
        assertEquals(12, quest3.size());
        // Quest 3 has 12 entries in all, ending at 207.
        assertEquals("207", quest3.get(11));
        assertEquals(Arrays.asList("", "72", "80", "90"), QuestPerformance.refreshRateValues("Quest Pro"));
        assertEquals(Arrays.asList("", "60", "72"), QuestPerformance.refreshRateValues("Quest"));
        assertEquals(Arrays.asList("", "60", "72", "80", "90", "120"), QuestPerformance.refreshRateValues("Quest 2"));
        assertEquals(Arrays.asList("", "72", "80", "90", "120"), QuestPerformance.refreshRateValues(null));
        // The all-rates value joins the model's rates without the empty entry.
        assertEquals("60,72,80,90,120", QuestPerformance.allRefreshRateValue("Quest 2"));
    }

    @Test
    public void questHardwareIsRecognised() {
        assertTrue(QuestPerformance.isQuestHardware("Oculus", "Quest 3", "eureka"));
        // A device codename alone is enough, even with an unknown brand and an empty model.
        assertTrue(QuestPerformance.isQuestHardware("unknown", "", "hollywood"));
        // A PICO device is rejected even though its model name contains Quest.
        assertFalse(QuestPerformance.isQuestHardware("PICO", "Pico 4 Quest", "phoenix"));
        assertFalse(QuestPerformance.isQuestHardware("Google", "Pixel 8", "shiba"));
        assertFalse(QuestPerformance.isQuestHardware(null, null, null));
    }

    @Test
    public void scanSortsBySizeThenRecentUseThenLabelAndLeavesOutItself() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QuestHost host = QuestHost.install();
        // Sizes add up per app: Big 1000+1500+500 = 3000; Alpha 1000; gamma 400+300+300 = 1000,
        // used a minute ago; beta's 1000 comes from its APK file.
        host.installApp("com.example.big", "Big", 0, 1000, 1500, 500, 0);
        host.installApp("com.example.alpha", "Alpha", 0, 1000, 0, 0, 0);
        host.installApp("com.example.gamma", "gamma", 0, 400, 300, 300, System.currentTimeMillis() - 60_000);
        File apk = File.createTempFile("beta", ".apk");
        Files.write(apk.toPath(), new byte[1000]);
        host.installPackage("com.example.beta", "beta", 0, apk.getAbsolutePath());
        QuestMemory.ScanResult scan = QuestMemory.scan(app, null);
        assertTrue(scan.error, scan.success);
        assertTrue(scan.storageStatsAvailable && scan.usageAccessAvailable);
        StringBuilder order = new StringBuilder();
        for (QuestMemory.AppMemory item : scan.apps) {
            assertFalse(item.packageName.equals(app.getPackageName()));
            if (item.packageName.startsWith("com.example.")) order.append(item.label).append(' ');
        }
        // Big leads by size; among the 1000-byte apps gamma comes first by recent use, then Alpha
        // before beta by label.
        assertEquals("Big gamma Alpha beta ", order.toString());
        // 3000 + 1000 + 1000 + 1000 = 6000; the app's own package adds nothing.
        assertEquals(6000, scan.totalBytes);
    }

    @Test
    public void memoryFormattingAndProtection() {
        assertEquals("1023 B", QuestMemory.formatBytes(1023));
        // 1536 bytes is 1.5 KB, shown as 2 KB with no decimal; MB and GB keep one decimal.
        assertEquals("2 KB", QuestMemory.formatBytes(1536));
        assertEquals("1.5 MB", QuestMemory.formatBytes(1572864));
        assertEquals("3.0 GB", QuestMemory.formatBytes(3221225472L));
        long now = System.currentTimeMillis();
        long hour = 3600_000L;
        // A time of 0 means no usage was read.
        assertEquals("未读取使用记录", QuestMemory.formatRecentUse(0));
        // Judging by these cases, the hour count is whole hours rounded down with a minimum of 1:
        // an hour in the future and 90 minutes ago both show 1, and 50 hours shows 2 days.
        assertEquals("最近 1 小时使用", QuestMemory.formatRecentUse(now + hour));
        assertEquals("最近 1 小时使用", QuestMemory.formatRecentUse(now - 90 * 60_000L));
        assertEquals("最近 5 小时使用", QuestMemory.formatRecentUse(now - 5 * hour - 1000));
        assertEquals("最近 2 天使用", QuestMemory.formatRecentUse(now - 50 * hour));
        // A blank package name, the app's own package and com.oculus.guardian are protected;
        // com.example.mod is not.
        assertTrue(QuestMemory.isProtectedPackage(" ", "me.app"));
        assertTrue(QuestMemory.isProtectedPackage("me.app", "me.app"));
        assertTrue(QuestMemory.isProtectedPackage("com.oculus.guardian", "me.app"));
        assertFalse(QuestMemory.isProtectedPackage("com.example.mod", "me.app"));
    }
}
