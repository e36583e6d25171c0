/*
 * Keeps a fixed list of runtime property keys for display and performance tuning and checks
 * candidate values against per-key ranges. It pushes those values to the device by one of three
 * routes: Settings.Global writes, a setprop shell script run through Shizuku, or the embedded ADB
 * helper. Values persist in a private SharedPreferences file. read merges live global settings
 * over the saved values, and reapplySaved reloads, normalizes, stores and reapplies them, falling
 * back from one route to the next. Every apply route runs validate first, so a map must hold only
 * KEYS entries with accepted values. It also builds a text snapshot of CPU, GPU, battery, memory
 * and refresh-rate readings.
 */
package com.zenrelix.installer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rikka.shizuku.Shizuku;

/**
 * Quest developer-options performance controls. Values are stored locally and applied to
 * Settings.Global when WRITE_SECURE_SETTINGS is authorized.
 */
final class QuestPerformance {
    /**
     * Saved values live in this preferences file under the same names as KEYS, next to the
     * AUTO_REAPPLY flag.
     */
    private static final String PREFS = "quest_performance_settings";
    private static final String AUTO_REAPPLY = "auto_reapply";

    static final String REFRESH_RATE = "debug.oculus.refreshRate";
    static final String FORCE_DISPLAY_SCALING = "debug.oculus.forceDisplayScaling";
    static final String CPU_LEVEL = "debug.oculus.cpuLevel";
    static final String GPU_LEVEL = "debug.oculus.gpuLevel";
    static final String FOVEATION_LEVEL = "debug.oculus.foveation.level";
    static final String FOVEATION_DYNAMIC = "debug.oculus.foveation.dynamic";
    static final String TEXTURE_WIDTH = "debug.oculus.textureWidth";
    static final String TEXTURE_HEIGHT  = "debug.oculus.textureHeight";
    static final String DYN_RES_SCALER  = "debug.oculus.dynResScaler";
    static final String ADAPTIVE_REFRESH = "debug.oculus.adaptiveRefreshRate";
    static final String ADAPTIVE_SPACEWARP = "debug.oculus.adaptiveSpaceWarp";
    static final String FORCE_SPACEWARP = "debug.oculus.forceSpaceWarp";
    static final String ALL_REFRESH_RATES = "debug.oculus.allRefreshRates";
    static final String PFR_AUTOFILTER = "debug.oculus.pfr.autofilter";
    static final String LAYER_FILTER = "debug.oculus.layerFilter";
    /**
     * Bit flags for LAYER_FILTER. isSafeValue accepts any non-negative combination inside
     * LAYER_FILTER_ALLOWED_BITS, except the lone AUTO value. Since 47 is 1|2|4|8|32, the 16 bit is
     * always rejected.
     */
    static final int LAYER_FILTER_NORMAL_SUPER_SAMPLING = 1;
    static final int LAYER_FILTER_QUALITY_SUPER_SAMPLING = 2;
    static final int LAYER_FILTER_NORMAL_SHARPENING = 4;
    static final int LAYER_FILTER_MQSR                   = 8;   // Meta Quest Super Resolution
    static final int LAYER_FILTER_DEFAULT_QUALITY       = 41;  // 1 | 8 | 32: Meta SR + automatic layer filtering
    static final int LAYER_FILTER_HIGHEST_QUALITY       = 10;  // 8 | 2: Meta SR + high-quality super-sampling
    static final int LAYER_FILTER_AUTO                   = 32;  // allow the runtime to choose an appropriate filter
    static final int LAYER_FILTER_ALLOWED_BITS           = 47;  // normal 1, quality 2, sharpening 4, SR 8, auto 32
    static final String CABC_ENABLE = "debug.oculus.CABC.enable";
    static final String GUARDIAN_PAUSE = "debug.oculus.guardian_pause";
    static final String EYE_FOV_INWARD = "debug.oculus.eyeFovInward";
    static final String EYE_FOV_OUTWARD = "debug.oculus.eyeFovOutward";

    /**
     * Inclusive bounds that isSafeValue applies to TEXTURE_WIDTH and TEXTURE_HEIGHT.
     */
    private static final int MIN_TEXTURE = 512;
    private static final int MAX_TEXTURE = 4096;
    /**
     * clampRefreshRate lowers larger rates to this value, while isSafeValue rejects them outright.
     */
    private static final int MAX_REFRESH_RATE = 207;

    /**
     * This order drives iteration in read, validate, applyGlobal, store and buildSetPropScript, so
     * the setprop commands run in this sequence.
     */
    private static final List<String> KEYS = Arrays.asList(
            REFRESH_RATE, FORCE_DISPLAY_SCALING, CPU_LEVEL, GPU_LEVEL, FOVEATION_LEVEL,
            FOVEATION_DYNAMIC, TEXTURE_WIDTH, TEXTURE_HEIGHT, DYN_RES_SCALER,
            ADAPTIVE_REFRESH, ADAPTIVE_SPACEWARP, FORCE_SPACEWARP, ALL_REFRESH_RATES,
            PFR_AUTOFILTER, LAYER_FILTER, CABC_ENABLE, GUARDIAN_PAUSE, EYE_FOV_INWARD, EYE_FOV_OUTWARD);

    /**
     * Immutable outcome of an apply attempt. count is the number of keys reported written, and
     * output carries shell or ADB text, which is never null.
     */
    static final class ApplyResult {
        final boolean success;
        final int count;
        final String message;
        final String output;

        private ApplyResult(boolean success, int count, String message, String output) {
            this.success = success;
            this.count = count;
            this.message = message;
            this.output = output == null ? "" : output;
        }

        static ApplyResult success(int count, String message) {
            return new ApplyResult(true, count, message, "");
        }

        static ApplyResult failure(String message) {
            return failure(0, message);
        }

        static ApplyResult failure(int count, String message) {
            // A null message is replaced with a generic unknown-error text, so callers can
            // concatenate message without a null check.
            return new ApplyResult(false, count, message == null ? "未知错误" : message, "");
        }

        /**
         * Builds a new instance that keeps success, count and message, so it can be chained after
         * success or failure.
         */
        ApplyResult withOutput(String output) {
            return new ApplyResult(success, count, message, output);
        }
    }

    private QuestPerformance() {}

    static List<String> keys() { return KEYS; }

    /**
     * For each key in KEYS order, the live global setting wins. The saved preference is used only
     * when that setting is absent, blank or unreadable. FORCE_DISPLAY_SCALING is reported as "0"
     * without any lookup. For example, a global refreshRate of "250" comes back as "207".
     */
    static LinkedHashMap<String, String> read(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (String key : KEYS) {
            String value = FORCE_DISPLAY_SCALING.equals(key) ? "0" : null;
            try {
                // Any exception from the resolver leaves value null, which sends this key to the
                // saved-preference fallback below.
                if (value == null) value = Settings.Global.getString(context.getContentResolver(), key);
            } catch (Exception ignored) {}
            if (value == null || value.trim().isEmpty()) value = prefs.getString(key, "");
            // Results are trimmed, and a missing entry becomes an empty string, which callers
            // treat as the default.
            value = value == null ? "" : value.trim();
            if (REFRESH_RATE.equals(key)) value = clampRefreshRate(value);
            if (ALL_REFRESH_RATES.equals(key)) value = clampRefreshRateList(value);
            values.put(key, value);
        }
        return values;
    }

    /**
     * An empty result means default. Example traces: "250" gives "207", "90" stays "90", "65"
     * gives "" because it is neither 60 nor within 72..207, and "abc" gives "".
     */
    private static String clampRefreshRate(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        try {
            int rate = Integer.parseInt(value.trim());
            if (rate > MAX_REFRESH_RATE) return String.valueOf(MAX_REFRESH_RATE);
            return rate == 60 || (rate >= 72 && rate <= MAX_REFRESH_RATE)
                    ? String.valueOf(rate) : "";
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * Normalizes a comma list by lowering rates above the maximum, dropping repeats and keeping
     * first-seen order. For example, "90, 250,90" gives 90, then 207, then a skipped repeat, so
     * the result is "90,207". Any unparsable or out-of-range entry, or more than 32 entries,
     * empties the whole list.
     */
    private static String clampRefreshRateList(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        StringBuilder normalized = new StringBuilder();
        LinkedHashSet<Integer> seen = new LinkedHashSet<>();
        String[] parts = value.split(",");
        // The entry count is checked before any parsing, so an oversized list fails even if its
        // numbers are valid.
        if (parts.length > 32) return "";
        for (String part : parts) {
            try {
                int rate = Integer.parseInt(part.trim());
                if (rate > MAX_REFRESH_RATE) rate = MAX_REFRESH_RATE;
                if (rate != 60 && (rate < 72 || rate > MAX_REFRESH_RATE)) return "";
                if (seen.add(rate)) {
                    if (normalized.length() > 0) normalized.append(',');
                    normalized.append(rate);
                }
            } catch (NumberFormatException e) {
                return "";
            }
        }
        return normalized.toString();
    }

    static boolean isAllowedKey(String key) { return KEYS.contains(key); }

    /**
     * A blank value is accepted for any allowed key and means clear or default. Each non-blank
     * value must match its key's branch below. Numeric parse failures are caught and turn into
     * false rather than propagating.
     */
    static boolean isSafeValue(String key, String rawValue) {
        if (!isAllowedKey(key)) return false;
        if (rawValue == null || rawValue.trim().isEmpty()) return true;
        String value = rawValue.trim();
        try {
            if (REFRESH_RATE.equals(key)) {
                int rate = Integer.parseInt(value);
                return rate == 60 || (rate >= 72 && rate <= MAX_REFRESH_RATE);
            }
            if (CPU_LEVEL.equals(key) || GPU_LEVEL.equals(key)) {
                int level = Integer.parseInt(value);
                // CPU levels may range 0..6, but GPU levels only 0..5.
                return level >= 0 && level <= (CPU_LEVEL.equals(key) ? 6 : 5);
            }
            if (FOVEATION_LEVEL.equals(key)) {
                int level = Integer.parseInt(value);
                return level >= 0 && level <= 4;
            }
            if (ALL_REFRESH_RATES.equals(key)) return isRefreshRateList(value);
            // Display scaling is only ever allowed to be "0", apart from blank.
            if (FORCE_DISPLAY_SCALING.equals(key)) return "0".equals(value);
            if (FOVEATION_DYNAMIC.equals(key) || ADAPTIVE_REFRESH.equals(key)
                    || ADAPTIVE_SPACEWARP.equals(key) || FORCE_SPACEWARP.equals(key)
                    || PFR_AUTOFILTER.equals(key) || CABC_ENABLE.equals(key)
                    || GUARDIAN_PAUSE.equals(key)) {
                // These switch-style keys accept exactly "0" or "1"; text such as "true" is
                // rejected.
                return "0".equals(value) || "1".equals(value);
            }
            if (TEXTURE_WIDTH.equals(key) || TEXTURE_HEIGHT.equals(key)) {
                int dimension = Integer.parseInt(value);
                return dimension >= MIN_TEXTURE && dimension <= MAX_TEXTURE;
            }
            if (DYN_RES_SCALER.equals(key)) {
                // Double.parseDouble accepts "NaN" and "Infinity", so those are excluded
                // explicitly before the 0.0..2.0 range check.
                double scale = Double.parseDouble(value);
                return !Double.isNaN(scale) && !Double.isInfinite(scale) && scale >= 0.0 && scale <= 2.0;
            }
            if (LAYER_FILTER.equals(key)) {
                int filter = Integer.parseInt(value);
                // Example traces: 41 passes because 41 & ~47 is 0; 16 fails on the mask; 32 alone
                // fails on the last check; -1 fails on the sign.
                return filter >= 0 && (filter & ~LAYER_FILTER_ALLOWED_BITS) == 0
                        && filter != LAYER_FILTER_AUTO;
            }
            if (EYE_FOV_INWARD.equals(key) || EYE_FOV_OUTWARD.equals(key)) {
                double degrees = Double.parseDouble(value);
                return !Double.isNaN(degrees) && !Double.isInfinite(degrees)
                        && degrees >= -90.0 && degrees <= 90.0;
            }
        } catch (NumberFormatException ignored) {
            return false;
        }
        return false;
    }

    /**
     * Unlike clampRefreshRateList, this neither lowers rates above the maximum nor removes
     * repeats. It rejects an entry textually equal to the one just before it, so "72,72" fails.
     * String.split drops trailing empty strings, so "72," is one entry, while ",72" fails on its
     * empty first part.
     */
    private static boolean isRefreshRateList(String value) {
        String[] parts = value.split(",");
        if (parts.length == 0 || parts.length > 32) return false;
        String previous = "";
        for (String part : parts) {
            String rate = part.trim();
            if (rate.isEmpty() || rate.equals(previous)) return false;
            int hz;
            try { hz = Integer.parseInt(rate); } catch (NumberFormatException e) { return false; }
            if (hz != 60 && (hz < 72 || hz > MAX_REFRESH_RATE)) return false;
            previous = rate;
        }
        return true;
    }

    /**
     * Returns the first problem as a message naming the key and value, or "" when every check
     * passes. KEYS are checked first, and a key absent from the map reads as null and passes as
     * blank. Any extra key outside KEYS is then rejected.
     */
    static String validate(Map<String, String> values) {
        for (String key : KEYS) {
            String value = values.get(key);
            if (!isSafeValue(key, value)) {
                return key + " 的值不在安全范围内：" + value;
            }
        }
        for (String key : values.keySet()) {
            if (!isAllowedKey(key)) return "不支持的 Quest 性能参数：" + key;
        }
        return "";
    }

    /**
     * Writes every key rather than stopping at the first error, and collects each failure into one
     * message. Success requires all writes to succeed. For example, if three keys throw
     * SecurityException, the result is a failure with count 16 and a message showing 16/19 plus
     * the three reasons.
     */
    static ApplyResult applyGlobal(Context context, Map<String, String> values) {
        String validation = validate(values);
        if (!validation.isEmpty()) return ApplyResult.failure(validation);
        StringBuilder failures = new StringBuilder();
        int changed = 0;
        for (String key : KEYS) {
            try {
                String value = values.get(key);
                // Blank values are passed as null instead of an empty string.
                boolean ok = Settings.Global.putString(context.getContentResolver(), key,
                        value == null || value.trim().isEmpty() ? null : value.trim());
                if (ok) {
                    changed++;
                } else {
                    appendFailure(failures, key + " 返回 false");
                }
            } catch (SecurityException e) {
                // A SecurityException is reported as the missing WRITE_SECURE_SETTINGS permission
                // for that key.
                appendFailure(failures, key + "：缺少 WRITE_SECURE_SETTINGS");
            } catch (Exception e) {
                appendFailure(failures, key + "：" + e.getMessage());
            }
        }
        if (failures.length() > 0) {
            return ApplyResult.failure(changed, "Settings.Global 部分写入 " + changed
                    + "/" + KEYS.size() + "：" + failures);
        }
        return ApplyResult.success(changed, "Settings.Global");
    }

    private static void appendFailure(StringBuilder failures, String message) {
        // Entries are separated by a full-width semicolon, and a null message becomes the generic
        // unknown-error text.
        if (failures.length() > 0) failures.append("；");
        failures.append(message == null ? "未知错误" : message);
    }

    /**
     * Validates the map, connects to Shizuku and requests permission once if it is missing. It
     * then runs the setprop script as a single shell command and reads LAYER_FILTER back with
     * getprop. Success needs both a zero exit status and a runtime layer filter equal to the
     * requested trimmed value.
     */
    static ApplyResult applyViaShizuku(Context context, Map<String, String> values,
                                       ShizukuObb.Progress progress) {
        String validation = validate(values);
        if (!validation.isEmpty()) return ApplyResult.failure(validation);
        try {
            ShizukuObb shizuku = new ShizukuObb();
            if (progress != null) progress.report("准备通过外部 Shizuku 应用 Quest 性能参数…");
            // A no-op progress callback stands in when the caller passes null.
            shizuku.ensureConnected(context, progress == null ? s -> {} : progress);
            if (!shizuku.hasPermission()) {
                if (progress != null) progress.report("请在 Shizuku 中允许 Pavlov 国服助手…");
                // If this permission request returns false, the method ends with a failure result
                // before any shell command runs.
                if (!shizuku.requestPermission(12000L)) {
                    return ApplyResult.failure("未获得 Shizuku 授权");
                }
            }
            StringBuilder output = new StringBuilder();
            String script = buildSetPropScript(values);
            boolean needsHorizonRestart = hasTextureSettings(values);
            // Restart Horizon Shell when a texture size is part of the settings.
            if (needsHorizonRestart) script = script + " && am force-stop com.oculus.shellenv";
            int status = shizuku.runShell(script, output);
            if (status != 0) {
                return ApplyResult.failure("Shizuku setprop 失败（exit " + status + "）："
                        + output.toString().trim());
            }
            // Only the layer filter is read back. An empty requested value matches empty getprop
            // output.
            String expectedLayerFilter = value(values, LAYER_FILTER);
            StringBuilder runtime = new StringBuilder();
            int readStatus = shizuku.runShell(
                    "getprop '" + ShizukuObb.shellQuote(LAYER_FILTER) + "'", runtime);
            String actualLayerFilter = runtime.toString().trim();
            output.append("\nruntime ").append(LAYER_FILTER).append("=")
                    .append(actualLayerFilter.isEmpty() ? "<空>" : actualLayerFilter);
            // A read-back that differs, or a non-zero getprop status, is reported as a failure
            // even though the setprop script exited with 0.
            if (readStatus != 0 || !actualLayerFilter.equals(expectedLayerFilter.trim())) {
                return ApplyResult.failure("setprop 已执行但运行时 layerFilter 未达到期望值"
                        + "（期望 " + (expectedLayerFilter.trim().isEmpty() ? "<空>" : expectedLayerFilter.trim())
                        + "，实际 " + (actualLayerFilter.isEmpty() ? "<空>" : actualLayerFilter) + ")")
                        .withOutput(output.toString());
            }
            // The count is KEYS.size() because the script issues one setprop per key.
            return ApplyResult.success(KEYS.size(), "外部 Shizuku/setprop（运行时已校验）"
                    + (needsHorizonRestart ? " + 已重启 Horizon Shell" : ""))
                    .withOutput(output.toString());
        } catch (Exception e) {
            // Exceptions from connecting, requesting permission or running the shell all end here
            // as a failure result.
            return ApplyResult.failure("外部 Shizuku 不可用：" + e.getMessage());
        }
    }

    /**
     * Applies through QuestAdb once. If the failure detail looks like a lost or unauthorized
     * device, it clears the saved connection, reconnects locally and retries exactly once. Any
     * other failure is returned as is, with its output attached.
     */
    static ApplyResult applyViaEmbeddedAdb(Context context, Map<String, String> values,
                                           ShizukuObb.Progress progress) {
        String validation = validate(values);
        if (!validation.isEmpty()) return ApplyResult.failure(validation);
        try {
            // The method reference adapts the progress type, and a null progress stays null.
            QuestAdb.Progress adbProgress = progress == null ? null : progress::report;
            QuestAdb.Result result = QuestAdb.apply(context, values, adbProgress);
            if (!result.success && isAdbOffline(result.detail())) {
                if (progress != null) progress.report("内置 ADB 已离线，按 ZenreLix 方式重新启用本机无线 ADB…");
                QuestAdb.clearSavedConnection(context);
                QuestAdb.Result connected = QuestAdb.connectLocalAndGrant(context, adbProgress);
                if (!connected.success) {
                    return ApplyResult.failure("内置 ADB 连接失败：" + connected.detail())
                            .withOutput(connected.output);
                }
                result = QuestAdb.apply(context, values, adbProgress);
            }
            if (result.success) {
                return ApplyResult.success(result.count, result.message).withOutput(result.output);
            }
            return ApplyResult.failure(result.detail()).withOutput(result.output);
        } catch (Exception e) {
            return ApplyResult.failure("内置 ADB 不可用：" + e.getMessage());
        }
    }

    /**
     * Case-insensitive substring match on the failure detail; a null detail never counts as
     * offline.
     */
    private static boolean isAdbOffline(String detail) {
        String text = detail == null ? "" : detail.toLowerCase(Locale.ROOT);
        return text.contains("device offline") || text.contains("device unauthorized")
                || text.contains("not found") || text.contains("no devices");
    }

    static boolean shizukuReadyAndAuthorized() {
        try {
            // This is true only when the binder answers and the permission is granted. Any
            // exception, such as the binder not being ready, yields false.
            return Shizuku.pingBinder()
                    && Shizuku.checkSelfPermission()
                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** True when the map holds a non-blank texture width or height. */
    static boolean hasTextureSettings(Map<String, String> values) {
        return !value(values, TEXTURE_WIDTH).isEmpty() || !value(values, TEXTURE_HEIGHT).isEmpty();
    }

    /**
     * Throws IllegalArgumentException when validate fails. Otherwise it emits one setprop per key,
     * joined with &&, and each key and value goes through ShizukuObb.shellQuote inside single
     * quotes. Blank values are set to an empty string, except display scaling, which is forced to
     * "0". For example, a map holding only REFRESH_RATE=90 yields 19 commands: 90 for the rate, 0
     * for scaling and empty values for the other 17.
     */
    static String buildSetPropScript(Map<String, String> values) {
        String validation = validate(values);
        if (!validation.isEmpty()) throw new IllegalArgumentException(validation);
        StringBuilder script = new StringBuilder();
        for (String key : KEYS) {
            String value = values.get(key);
            if (value == null || value.trim().isEmpty()) {
                if (FORCE_DISPLAY_SCALING.equals(key)) {
                    value = "0";
                } else {
                    if (script.length() > 0) script.append(" && ");
                    script.append("setprop '").append(ShizukuObb.shellQuote(key)).append("' ''");
                    continue;
                }
            }
            if (script.length() > 0) script.append(" && ");
            script.append("setprop '").append(ShizukuObb.shellQuote(key)).append("' '")
                    .append(ShizukuObb.shellQuote(value.trim())).append("'");
        }
        if (script.length() == 0) return "true";
        // applyViaShizuku may append further commands after this with " && ".
        script.append(" && true");
        return script.toString();
    }

    static boolean isAutoReapplyEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(AUTO_REAPPLY, true);
    }

    static void setAutoReapplyEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(AUTO_REAPPLY, enabled).apply();
    }

    /**
     * True when at least one key has a non-blank saved value. FORCE_DISPLAY_SCALING is never
     * counted, because store always removes it.
     */
    static boolean hasSavedValues(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (String key : KEYS) {
            if (prefs.contains(key) && !prefs.getString(key, "").trim().isEmpty()) return true;
        }
        return false;
    }

    /**
     * Returns success with count 0 when auto-reapply is off or nothing is saved. Otherwise it
     * normalizes the saved values, writes them back and tries Settings.Global. If that succeeds,
     * it also tries embedded ADB (only when a serial is saved), then Shizuku, and returns the
     * first of these that succeeds, else the global result.
     */
    static ApplyResult reapplySaved(Context context, ShizukuObb.Progress progress) {
        if (!isAutoReapplyEnabled(context) || !hasSavedValues(context)) {
            return ApplyResult.success(0, "没有需要重应用的 Quest 性能设置");
        }
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (String key : KEYS) values.put(key, prefs.getString(key, ""));
        // The same refresh normalization as read, so a saved "250" is reapplied as "207".
        values.put(REFRESH_RATE, clampRefreshRate(values.get(REFRESH_RATE)));
        values.put(ALL_REFRESH_RATES, clampRefreshRateList(values.get(ALL_REFRESH_RATES)));
        // A saved -1 layer filter is cleared so the values pass validation.
        if ("-1".equals(values.get(LAYER_FILTER))) values.put(LAYER_FILTER, "");
        // Display scaling is always reapplied as "0", whatever was saved.
        values.put(FORCE_DISPLAY_SCALING, "0");
        // The normalized map is stored before any apply attempt, so it persists even when every
        // route fails.
        store(context, values);
        ApplyResult global = applyGlobal(context, values);
        if (global.success) {
            if (!QuestAdb.savedSerial(context).isEmpty()) {
                ApplyResult builtIn = applyViaEmbeddedAdb(context, values, progress);
                if (builtIn.success) return builtIn;
            }
            if (shizukuReadyAndAuthorized()) {
                ApplyResult shizuku = applyViaShizuku(context, values, progress);
                if (shizuku.success) return shizuku;
            }
            return global;
        }
        // When the global write failed, embedded ADB is tried even without a saved serial.
        // Shizuku's result is then returned whether it succeeds or not.
        ApplyResult builtIn = applyViaEmbeddedAdb(context, values, progress);
        if (builtIn.success) return builtIn;
        if (shizukuReadyAndAuthorized()) return applyViaShizuku(context, values, progress);
        // The combined failure keeps the global written count and both messages, plus the ADB
        // output.
        return ApplyResult.failure(global.count,
                global.message + "；内置 ADB：" + builtIn.message).withOutput(builtIn.output);
    }

    /**
     * Trims and saves each value under its key and removes blank ones. FORCE_DISPLAY_SCALING is
     * always removed. Map keys outside KEYS are ignored. The write goes through
     * SharedPreferences.apply, which does not block for the disk write.
     */
    static void store(Context context, Map<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit();
        for (String key : KEYS) {
            if (FORCE_DISPLAY_SCALING.equals(key)) {
                editor.remove(key);
                continue;
            }
            String value = values.get(key);
            if (value == null || value.trim().isEmpty()) {
                editor.remove(key);
            } else {
                editor.putString(key, value.trim());
            }
        }
        editor.apply();
    }

    /**
     * Produces a one-line summary of six fields. Each blank field shows the default label, and a
     * blank refresh rate also mentions the maximum rate.
     */
    static String summarize(Map<String, String> values) {
        String refresh = value(values, REFRESH_RATE);
        String cpu = value(values, CPU_LEVEL);
        String gpu = value(values, GPU_LEVEL);
        String ffr = value(values, FOVEATION_LEVEL);
        String allRates = value(values, ALL_REFRESH_RATES);
        String mqsr = value(values, LAYER_FILTER);
        return "刷新率=" + (refresh.isEmpty() ? "默认（最高 " + MAX_REFRESH_RATE + " Hz）" : refresh + " Hz")
                + "，CPU=" + (cpu.isEmpty() ? "默认" : cpu)
                + "，GPU=" + (gpu.isEmpty() ? "默认" : gpu)
                + "，FFR=" + (ffr.isEmpty() ? "默认" : ffr)
                + "，MQSR=" + layerFilterSummary(mqsr)
                + "，允许刷新率=" + (allRates.isEmpty() ? "默认" : allRates);
    }

    private static String value(Map<String, String> values, String key) {
        String value = values.get(key);
        return value == null ? "" : value.trim();
    }

    /**
     * Only exact string matches get a label, so combinations such as "3" are shown as the raw
     * number.
     */
    private static String layerFilterSummary(String value) {
        if (value.isEmpty()) return "默认";
        if ("0".equals(value)) return "关闭";
        if (String.valueOf(LAYER_FILTER_NORMAL_SHARPENING).equals(value)) return "普通锐化";
        if (String.valueOf(LAYER_FILTER_MQSR).equals(value)) return "Meta 超分辨率（MQSR）";
        if (String.valueOf(LAYER_FILTER_DEFAULT_QUALITY).equals(value))
            return "MQSR + 自动滤镜";
        if (String.valueOf(LAYER_FILTER_HIGHEST_QUALITY).equals(value))
            return "MQSR + 高质量超采样";
        return value;
    }

    static boolean isQuestHardware() {
        // Reads the running device's build fields and defers to the three-argument check.
        return isQuestHardware(Build.MANUFACTURER, Build.MODEL, Build.PRODUCT);
    }

    /**
     * The exclusion tokens are tested first, so a device matching both sets returns false. The
     * manufacturer is matched on its own, while model and product are lowercased and joined with a
     * space. For example, manufacturer "Oculus" with model "Quest 3" gives true.
     */
    static boolean isQuestHardware(String manufacturer, String model, String product) {
        String maker = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.ROOT);
        String name = ((model == null ? "" : model) + " " + (product == null ? "" : product))
                .toLowerCase(Locale.ROOT);
        if (maker.contains("pico") || name.contains("pico")
                || maker.contains("pvr") || name.contains("pvr")) return false;
        return maker.contains("oculus") || maker.contains("meta")
                || name.contains("quest") || name.contains("hollywood")
                || name.contains("seacliff") || name.contains("eureka")
                || name.contains("monterey");
    }

    static boolean isQuest3Model(String model) {
        String name = model == null ? "" : model.toLowerCase(Locale.ROOT);
        // The "quest 3s" exclusion is needed because that name also contains "quest 3". So "Quest
        // 3S" gives false, "Quest 3" gives true, and any name with "eureka" gives true.
        return (name.contains("quest 3") && !name.contains("quest 3s"))
                || name.contains("eureka");
    }

    /** Ordered UI values; the empty first entry means the default. */
    static List<String> refreshRateValues(String model) {
        // The order of checks matters. "quest 3s" is tested before isQuest3Model, and "quest pro"
        // before the generic branch, which would otherwise claim it. Example traces: "Quest Pro"
        // gives 72/80/90, a bare "Quest" gives 60/72, and an unmatched name gets the last list.
        String name = model == null ? "" : model.toLowerCase(Locale.ROOT);
        if (name.contains("quest 3s") || name.contains("pismo"))
            return Arrays.asList("", "72", "80", "90", "120");
        if (isQuest3Model(model)) {
            return Arrays.asList("", "60", "72", "80", "90", "96", "100",
                    "120", "144", "165", "180", "207");
        }
        if (name.contains("quest pro"))
            return Arrays.asList("", "72", "80", "90");
        // Any name containing "quest" but not "quest 2" lands here, including "quest 1".
        if (name.contains("quest 1") || (name.contains("quest") && !name.contains("quest 2")))
            return Arrays.asList("", "60", "72");
        if (name.contains("quest 2"))
            return Arrays.asList("", "60", "72", "80", "90", "120");
        return Arrays.asList("", "72", "80", "90", "120");
    }

    /**
     * Joins the non-empty entries of refreshRateValues. For example, a model containing "quest 2"
     * gives "60,72,80,90,120".
     */
    static String allRefreshRateValue(String model) {
        StringBuilder values = new StringBuilder();
        for (String value : refreshRateValues(model)) {
            if (value.isEmpty()) continue;
            if (values.length() > 0) values.append(',');
            values.append(value);
        }
        return values.toString();
    }

    /**
     * Takes two /proc/stat samples 350 ms apart for CPU load. GPU load comes from the sysfs file,
     * or through Shizuku when that read comes back blank. Each figure falls back to its own
     * unreadable marker independently.
     */
    static String collectMetrics(Context context) {
        long[] firstCpu = readCpuStat();
        try {
            Thread.sleep(350);
        } catch (InterruptedException e) {
            // An interrupt restores the thread's interrupt flag and still takes the second sample,
            // just after a shorter gap.
            Thread.currentThread().interrupt();
        }
        long[] secondCpu = readCpuStat();
        String cpu = formatCpuUsage(firstCpu, secondCpu);

        File gpuBusy = new File("/sys/class/kgsl/kgsl-3d0/gpubusy");
        String gpuValue = readFirstLine(gpuBusy);
        // readFirstLine can return null for an empty file, so both null and blank trigger the
        // Shizuku fallback.
        String gpuRaw = gpuValue == null || gpuValue.trim().isEmpty()
                ? readGpuBusyViaShizuku() : gpuValue;
        String gpu = formatGpuUsage(gpuRaw);

        return "CPU 使用率：" + cpu
                + "\nGPU 使用率：" + gpu
                + "\n电量：" + readBattery(context)
                + "\n可用内存：" + readMemory(context)
                + "\n当前显示刷新率：" + readDisplayRefresh(context);
    }

    /** Best-effort GPU busy read through the authorized Shizuku shell. */
    private static String readGpuBusyViaShizuku() {
        // Returns "" unless Shizuku is authorized and cat exits with 0. Only the last line of the
        // output is used.
        if (!shizukuReadyAndAuthorized()) return "";
        try {
            ShizukuObb shizuku = new ShizukuObb();
            StringBuilder output = new StringBuilder();
            int status = shizuku.runShell("cat '"
                    + ShizukuObb.shellQuote("/sys/class/kgsl/kgsl-3d0/gpubusy") + "'", output);
            if (status == 0) {
                String[] lines = output.toString().trim().split("\\R");
                return lines.length == 0 ? "" : lines[lines.length - 1].trim();
            }
        } catch (Exception ignored) {}
        return "";
    }

    private static String readBattery(Context context) {
        try {
            BatteryManager manager = (BatteryManager) context
                    .getSystemService(Context.BATTERY_SERVICE);
            // A missing service or a negative capacity reading shows the unreadable marker.
            int percent = manager == null ? -1
                    : manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            return percent >= 0 ? percent + "%" : "不可读取";
        } catch (Exception e) {
            return "不可读取";
        }
    }

    private static String readMemory(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            if (manager == null) return "不可读取";
            manager.getMemoryInfo(info);
            // Formats as available over total, for example "1.5 GB / 7.6 GB".
            return formatBytes(info.availMem) + " / " + formatBytes(info.totalMem);
        } catch (Exception e) {
            return "不可读取";
        }
    }

    /**
     * getDefaultDisplay is deprecated, hence the suppression. The rate is shown with one decimal,
     * such as "90.0 Hz".
     */
    @SuppressWarnings("deprecation")
    private static String readDisplayRefresh(Context context) {
        try {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = manager == null ? null : manager.getDefaultDisplay();
            if (display == null) return "不可读取";
            return String.format(Locale.ROOT, "%.1f Hz", display.getRefreshRate());
        } catch (Exception e) {
            return "不可读取";
        }
    }

    /**
     * Parses the aggregate "cpu" line into {total, idle}. total sums every numeric column, and
     * idle adds columns 4 and 5, the idle and iowait fields of that line. A missing file yields
     * "", which fails the prefix check and returns null.
     */
    private static long[] readCpuStat() {
        String line = readFirstLine(new File("/proc/stat"));
        if (line == null || !line.startsWith("cpu")) return null;
        String[] parts = line.trim().split("\\s+");
        if (parts.length < 5) return null;
        try {
            long total = 0;
            long idle = 0;
            for (int i = 1; i < parts.length; i++) {
                long value = Long.parseLong(parts[i]);
                total += value;
                if (i == 4 || i == 5) idle += value;
            }
            return new long[]{total, idle};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Busy share is the non-idle part of the total delta, clamped to 0..100. For example, a total
     * delta of 1000 with an idle delta of 750 gives "25.0%". A non-positive total delta shows the
     * unreadable marker.
     */
    private static String formatCpuUsage(long[] first, long[] second) {
        if (first == null || second == null) return "不可读取";
        long totalDelta = second[0] - first[0];
        long idleDelta = second[1] - first[1];
        if (totalDelta <= 0) return "不可读取";
        double busy = Math.max(0.0, Math.min(100.0, (totalDelta - idleDelta) * 100.0 / totalDelta));
        return String.format(Locale.ROOT, "%.1f%%", busy);
    }

    /**
     * Expects "busy total" counters on one line. For example, "300 1000" gives "30.0%", while a
     * zero total or fewer than two fields shows the unreadable marker.
     */
    private static String formatGpuUsage(String line) {
        if (line == null || line.trim().isEmpty()) return "不可读取";
        String[] parts = line.trim().split("\\s+");
        if (parts.length < 2) return "不可读取";
        try {
            double busy = Double.parseDouble(parts[0]);
            double total = Double.parseDouble(parts[1]);
            if (total <= 0) return "不可读取";
            return String.format(Locale.ROOT, "%.1f%%", Math.max(0, Math.min(100, busy * 100.0 / total)));
        } catch (NumberFormatException e) {
            return "不可读取";
        }
    }

    private static String readFirstLine(File file) {
        // A missing file or read error gives "". An empty file gives null from readLine, so
        // callers must handle both.
        if (file == null || !file.isFile()) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            return reader.readLine();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String formatBytes(long bytes) {
        // At 1 GiB and above the size is shown in GB with one decimal, otherwise in whole MB. For
        // example, 536870912 bytes shows as "512 MB".
        if (bytes >= 1024L * 1024L * 1024L) {
            return String.format(Locale.ROOT, "%.1f GB", bytes / 1024.0 / 1024.0 / 1024.0);
        }
        return String.format(Locale.ROOT, "%.0f MB", bytes / 1024.0 / 1024.0);
    }
}
