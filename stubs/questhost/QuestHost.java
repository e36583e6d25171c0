package questhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import moe.shizuku.api.BinderContainer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import rikka.shizuku.Shizuku;

/**
 * STAND-IN for what a Quest gives the app and this machine cannot: the host's part under
 * Robolectric, shared by the start and the tests. It extracts stubs/libadb.so into a fresh
 * nativeLibraryDir (as Android's installer does with the APK's native libraries), writes the
 * simulated Quest's state beside it, makes Build report a Quest, answers NsdManager discovery of
 * the Wireless debugging services with the simulated ports, and hands the Shizuku stand-in's
 * binder to the app through the manifest's ShizukuProvider, as the Shizuku manager does. Android
 * reports the Quest's own figures: its RAM, battery, apps' storage and use, and each pm grant.
 */
public final class QuestHost {
    public static final String HOST = "127.0.0.1";
    public static final int CONNECT_PORT = 37115;
    public static final int PAIR_PORT = 37116;
    public static final String PAIR_CODE = "482913";
    public static final long TOTAL_RAM = 8L << 30;
    public static final long AVAILABLE_RAM = 3L << 30;
    public static final int BATTERY_PERCENT = 76;

    public final File quest;
    /** The address that NsdManager announces for the simulated services. */
    public volatile String announcedHost = HOST;
    private final Thread serving;
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private int logLinesSeen;
    private static QuestHost current;

    private QuestHost(File quest) {
        this.quest = quest;
        serving = new Thread(this::serve, "quest-host");
        serving.setDaemon(true);
        serving.start();
    }

    /** Installs the adb stand-in, a paired and authorized Quest, its figures, and the NSD and pm grant answers. */
    public static QuestHost install() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File lib = Files.createTempDirectory("quest-native-lib").toFile();
        File adb = new File(lib, "libadb.so");
        Files.copy(new File("stubs/libadb.so").toPath(), adb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        adb.setExecutable(true, false);
        app.getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
        ShadowBuild.setManufacturer("Oculus");
        ShadowBuild.setModel("Quest 3");
        ShadowBuild.setProduct("eureka");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = TOTAL_RAM;
        memory.availMem = AVAILABLE_RAM;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, BATTERY_PERCENT);
        // The user has allowed usage access for this app in the Quest's settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Shizuku.onBinderReceived(null, null);
        if (current != null) current.serving.interrupt();
        QuestHost host = new QuestHost(new File(lib, "quest"));
        current = host;
        host.write("connect_ports", CONNECT_PORT + "\n");
        host.write("pair_port", PAIR_PORT + "\n");
        host.write("pair_code", PAIR_CODE + "\n");
        host.write("paired", "");
        host.write("authorized", "");
        host.write("props", "ro.product.model=Quest 3\nro.product.manufacturer=Oculus\n");
        host.write("fs/sys/class/kgsl/kgsl-3d0/gpubusy", "250 1000\n");
        return host;
    }

    /** Installs the Shizuku manager package and sends the stand-in's binder to the app's provider. */
    public ShizukuStandIn handShizuku(boolean userAllows) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo manager = new PackageInfo();
        manager.packageName = "moe.shizuku.privileged.api";
        shadowOf(app.getPackageManager()).installPackage(manager);
        ShizukuStandIn service = new ShizukuStandIn(new File(quest.getParentFile(), "libadb.so"), userAllows);
        Bundle extras = new Bundle();
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(service));
        app.getContentResolver().call(Uri.parse("content://" + app.getPackageName() + ".shizuku"),
                "sendBinder", null, extras);
        return service;
    }

    /** Installs an app on the simulated Quest with its storage (app, data and cache bytes) and last use; 0 for never used. */
    public void installApp(String packageName, String label, int flags,
                           long appBytes, long dataBytes, long cacheBytes, long lastUsedAt) {
        Application app = RuntimeEnvironment.getApplication();
        installPackage(packageName, label, flags, null);
        StorageStats stats = new StorageStats();
        stats.codeBytes = appBytes;
        stats.dataBytes = dataBytes;
        stats.cacheBytes = cacheBytes;
        shadowOf((StorageStatsManager) app.getSystemService(Context.STORAGE_STATS_SERVICE))
                .addStorageStats(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle(), stats);
        if (lastUsedAt <= 0) return;
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(packageName).setFirstTimeStamp(lastUsedAt).setLastTimeStamp(lastUsedAt)
                        .setLastTimeUsed(lastUsedAt).build());
    }

    /** Installs a package whose storage stats Android can't report, with its APK at sourceDir. */
    public void installPackage(String packageName, String label, int flags, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = sourceDir;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public void write(String name, String content) throws IOException {
        File file = new File(quest, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public String read(String name) throws IOException {
        File file = new File(quest, name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    public void delete(String name) {
        new File(quest, name).delete();
    }

    /** The simulated Quest's property, as its getprop prints it. */
    public String prop(String key) throws IOException {
        for (String line : read("props").split("\n")) {
            if (line.startsWith(key + "=")) return line.substring(key.length() + 1);
        }
        return "";
    }

    /** The port the Quest announces for the service: its pairing port, or its first open connect port other than the legacy 5555; 0 for none. */
    private int port(String service) throws IOException {
        if (service.equals("_adb-tls-pairing._tcp.")) {
            String pair = read("pair_port").trim();
            return pair.isEmpty() ? 0 : Integer.parseInt(pair);
        }
        for (String line : read("connect_ports").split("\n")) {
            if (!line.trim().isEmpty() && !line.trim().equals("5555")) return Integer.parseInt(line.trim());
        }
        return 0;
    }

    /**
     * Applies each pm grant that the simulated Quest logs: this app holds the permission from then
     * on, as with Android's package manager. Listing it in "granted" lets the Quest's pm return.
     */
    private void applyGrants() throws IOException {
        String log = read("am.log");
        if (log.lastIndexOf('\n') < 0) return;
        String[] lines = log.substring(0, log.lastIndexOf('\n')).split("\n");
        for (; logLinesSeen < lines.length; logLinesSeen++) {
            String[] words = lines[logLinesSeen].split(" ");
            if (words.length != 4 || !words[0].equals("pm") || !words[1].equals("grant")) continue;
            Application app = RuntimeEnvironment.getApplication();
            if (words[2].equals(app.getPackageName())) shadowOf(app).grantPermissions(words[3]);
            Files.write(new File(quest, "granted").toPath(),
                    (words[2] + " " + words[3] + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private void serve() {
        ShadowNsdManager nsdShadow = shadowOf((NsdManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NSD_SERVICE));
        while (true) {
            try {
                applyGrants();
                for (String type : new String[] {"_adb-tls-connect._tcp.", "_adb-tls-pairing._tcp."}) {
                    int port = port(type);
                    List<NsdManager.DiscoveryListener> listeners = nsdShadow.getDiscoveryListeners(type);
                    if (port <= 0 || listeners == null) continue;
                    for (NsdManager.DiscoveryListener listener : listeners) {
                        if (!answered.add(listener)) continue;
                        NsdServiceInfo found = new NsdServiceInfo();
                        found.setServiceName("adb-quest-simulated");
                        found.setServiceType(type);
                        listener.onServiceFound(found);
                        List<NsdManager.ResolveListener> resolvers = nsdShadow.getResolveListeners(found);
                        NsdServiceInfo resolved = new NsdServiceInfo();
                        resolved.setServiceName("adb-quest-simulated");
                        resolved.setServiceType(type);
                        resolved.setHost(InetAddress.getByName(announcedHost));
                        resolved.setPort(port);
                        for (NsdManager.ResolveListener resolver : resolvers) {
                            if (answered.add(resolver)) resolver.onServiceResolved(resolved);
                        }
                    }
                }
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            } catch (Exception ignored) {
                // The lists change while the app starts and stops discoveries; look again.
            }
        }
    }
}
