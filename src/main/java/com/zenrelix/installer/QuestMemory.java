/*
 * Collects device RAM figures and a per-package snapshot of storage and usage, plus helpers that
 * format the results as text. scan walks every installed application except this one. It attaches
 * foreground time and last use from a ten-day usage query, which runs only when usage access is
 * granted. It takes sizes from StorageStatsManager, or from the APK file length when that fails.
 * Totals use saturating addition, so overflow clamps at Long.MAX_VALUE. Failures become an
 * unavailable RamStats or a failed ScanResult instead of being thrown.
 */
package com.zenrelix.installer;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Quest memory/storage inspector.
 *
 * Reports total system RAM and lists per-app storage occupancy, falling back to the
 * APK size when storage stats are not available. Last use comes from the Usage Access API.
 */
final class QuestMemory {
  /**
   * Ten days in milliseconds: 10 × 24 × 60 × 60 × 1000 = 864,000,000, computed in long arithmetic.
   */
  private static final long USAGE_WINDOW_MS = 10L * 24L * 60L * 60L * 1000L;

  private QuestMemory() {}

  /**
   * Returns zero sizes with available=false when the activity service is absent or any call
   * throws, so callers check the flag rather than catching.
   */
  static RamStats ramStats(Context context) {
    try {
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      if (activityManager == null) return new RamStats(0L, 0L, false);
      ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
      activityManager.getMemoryInfo(memoryInfo);
      return new RamStats(memoryInfo.totalMem, memoryInfo.availMem, true);
    } catch (Exception ignored) {
      return new RamStats(0L, 0L, false);
    }
  }

  static String ramSummary(Context context) {
    RamStats ram = ramStats(context);
    if (!ram.available || ram.totalBytes <= 0L) return "RAM：无法读取系统内存信息";
    // Multiplying by 100 before dividing keeps precision, and the result is clamped to 100. For
    // example, 3 GiB available of 8 GiB gives 300/8 = 37, because integer division truncates 37.5.
    int freePercent = (int) Math.min(100L, ram.availableBytes * 100L / ram.totalBytes);
    return "RAM：可用 " + formatBytes(ram.availableBytes) + " / 总计 " + formatBytes(ram.totalBytes)
        + "（可用 " + freePercent + "%）";
  }

  static ScanResult scan(Context context, QuestAdb.Progress progress) {
    try {
      if (progress != null) progress.report("正在读取 Quest 应用占用信息…");
      PackageManager pm = context.getPackageManager();
      List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
      // This map is empty without usage access, so every item then keeps lastUsedAt and
      // usageTimeMs at 0.
      Map<String, UsageStats> usage = queryUsageStats(context);
      boolean usageAccess = hasUsageStatsPermission(context);
      StorageStatsManager storageStatsManager =
          (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
      Map<String, AppMemory> items = new HashMap<>();
      long totalStorageBytes = 0L;
      boolean storageStatsAvailable = false;
      for (ApplicationInfo application : applications) {
        if (application == null || application.packageName == null) continue;
        String packageName = application.packageName;
        // This app itself is left out of both the list and the total.
        if (packageName.equals(context.getPackageName())) continue;
        AppMemory item = new AppMemory(packageName, applicationLabel(pm, application, packageName),
            isSystemApplication(application), (application.flags & ApplicationInfo.FLAG_PERSISTENT) != 0);
        UsageStats stat = usage.get(packageName);
        if (stat != null) {
          item.usageTimeMs = Math.max(0L, stat.getTotalTimeInForeground());
          item.lastUsedAt = Math.max(0L, stat.getLastTimeUsed());
        }
        boolean hasOfficialStats = false;
        // If a package throws SecurityException or anything else, hasOfficialStats stays false.
        // That package then goes down the APK-size path below instead of aborting the whole scan.
        if (storageStatsManager != null) {
          try {
            // Only the default internal volume is queried, and only for the current user.
            StorageStats stats = storageStatsManager.queryStatsForPackage(StorageManager.UUID_DEFAULT, packageName,
                android.os.Process.myUserHandle());
            if (stats != null) {
              hasOfficialStats = true;
              item.appBytes = Math.max(0L, stats.getAppBytes());
              item.dataBytes = Math.max(0L, stats.getDataBytes());
              item.cacheBytes = Math.max(0L, stats.getCacheBytes());
            }
          } catch (SecurityException ignored) {
            hasOfficialStats = false;
          } catch (Exception ignored) {
            hasOfficialStats = false;
          }
        }
        if (!hasOfficialStats) {
          // Fall back to the APK size when storage stats cannot be read.
          item.appBytes = sourceSize(application);
          item.dataBytes = 0L;
          item.cacheBytes = 0L;
        } else {
          // storageStatsAvailable is true if at least one package got real stats, so one result
          // can mix real totals with APK-only estimates.
          storageStatsAvailable = true;
        }
        // Recorded per item so readers can tell real sizes from the APK-length fallback.
        item.storageAvailable = hasOfficialStats;
        totalStorageBytes = safeAdd(totalStorageBytes, item.totalBytes());
        // Keyed by package name, so a repeated name keeps only its last entry; the total still
        // includes both.
        items.put(packageName, item);
      }
      List<AppMemory> result = new ArrayList<>(items.values());
      // Sorts by largest total first, then most recently used, then label A to Z ignoring case.
      // For example, two 500 MB apps last used 1 hour and 3 days ago appear in that order.
      Collections.sort(result, new Comparator<AppMemory>() {
        @Override
        public int compare(AppMemory left, AppMemory right) {
          int byBytes = Long.compare(right.totalBytes(), left.totalBytes());
          if (byBytes != 0) return byBytes;
          int byLastUse = Long.compare(right.lastUsedAt, left.lastUsedAt);
          if (byLastUse != 0) return byLastUse;
          return left.label.compareToIgnoreCase(right.label);
        }
      });
      return ScanResult.success(result, totalStorageBytes, storageStatsAvailable, usageAccess);
    } catch (Exception error) {
      return ScanResult.failure("读取 Quest 应用占用信息失败：" + error.getMessage());
    }
  }

  private static Map<String, UsageStats> queryUsageStats(Context context) {
    Map<String, UsageStats> stats = new HashMap<>();
    // The permission is checked first, so without usage access no query is made and an empty map
    // comes back.
    if (!hasUsageStatsPermission(context)) return stats;
    try {
      UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
      if (manager == null) return stats;
      long end = System.currentTimeMillis();
      // The window ends now and covers the last ten days; the aggregated call merges all intervals
      // in that window into one entry per package.
      long start = end - USAGE_WINDOW_MS;
      Map<String, UsageStats> aggregated = manager.queryAndAggregateUsageStats(start, end);
      if (aggregated != null) stats.putAll(aggregated);
    } catch (SecurityException ignored) {
    } catch (Exception ignored) {
    }
    return stats;
  }

  static boolean hasUsageStatsPermission(Context context) {
    try {
      AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
      if (appOps == null) return false;
      // The NoThrow variant returns a mode instead of throwing. Only MODE_ALLOWED counts as
      // granted, so MODE_DEFAULT and every other mode are treated as denied.
      int mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
          context.getPackageName());
      return mode == AppOpsManager.MODE_ALLOWED;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Tries sourceDir first and falls back to publicSourceDir only when the first length is zero,
   * for example when the file is missing (File.length returns 0 then). The result is never
   * negative, and any exception yields 0.
   */
  private static long sourceSize(ApplicationInfo application) {
    try {
      File source = application.sourceDir == null ? null : new File(application.sourceDir);
      long length = source == null ? 0L : source.length();
      if (length > 0L) return length;
      source = application.publicSourceDir == null ? null : new File(application.publicSourceDir);
      return source == null ? 0L : Math.max(0L, source.length());
    } catch (Exception ignored) {
      return 0L;
    }
  }

  /**
   * Falls back to the given name (the package name in scan) when the label is null, empty, or
   * throws while loading.
   */
  private static String applicationLabel(PackageManager pm, ApplicationInfo application, String fallback) {
    try {
      CharSequence label = application.loadLabel(pm);
      if (label != null && label.length() > 0) return label.toString();
    } catch (Exception ignored) {
    }
    return fallback;
  }

  /**
   * Apps flagged as updated system apps count as system apps too.
   */
  static boolean isSystemApplication(ApplicationInfo application) {
    return application != null &&
        (((application.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ||
            ((application.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0));
  }

  /**
   * Returns true for null or blank names, this app's own package, a fixed set of core platform and
   * headset shell packages, and the special-cased package.
   */
  static boolean isProtectedPackage(String packageName, String ownPackageName) {
    if (packageName == null || packageName.trim().isEmpty()) return true;
    if (packageName.equals(ownPackageName)) return true;
    return "android".equals(packageName) ||
        "com.android.systemui".equals(packageName) ||
        "com.android.settings".equals(packageName) ||
        "com.oculus.vrshell".equals(packageName) ||
        "com.oculus.shellenv".equals(packageName) ||
        "com.oculus.systemdriver".equals(packageName) ||
        "com.oculus.guardian".equals(packageName) ||
        "com.oculus.horizon".equals(packageName) ||
        "com.vankrupt.pavlov".equals(packageName);
  }

  /**
   * Uses binary units, with one decimal place for GB and MB and none for KB. For example,
   * 1,572,864 bytes is "1.5 MB", and 1536 bytes is "2 KB" because %.0f rounds 1.5 half-up.
   */
  static String formatBytes(long bytes) {
    if (bytes >= 1024L * 1024L * 1024L) {
      return String.format(Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }
    if (bytes >= 1024L * 1024L) {
      return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
    if (bytes >= 1024L) {
      return String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0);
    }
    return bytes + " B";
  }

  /**
   * A value of 0 or less means no record, and a future timestamp clamps delta to 0. Anything under
   * an hour reads as 1 hour. Division floors, so 5 h 59 min gives 5 hours and 47 hours gives 1
   * day.
   */
  static String formatRecentUse(long lastUsedAt) {
    if (lastUsedAt <= 0L) return "未读取使用记录";
    long delta = Math.max(0L, System.currentTimeMillis() - lastUsedAt);
    long hour = 60L * 60L * 1000L;
    long day = 24L * hour;
    if (delta < hour) return "最近 1 小时使用";
    if (delta < day) return "最近 " + Math.max(1L, delta / hour) + " 小时使用";
    return "最近 " + Math.max(1L, delta / day) + " 天使用";
  }

  /**
   * Saturating add for the non-negative sizes here: when right is positive and left + right would
   * pass Long.MAX_VALUE, it returns Long.MAX_VALUE instead of wrapping to a negative number.
   */
  private static long safeAdd(long left, long right) {
    if (right > 0L && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
    return left + right;
  }

  /**
   * Outcome of scan. After construction error and apps are never null, and a failure carries an
   * empty list and a zero total.
   */
  static final class ScanResult {
    final boolean success;
    final String error;
    final List<AppMemory> apps;
    final long totalBytes;
    final boolean storageStatsAvailable;
    final boolean usageAccessAvailable;

    private ScanResult(boolean success, String error, List<AppMemory> apps, long totalBytes,
                       boolean storageStatsAvailable, boolean usageAccessAvailable) {
      this.success = success;
      this.error = error == null ? "" : error;
      this.apps = apps == null ? Collections.emptyList() : apps;
      this.totalBytes = totalBytes;
      this.storageStatsAvailable = storageStatsAvailable;
      this.usageAccessAvailable = usageAccessAvailable;
    }

    static ScanResult failure(String error) {
      return new ScanResult(false, error, Collections.emptyList(), 0L, false, false);
    }

    static ScanResult success(List<AppMemory> apps, long totalBytes, boolean storageStatsAvailable,
                              boolean usageAccessAvailable) {
      return new ScanResult(true, "", apps, totalBytes, storageStatsAvailable, usageAccessAvailable);
    }
  }

  /**
   * Sizes are clamped to be non-negative. available separates a real reading from the zeroed
   * fallback.
   */
  static final class RamStats {
    final long totalBytes;
    final long availableBytes;
    final boolean available;
    RamStats(long totalBytes, long availableBytes, boolean available) {
      this.totalBytes = Math.max(0L, totalBytes);
      this.availableBytes = Math.max(0L, availableBytes);
      this.available = available;
    }
  }

  /**
   * Per-package record: identity fields are fixed at construction, while sizes and usage are
   * filled in by scan afterwards.
   */
  static final class AppMemory {
    final String packageName;
    final String label;
    final boolean systemApp;
    final boolean persistentApp;
    long appBytes;
    long dataBytes;
    long cacheBytes;
    long lastUsedAt;
    long usageTimeMs;
    boolean storageAvailable;

    AppMemory(String packageName, String label, boolean systemApp, boolean persistentApp) {
      this.packageName = packageName;
      this.label = label;
      this.systemApp = systemApp;
      this.persistentApp = persistentApp;
    }

    /**
     * Saturating sum of the three sizes, used both for sorting and for the scan total.
     */
    long totalBytes() {
      return safeAdd(safeAdd(appBytes, dataBytes), cacheBytes);
    }
  }
}
