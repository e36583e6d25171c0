/*
 * Builds one scrolling screen in code with four areas: embedded ADB connection, performance
 * settings, a memory cleanup dialog and file installation. Buttons hand slow work to background(),
 * which starts a new thread. Workers report through show(), which posts the text back with
 * runOnUiThread, so views are only changed on the UI thread. Segment clicks update a shared
 * ModernPerformanceForm through SegmentClickListener and onSegmentClick. The memory dialog's
 * listeners share one MemoryDialogState with runMemoryWork, whose busy flag and disabled buttons
 * keep a second job from starting while one runs. Picked files return through onActivityResult,
 * are copied into app storage and are then deployed, copied or installed.
 */
package com.zenrelix.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 主界面：内置 ADB、性能设置、内存清理与安装，全部在代码中构建。耗时操作在后台线程执行，
 * 进度与结果通过 runOnUiThread 回到界面。
 */
public class MainActivity extends Activity {
    /**
     * Package that the uninstall button targets and whose obb folder copyObb writes into.
     */
    private static final String GAME_PACKAGE = "com.vankrupt.pavlov";
    /**
     * Request codes that pick() passes to startActivityForResult. onActivityResult routes on them,
     * and any code other than PICK_MOD or PICK_OBB is handled as an APK install.
     */
    private static final int PICK_MOD = 1;
    private static final int PICK_OBB = 2;
    private static final int PICK_APK = 3;
    /**
     * ARGB colours that markSegment applies to selected and unselected segments.
     */
    private static final int SELECTED_COLOR = 0xFF1565C0;
    private static final int SEGMENT_COLOR = 0xFFE0E0E0;

    /**
     * Root vertical layout that text(), field() and button() append to, so the screen order is the
     * order in which onCreate and the section builders call them.
     */
    private LinearLayout column;
    private TextView adbStatus;
    private TextView adbProgress;
    private TextView adbResult;
    private EditText pairCodeField;
    private EditText pairPortField;
    private EditText connectPortField;
    /**
     * Current wireless debugging search, or null when none is running; findPorts stops the
     * previous one before starting another.
     */
    private QuestAdb.DiscoverySession discovery;
    private ModernPerformanceForm form;
    private TextView perfProgress;
    private TextView perfResult;
    private TextView metricsText;
    private EditText modFolderField;
    private TextView installProgress;
    private TextView installResult;

    /** The performance values being edited, with the views that show them. */
    static final class ModernPerformanceForm {
        /**
         * Keyed by QuestPerformance keys and filled from QuestPerformance.read. Segment clicks
         * write into it directly, and the LinkedHashMap keeps key order for collect() and
         * summarize.
         */
        final LinkedHashMap<String, String> values;
        /**
         * For each key, the segment views in the same order as that row's values array, so list
         * index i matches values[i] in onSegmentClick.
         */
        final Map<String, List<TextView>> segments = new HashMap<>();
        /**
         * Number fields are not written back to values as the user types; collect() reads their
         * text on demand.
         */
        final Map<String, EditText> numbers = new LinkedHashMap<>();
        TextView summary;

        ModernPerformanceForm(LinkedHashMap<String, String> values) {
            this.values = values;
        }

        /** The segment values with the number fields' current text. */
        LinkedHashMap<String, String> collect() {
            // Works on a copy so form.values is left unchanged; number-field text overrides the
            // stored entry, e.g. a stored width "1024" and field text " 1536 " give "1536".
            LinkedHashMap<String, String> result = new LinkedHashMap<>(values);
            for (Map.Entry<String, EditText> field : numbers.entrySet()) {
                result.put(field.getKey(), field.getValue().getText().toString().trim());
            }
            return result;
        }
    }

    /** The memory dialog's last scan, the packages checked in it and whether work is running. */
    static final class MemoryDialogState {
        /**
         * Null until the first runMemoryWork completes; renderMemoryList draws nothing while it is
         * null.
         */
        QuestMemory.ScanResult scan;
        /**
         * Checked package names, kept across filtering and rescans because renderMemoryList
         * restores row checks from this set.
         */
        final Set<String> selected = new HashSet<>();
        /**
         * Set on the UI thread before the worker starts and cleared in the UI callback afterwards;
         * onCloseSelectedClick ignores clicks while it is true.
         */
        boolean busy;
    }

    /**
     * Runs on the worker thread; the progress it gets forwards messages to adbProgress.
     */
    private interface AdbJob {
        QuestAdb.Result run(QuestAdb.Progress progress);
    }

    /**
     * Returns report text; an empty string means nothing to report, so only the scan summary is
     * shown.
     */
    private interface MemoryJob {
        String run(QuestAdb.Progress progress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        column.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
        // Each section helper appends to column, so this call order fixes the order of the
        // sections on screen.
        addAdbSection();
        addPerformanceSection();
        button("内存清理", v -> showMemoryCleanupDialog());
        addInstallSection();
    }

    @Override
    protected void onDestroy() {
        // Stops any running port search before the activity goes away.
        stopDiscovery();
        super.onDestroy();
    }

    // ---- 内置 ADB ----

    private void addAdbSection() {
        heading("内置 ADB");
        adbStatus = text(QuestAdb.status(this));
        pairCodeField = field("配对码", "", InputType.TYPE_CLASS_NUMBER);
        pairPortField = field("配对端口", portText(QuestAdb.savedPairPort(this)), InputType.TYPE_CLASS_NUMBER);
        connectPortField = field("连接端口", portText(QuestAdb.savedConnectPort(this)), InputType.TYPE_CLASS_NUMBER);
        button("自动连接并授权", v -> runAdb(progress -> QuestAdb.connectLocalAndGrant(this, progress)));
        // Code and port are read on the UI thread at click time and captured into the job lambda,
        // which runs later on the worker thread.
        button("配对并连接", v -> {
            String code = pairCodeField.getText().toString();
            int pairPort = port(pairPortField);
            runAdb(progress -> QuestAdb.connectLocalWithPairing(this, code, pairPort, progress));
        });
        button("按端口连接", v -> {
            int connectPort = port(connectPortField);
            runAdb(progress -> QuestAdb.connectLocalAtPort(this, connectPort, progress));
        });
        button("触发授权提示", v -> runAdb(progress -> QuestAdb.probeLocalAdbAuthorization(this, progress)));
        button("查找端口", v -> findPorts());
        // Connects to nothing: it clears the saved connection, stops the embedded server and
        // always reports success.
        button("断开并清除", v -> runAdb(progress -> {
            QuestAdb.clearSavedConnection(this);
            QuestAdb.stopEmbeddedAdbServer(this);
            return QuestAdb.Result.success("已清除保存的连接并停止内置 ADB");
        }));
        adbProgress = text("");
        adbResult = text("");
    }

    private void runAdb(AdbJob job) {
        // Only the result is cleared; adbProgress keeps its last message until the new job
        // reports.
        adbResult.setText("");
        background(() -> {
            QuestAdb.Result result = job.run(message -> show(adbProgress, message));
            // Status is refreshed after every job, since any job may have changed the connection.
            runOnUiThread(() -> {
                adbResult.setText(result.detail());
                adbStatus.setText(QuestAdb.status(this));
            });
        });
    }

    private void findPorts() {
        stopDiscovery();
        adbProgress.setText("正在查找无线调试端口…");
        // Service types seen so far, only touched inside runOnUiThread blocks. Because it is a
        // set, a repeated report of one type does not count twice, and the search stops once two
        // distinct types have been found.
        Set<String> found = new HashSet<>();
        discovery = QuestAdb.discoverWirelessDebug(this, new QuestAdb.DiscoveryCallback() {
            @Override
            public void onFound(String serviceType, String host, int port) {
                runOnUiThread(() -> {
                    // Any service type other than PAIRING_SERVICE fills the connect port field.
                    boolean pairing = QuestAdb.PAIRING_SERVICE.equals(serviceType);
                    (pairing ? pairPortField : connectPortField).setText(String.valueOf(port));
                    adbProgress.setText("已发现" + (pairing ? "配对" : "连接") + "端口：" + host + ":" + port);
                    found.add(serviceType);
                    if (found.size() == 2) stopDiscovery();
                });
            }

            @Override
            public void onError(String message) {
                // Posted through show() so the text is set on the UI thread, whatever thread
                // delivers the error.
                show(adbResult, message);
            }
        });
        // The session is captured in a local so the delayed stop ends this search even if
        // discovery is replaced later. postDelayed takes milliseconds, so this is 15 seconds, and
        // no timer is set when no session was returned.
        QuestAdb.DiscoverySession session = discovery;
        if (session != null) column.postDelayed(session::stop, 15000L);
    }

    private void stopDiscovery() {
        if (discovery != null) discovery.stop();
        discovery = null;
    }

    // ---- 性能设置 ----

    private void addPerformanceSection() {
        heading("性能设置");
        // The form is built from stored values before any row, so each row can mark its current
        // segment.
        form = new ModernPerformanceForm(QuestPerformance.read(this));
        // Refresh rate choices depend on the device model; an empty value gets the label "默认".
        List<String> rates = QuestPerformance.refreshRateValues(Build.MODEL);
        String[] rateLabels = new String[rates.size()];
        for (int i = 0; i < rateLabels.length; i++) {
            rateLabels[i] = rates.get(i).isEmpty() ? "默认" : rates.get(i) + " Hz";
        }
        addModernSegmentedRow(form, "刷新率", QuestPerformance.REFRESH_RATE,
                rates.toArray(new String[0]), rateLabels);
        // This row offers only the default (empty) or the model's combined value.
        String allRates = QuestPerformance.allRefreshRateValue(Build.MODEL);
        addModernSegmentedRow(form, "允许的刷新率", QuestPerformance.ALL_REFRESH_RATES,
                new String[] {"", allRates}, new String[] {"默认", allRates});
        // levels(6) gives eight choices: the empty default and "0" to "6".
        addModernSegmentedRow(form, "CPU 等级", QuestPerformance.CPU_LEVEL, levels(6), null);
        addModernSegmentedRow(form, "GPU 等级", QuestPerformance.GPU_LEVEL, levels(5), null);
        addModernSegmentedRow(form, "注视点渲染（FFR）", QuestPerformance.FOVEATION_LEVEL, levels(4), null);
        // Values and labels pair by index, so both arrays must have the same length.
        addModernSegmentedRow(form, "图层滤镜（MQSR）", QuestPerformance.LAYER_FILTER,
                new String[] {"", "0", "4", "8", "41", "10"},
                new String[] {"默认", "关闭", "普通锐化", "Meta 超分辨率（MQSR）", "MQSR + 自动滤镜", "MQSR + 高质量超采样"});
        String[] toggle = {"", "0", "1"};
        String[] toggleLabels = {"默认", "关", "开"};
        addModernSegmentedRow(form, "动态注视点", QuestPerformance.FOVEATION_DYNAMIC, toggle, toggleLabels);
        addModernSegmentedRow(form, "自适应刷新率", QuestPerformance.ADAPTIVE_REFRESH, toggle, toggleLabels);
        addModernSegmentedRow(form, "自适应 SpaceWarp", QuestPerformance.ADAPTIVE_SPACEWARP, toggle, toggleLabels);
        addModernSegmentedRow(form, "强制 SpaceWarp", QuestPerformance.FORCE_SPACEWARP, toggle, toggleLabels);
        addModernSegmentedRow(form, "PFR 自动滤镜", QuestPerformance.PFR_AUTOFILTER, toggle, toggleLabels);
        addModernSegmentedRow(form, "CABC 背光调节", QuestPerformance.CABC_ENABLE, toggle, toggleLabels);
        addModernSegmentedRow(form, "暂停 Guardian", QuestPerformance.GUARDIAN_PAUSE, toggle, toggleLabels);
        // The decimal type allows a point and a minus sign, which the scaler and the -90 to 90
        // field of view ranges need; the texture sizes take digits only.
        int integer = InputType.TYPE_CLASS_NUMBER;
        int decimal = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED;
        addNumberField("纹理宽度（512-4096）", QuestPerformance.TEXTURE_WIDTH, integer);
        addNumberField("纹理高度（512-4096）", QuestPerformance.TEXTURE_HEIGHT, integer);
        addNumberField("动态分辨率倍率（0-2）", QuestPerformance.DYN_RES_SCALER, decimal);
        addNumberField("内侧视场角（-90-90）", QuestPerformance.EYE_FOV_INWARD, decimal);
        addNumberField("外侧视场角（-90-90）", QuestPerformance.EYE_FOV_OUTWARD, decimal);
        // Starts from the stored values; onSegmentClick later recomputes it from collect().
        form.summary = text(QuestPerformance.summarize(form.values));

        CheckBox autoReapply = new CheckBox(this);
        autoReapply.setText("开机自动重新应用");
        autoReapply.setChecked(QuestPerformance.isAutoReapplyEnabled(this));
        // Saved as soon as the box changes, separately from the apply buttons.
        autoReapply.setOnCheckedChangeListener((box, checked) ->
                QuestPerformance.setAutoReapplyEnabled(this, checked));
        column.addView(autoReapply);

        // Both buttons share applyPerformance; the flag only picks the transport.
        button("保存并应用（内置 ADB）", v -> applyPerformance(false));
        button("通过 Shizuku 应用", v -> applyPerformance(true));
        button("重启 Pavlov", v -> {
            perfResult.setText("");
            background(() -> {
                // Uses the saved serial and reports through show(), since this runs on the worker
                // thread.
                QuestAdb.Result result = QuestAdb.restartPavlov(this, QuestAdb.savedSerial(this),
                        message -> show(perfProgress, message));
                show(perfResult, result.detail());
            });
        });
        button("刷新状态", v -> background(() -> show(metricsText, QuestPerformance.collectMetrics(this))));
        // Created after the buttons so they appear below them. The button lambdas read these
        // fields only when clicked, by which time they are assigned.
        perfProgress = text("");
        perfResult = text("");
        metricsText = text("");
    }

    private void addModernSegmentedRow(ModernPerformanceForm form, String title, String key,
                                       String[] values, String[] labels) {
        text(title);
        LinearLayout row = new LinearLayout(this);
        List<TextView> segments = new ArrayList<>();
        // May be null when the key is absent; then equals never matches and no segment starts
        // selected.
        String current = form.values.get(key);
        for (int i = 0; i < values.length; i++) {
            TextView segment = new TextView(this);
            // Uses the label when labels are given, otherwise the raw value, with an empty value
            // shown as "默认".
            segment.setText(labels != null ? labels[i] : values[i].isEmpty() ? "默认" : values[i]);
            segment.setPadding(dp(12), dp(8), dp(12), dp(8));
            // Each segment gets its own listener holding its index, while all segments of the row
            // share the same values array.
            segment.setOnClickListener(new SegmentClickListener(this, form, key, i, values));
            markSegment(segment, values[i].equals(current));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, dp(4), dp(4));
            row.addView(segment, params);
            segments.add(segment);
        }
        // Registered so onSegmentClick can re-mark the whole row.
        form.segments.put(key, segments);
        // Horizontal scrolling lets long rows, such as the layer filter labels, run past the
        // screen width.
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.addView(row);
        column.addView(scroller);
    }

    void onSegmentClick(
            ModernPerformanceForm form, String key, int index, String[] values, View view) {
        // Stores the clicked choice directly, e.g. index 2 of the CPU row stores "1", since
        // levels() puts the empty default at index 0.
        form.values.put(key, values[index]);
        List<TextView> segments = form.segments.get(key);
        // Only the clicked index stays highlighted; every other segment in the row is reset.
        for (int i = 0; i < segments.size(); i++) markSegment(segments.get(i), i == index);
        // Uses collect() so the current number-field text is part of the summary.
        form.summary.setText(QuestPerformance.summarize(form.collect()));
    }

    private static void markSegment(TextView segment, boolean selected) {
        segment.setSelected(selected);
        segment.setBackgroundColor(selected ? SELECTED_COLOR : SEGMENT_COLOR);
        segment.setTextColor(selected ? Color.WHITE : Color.BLACK);
    }

    private void addNumberField(String label, String key, int inputType) {
        form.numbers.put(key, field(label, form.values.get(key), inputType));
    }

    private void applyPerformance(boolean shizuku) {
        // Read on the UI thread at click time, before the worker starts.
        LinkedHashMap<String, String> values = form.collect();
        // An empty string means the values pass; otherwise the message is shown and nothing is
        // stored or applied.
        String validation = QuestPerformance.validate(values);
        if (!validation.isEmpty()) {
            perfResult.setText(validation);
            return;
        }
        // Stored before applying, so the values are kept even if applying fails.
        QuestPerformance.store(this, values);
        perfResult.setText("");
        background(() -> {
            // One progress lambda serves both paths; it is typed as ShizukuObb.Progress because
            // both apply methods take that type.
            ShizukuObb.Progress progress = message -> show(perfProgress, message);
            QuestPerformance.ApplyResult result = shizuku
                    ? QuestPerformance.applyViaShizuku(this, values, progress)
                    : QuestPerformance.applyViaEmbeddedAdb(this, values, progress);
            // Trimmed output is added on a new line only when something is left.
            String output = result.output.trim();
            show(perfResult, result.message + (output.isEmpty() ? "" : "\n" + output));
        });
    }

    // ---- 内存清理 ----

    void showMemoryCleanupDialog() {
        // A fresh state for each dialog opening; every listener built below shares this one
        // object.
        MemoryDialogState state = new MemoryDialogState();
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(8), dp(16), dp(8));
        TextView ramText = new TextView(this);
        ramText.setText(QuestMemory.ramSummary(this));
        TextView statusText = new TextView(this);
        EditText filter = new EditText(this);
        filter.setHint("筛选名称或包名");
        filter.setSingleLine(true);
        CheckBox showSystem = new CheckBox(this);
        showSystem.setText("显示系统应用");
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView listScroll = new ScrollView(this);
        listScroll.addView(list);
        Button closeButton = new Button(this);
        closeButton.setText("关闭所选应用");
        Button cleanButton = new Button(this);
        cleanButton.setText("清理后台进程");
        content.addView(ramText);
        content.addView(statusText);
        content.addView(filter);
        content.addView(showSystem);
        // Fixed 320dp list height keeps the two buttons visible below the list.
        content.addView(listScroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(320)));
        content.addView(closeButton);
        content.addView(cleanButton);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("内存清理")
                .setView(content)
                .setNegativeButton("关闭", null)
                .create();
        closeButton.setOnClickListener(new CloseSelectedClickListener(this, dialog, state,
                ramText, statusText, list, closeButton, cleanButton, showSystem, filter));
        // The clean job's report is the detail of the ADB result.
        cleanButton.setOnClickListener(v -> runMemoryWork(dialog, state, ramText, statusText, list,
                closeButton, cleanButton, showSystem, filter,
                progress -> QuestAdb.cleanBackgroundMemory(this, progress).detail()));
        // Each edit redraws from the last scan without rescanning.
        filter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                renderMemoryList(state, list, showSystem, filter);
            }
        });
        showSystem.setOnCheckedChangeListener((box, checked) -> renderMemoryList(state, list, showSystem, filter));
        // Shown before the first scan starts, so isShowing is true when its result arrives unless
        // the user closes the dialog first.
        dialog.show();
        // Initial run with an empty job: it only scans, and the empty report leaves just the
        // summary in the status line.
        runMemoryWork(dialog, state, ramText, statusText, list, closeButton, cleanButton, showSystem,
                filter, progress -> "");
    }

    void onCloseSelectedClick(
            AlertDialog dialog, MemoryDialogState state, TextView ramText, TextView statusText,
            LinearLayout list, Button closeSelected, Button cleanBackground, CheckBox showSystem,
            EditText filter, View view) {
        if (state.busy) return;
        if (state.selected.isEmpty()) {
            statusText.setText("请先勾选要关闭的应用");
            return;
        }
        // The job works on a snapshot; clearing the set first means the redraw after stopping
        // shows nothing checked.
        List<String> packages = new ArrayList<>(state.selected);
        state.selected.clear();
        runMemoryWork(dialog, state, ramText, statusText, list, closeSelected, cleanBackground,
                showSystem, filter, progress -> {
                    StringBuilder report = new StringBuilder();
                    for (String packageName : packages) {
                        // Reports are joined with newlines and shown after each package, then
                        // returned so runMemoryWork puts them above the scan summary.
                        if (report.length() > 0) report.append('\n');
                        report.append(QuestAdb.forceStopPackage(this, packageName, progress).detail());
                        show(statusText, report.toString());
                    }
                    return report.toString();
                });
    }

    /** Runs the job off the main thread with both buttons disabled, then rescans and redraws. */
    private void runMemoryWork(AlertDialog dialog, MemoryDialogState state, TextView ramText,
                               TextView statusText, LinearLayout list, Button closeSelected,
                               Button cleanBackground, CheckBox showSystem, EditText filter,
                               MemoryJob job) {
        state.busy = true;
        closeSelected.setEnabled(false);
        cleanBackground.setEnabled(false);
        background(() -> {
            // The job and the rescan run one after the other on the same worker, so the list
            // reflects the apps just stopped or cleaned.
            String report = job.run(message -> show(statusText, message));
            QuestMemory.ScanResult scan = QuestMemory.scan(this, message -> show(statusText, message));
            runOnUiThread(() -> {
                // Cleared before the isShowing check, so the flag resets even when the dialog has
                // been dismissed.
                state.busy = false;
                // A dismissed dialog gets no updates, and its buttons stay disabled.
                if (!dialog.isShowing()) return;
                state.scan = scan;
                renderMemoryList(state, list, showSystem, filter);
                String summary = scanSummary(scan);
                // For example, a report "stopped" and a summary "共 3 个应用…" appear as two lines,
                // the report first.
                statusText.setText(report.isEmpty() ? summary : report + "\n" + summary);
                ramText.setText(QuestMemory.ramSummary(this));
                closeSelected.setEnabled(true);
                cleanBackground.setEnabled(true);
            });
        });
    }

    private static String scanSummary(QuestMemory.ScanResult scan) {
        // A failed scan shows only its error text.
        if (!scan.success) return scan.error;
        String summary = "共 " + scan.apps.size() + " 个应用，占用 " + QuestMemory.formatBytes(scan.totalBytes);
        if (!scan.usageAccessAvailable) summary += "\n未获得使用情况访问权限，无法读取最近使用时间";
        if (!scan.storageStatsAvailable) summary += "\n存储统计不可用，大小按 APK 估算";
        return summary;
    }

    private void renderMemoryList(MemoryDialogState state, LinearLayout list, CheckBox showSystem,
                                  EditText filter) {
        // Rebuilt from scratch each time; the old rows and their listeners are dropped.
        list.removeAllViews();
        if (state.scan == null) return;
        // Query, label and package name are all lower-cased with Locale.ROOT, so matching ignores
        // case the same way on any device locale, e.g. "CoM" matches "com.example".
        String query = filter.getText().toString().trim().toLowerCase(Locale.ROOT);
        for (QuestMemory.AppMemory app : state.scan.apps) {
            // System apps are hidden unless the checkbox is ticked.
            if (app.systemApp && !showSystem.isChecked()) continue;
            // An empty query keeps every row; otherwise the query must occur in the label or the
            // package name.
            if (!query.isEmpty() && !app.label.toLowerCase(Locale.ROOT).contains(query)
                    && !app.packageName.toLowerCase(Locale.ROOT).contains(query)) continue;
            // Persistent apps and packages that isProtectedPackage reports, given this app's own
            // package name, are locked: shown but disabled and never checked.
            boolean locked = app.persistentApp
                    || QuestMemory.isProtectedPackage(app.packageName, getPackageName());
            CheckBox row = new CheckBox(this);
            row.setText(app.label + "\n" + app.packageName + "\n"
                    + QuestMemory.formatBytes(app.totalBytes()) + " · "
                    + QuestMemory.formatRecentUse(app.lastUsedAt) + (locked ? " · 已保护" : ""));
            row.setEnabled(!locked);
            // Restores the check from the selected set, so a selection survives filtering and
            // rescans; a locked row stays unchecked even if its name is in the set.
            row.setChecked(!locked && state.selected.contains(app.packageName));
            // Attached after setChecked, so restoring the check does not fire it.
            row.setOnCheckedChangeListener((box, checked) -> {
                if (checked) {
                    state.selected.add(app.packageName);
                } else {
                    state.selected.remove(app.packageName);
                }
            });
            list.addView(row);
        }
    }

    // ---- 安装 ----

    private void addInstallSection() {
        heading("安装");
        modFolderField = field("目标目录（Quest 上的文件夹）", "", InputType.TYPE_CLASS_TEXT);
        button("部署 MOD（内置 ADB）", v -> pick(PICK_MOD));
        button("复制 OBB（Shizuku）", v -> pick(PICK_OBB));
        button("安装 APK", v -> pick(PICK_APK));
        // Hands the removal to the system with a package: URI.
        button("卸载游戏", v -> startActivity(
                new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + GAME_PACKAGE))));
        installProgress = text("");
        installResult = text("");
    }

    private void pick(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(requestCode == PICK_APK ? "application/vnd.android.package-archive" : "*/*");
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no URI, does nothing.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Read on the UI thread before the worker starts.
        String folder = modFolderField.getText().toString().trim();
        installResult.setText("");
        background(() -> {
            QuestAdb.Progress progress = message -> show(installProgress, message);
            String outcome;
            // Any exception from copying or from the chosen action ends up as the failure message
            // below.
            try {
                if (requestCode == PICK_MOD) {
                    // Each kind is copied to its own place: mods under the files dir, OBB files in
                    // the external files dir, APKs under the cache dir.
                    outcome = deployMod(copyPicked(uri, new File(getFilesDir(), "mods")), folder, progress);
                } else if (requestCode == PICK_OBB) {
                    // progress::report adapts the QuestAdb progress to the ShizukuObb.Progress
                    // that copyObb takes.
                    outcome = copyObb(copyPicked(uri, getExternalFilesDir(null)), progress::report);
                } else {
                    outcome = installApk(copyPicked(uri, new File(getCacheDir(), "apk")));
                }
            } catch (Exception e) {
                outcome = "处理所选文件失败：" + e.getMessage();
            }
            show(installResult, outcome);
        });
    }

    private String deployMod(File file, String folder, QuestAdb.Progress progress) {
        // Steps run in order: ready, create folder, push, chmod, size check. The first failing
        // step returns its detail and the rest are skipped.
        QuestAdb.Result step = QuestAdb.ensureReady(this, progress);
        if (!step.success) return step.detail();
        String serial = QuestAdb.savedSerial(this);
        step = QuestAdb.prepareDirectory(this, serial, folder);
        if (!step.success) return step.detail();
        // For example, folder "/sdcard/mods" and file "a.pak" give "/sdcard/mods/a.pak"; an empty
        // folder gives "/a.pak".
        String remote = folder + "/" + file.getName();
        step = QuestAdb.pushFile(this, serial, file, remote, progress);
        if (!step.success) return step.detail();
        step = QuestAdb.chmodFile(this, serial, remote);
        if (!step.success) return step.detail();
        step = QuestAdb.remoteFileSize(this, serial, remote);
        if (!step.success) return step.detail();
        // The remote size text is compared with the local length as a decimal string, e.g. output
        // "2048\n" trims to "2048" and matches a 2048-byte file.
        String size = step.output.trim();
        if (!size.equals(String.valueOf(file.length()))) {
            return "MOD 大小校验失败：本地 " + file.length() + "，Quest " + size;
        }
        return "MOD 已部署到 " + remote + "（" + QuestMemory.formatBytes(file.length()) + "）";
    }

    private String copyObb(File file, ShizukuObb.Progress progress) {
        ShizukuObb shizuku = new ShizukuObb();
        try {
            // Connects first, then asks for permission only when it is missing.
            shizuku.ensureConnected(this, progress);
            if (!shizuku.hasPermission()) {
                progress.report("请在 Shizuku 中允许 Pavlov 国服助手…");
                // A false result means no grant arrived, and nothing is copied.
                if (!shizuku.requestPermission(12000L)) return "未获得 Shizuku 授权";
            }
            String folder = "/sdcard/Android/obb/" + GAME_PACKAGE;
            String target = folder + "/" + file.getName();
            StringBuilder output = new StringBuilder();
            progress.report("正在通过 Shizuku 复制 OBB：" + file.getName());
            // One shell command: cp runs only if mkdir -p succeeds. Each path is passed through
            // shellQuote and wrapped in single quotes.
            int code = shizuku.runShell("mkdir -p '" + ShizukuObb.shellQuote(folder) + "' && cp '"
                    + ShizukuObb.shellQuote(file.getAbsolutePath()) + "' '"
                    + ShizukuObb.shellQuote(target) + "'", output);
            // A non-zero exit code returns along with the command's output.
            if (code != 0) return "复制 OBB 失败（exit " + code + "）：" + output.toString().trim();
            // The copy is checked by comparing the target's size with the local file's length.
            long size = shizuku.statSize(target);
            if (size != file.length()) {
                return "OBB 大小校验失败：本地 " + file.length() + "，Quest " + size;
            }
            return "OBB 已复制到 " + target + "（" + QuestMemory.formatBytes(size) + "）";
        } catch (Exception e) {
            return "复制 OBB 失败：" + e.getMessage();
        } finally {
            // Unbinds on every path, including early returns and exceptions.
            shizuku.unbind(this);
        }
    }

    private String installApk(File apk) throws IOException {
        // Reads the package name from the archive; null means the file could not be parsed as an
        // APK.
        PackageInfo info = getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null) return "无法读取 APK 包信息：" + apk.getName();
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(info.packageName);
        int sessionId = installer.createSession(params);
        // The inner block closes the write stream before commit is called; try-with-resources
        // closes the session afterwards.
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                copy(in, out);
                // Flushes the written bytes to storage before the stream is closed.
                session.fsync(out);
            }
            // The install outcome goes to InstallResultReceiver with the package name as an extra;
            // this method only reports that the commit was submitted.
            Intent status = new Intent(this, InstallResultReceiver.class)
                    .putExtra("packageName", info.packageName);
            // Using the session id as the request code gives each session its own PendingIntent.
            PendingIntent pending = PendingIntent.getBroadcast(this, sessionId, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(pending.getIntentSender());
        }
        return "已提交安装：" + info.packageName;
    }

    private File copyPicked(Uri uri, File folder) throws IOException {
        // Creates the folder when missing; failing to create it throws.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("无法创建目录 " + folder);
        // A file with the same name in the folder is overwritten.
        File target = new File(folder, displayName(uri));
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            // openInputStream can return null, which is turned into an IOException.
            if (in == null) throw new IOException("无法打开 " + uri);
            copy(in, out);
        }
        return target;
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                // getName keeps only the last path part, so the copy lands directly in the folder,
                // e.g. "dir/x.obb" becomes "x.obb".
                return new File(cursor.getString(0)).getName();
            }
        } catch (Exception ignored) {
        }
        // Last segment of the URI path, or "picked" when the URI has no path.
        return new File(uri.getPath() == null ? "picked" : uri.getPath()).getName();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks.
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
    }

    // ---- views and threads ----

    private void heading(String title) {
        // A heading is a text() view with a larger size and extra top padding.
        TextView view = text(title);
        view.setTextSize(20f);
        view.setPadding(0, dp(16), 0, dp(4));
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        column.addView(view);
        return view;
    }

    private EditText field(String label, String value, int inputType) {
        // The label appears above the field and again as its hint.
        text(label);
        EditText view = new EditText(this);
        view.setInputType(inputType);
        view.setSingleLine(true);
        view.setHint(label);
        // A null value shows as an empty field.
        view.setText(value == null ? "" : value);
        column.addView(view);
        return view;
    }

    private void button(String label, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(label);
        // Keeps the labels as written instead of upper-casing them.
        view.setAllCaps(false);
        view.setOnClickListener(listener);
        column.addView(view);
    }

    private void show(TextView view, String message) {
        // Posts setText to the UI thread, so worker threads can call it.
        runOnUiThread(() -> view.setText(message));
    }

    private static void background(Runnable work) {
        // Starts a new thread on each call, with no pool and no cancellation.
        new Thread(work, "pavlov-worker").start();
    }

    private static String[] levels(int max) {
        // Holds max + 2 entries: the empty default plus "0" to max, e.g. levels(4) gives "", "0",
        // "1", "2", "3", "4".
        String[] values = new String[max + 2];
        values[0] = "";
        for (int level = 0; level <= max; level++) values[level + 1] = String.valueOf(level);
        return values;
    }

    private static String portText(int port) {
        // Zero or negative saved ports show as an empty field.
        return port > 0 ? String.valueOf(port) : "";
    }

    /** An empty field is 0; text that is no number is -1, which QuestAdb's port check refuses. */
    private static int port(EditText field) {
        // Trimmed, so surrounding spaces still parse.
        String value = field.getText().toString().trim();
        if (value.isEmpty()) return 0;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded, e.g. density 2.0 makes dp(16) return 32.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
