/*
 * Runs a status screen with two polling loops and a task list that has three modes. resUpdater
 * calls updateRes every 1000 ms; its worker thread gathers CPU, GPU, RAM and ZRAM readings and
 * passes them through resHndl to updateResFinish, which fills the progress bars and labels.
 * topUpdater calls updateTop; its worker builds a string array for the current taskmanMode, and
 * topHndl hands it to updateTopFinish, which rebuilds llTop with clickable rows that kill, freeze,
 * unfreeze or add packages to the bloat list. The static fields hndl, ctxt, taskmanMode and the
 * two filter strings are shared state, as are the preferences "bloatware_list", "frozen_pkgs_data"
 * and "temp_unfreeze_pkgs". onCreateView must run first, because it creates hndl and finds every
 * view. onDetach stops both loops.
 */
package com.oblalix.dft.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.icu.lang.UCharacter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.oblalix.dft.App;
import com.oblalix.dft.R;
import com.oblalix.dft.services.CpuStatsService;
import com.oblalix.dft.services.DebloatService;
import com.oblalix.dft.services.UnFrozenHandleService;
import com.oblalix.dft.util.ColorUtil;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.Dialog;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.Type;
import com.oblalix.dft.util.Utils;
import com.oblalix.dft.util.WrappedDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class StatusFragment extends Fragment {
    /**
     * Static context, set in onCreateView. Row listeners, handlers and the services started from
     * here all read it.
     */
    static Context ctxt;
    /**
     * Static main-thread Handler that carries topUpdater, resUpdater and the row actions. It is
     * null until the first onCreateView, which is why onKeyboardVisibilityChanged checks for null.
     */
    public static Handler hndl;
    /**
     * Chooses the list that updateTop gathers and updateTopFinish draws. It is static, so it is
     * shared by every instance. onDetach puts it back to TASKMAN_MODE_NORMAL.
     */
    public static int taskmanMode = 0;

    /**
     * Values for taskmanMode. Both updateTop and updateTopFinish treat any value other than NORMAL
     * or SETUP_BLOAT_LIST as the unfreeze mode, because that case falls into their final else
     * branch.
     */
    public static final int TASKMAN_MODE_NORMAL = 0;
    public static final int TASKMAN_MODE_UNFREEZE = 1;
    public static final int TASKMAN_MODE_SETUP_BLOAT_LIST = 2;

    ProgressBar pbCpuUsage;
    ProgressBar pbGpuUsage;
    ProgressBar pbRamUsage;
    TextView tvCpuUsagePercent;
    TextView tvCpuUsageFreq0;
    TextView tvCpuUsageFreq4;
    TextView tvCpuInfo;
    TextView tvGpuUsagePercent;
    TextView tvGpuUsageFreq;
    TextView tvRamUsage;
    TextView tvRamUsagePercent;
    TextView tvRamUsageMb;
    TextView tvRamCompressed;
    private LinearLayout llTop;
    int accentColor;
    int accentColorDark;
    int bgColor;
    PreferenceManager pref;
    /**
     * Milliseconds between task-list refreshes (topUpdateTime) and between resource refreshes
     * (resUpdateTime). They are also used as the first delays in onCreateView and after scrolling.
     */
    final int topUpdateTime = 2000;
    final int resUpdateTime = 1000;
    /**
     * Set to true near the end of onCreateView and to false in onDetach. Both *Finish methods
     * return at once while it is false, so a worker result that arrives after detach never touches
     * the views.
     */
    boolean active = false;
    /**
     * Toggled by a long press on the normal-mode heading. In full mode the top command keeps 1000
     * lines instead of 200, the low-usage filter is skipped, and topUpdater does not reschedule
     * itself, so the list redraws only when something posts it.
     */
    boolean topIsInFullMode = false;
    /**
     * Shared progress dialog. Actions show it before posting topUpdater, and the final step of
     * updateTopFinish closes it, so the next redraw of any mode dismisses it.
     */
    public Dialog dlgLoading;
    /**
     * The initial value acts as a sentinel. updateRes replaces it with SU.getTotalRam() on its
     * first pass, and reads it again only while the field still holds that exact value.
     */
    int totalRam = 1929379;
    /**
     * Same sentinel scheme as totalRam. updateRes also reads it again whenever the stored total is
     * 0.
     */
    int totalZRam = 1447034;

    private Activity activity;

    /**
     * Filter text for the bloat-list setup mode. updateTopFinish rebuilds the whole view tree,
     * including the search field, on every redraw, so this static string carries the typed text
     * across redraws. The back button clears it.
     */
    public static String bloatwareListFilterString = "";
    /**
     * Filter text for the unfreeze mode. It works the same way as bloatwareListFilterString, but
     * it is trimmed when saved.
     */
    public static String frozenListFilterString = "";

    /**
     * Default for the "bloatware_list" preference, joined with commas.
     */
    public static String[] bloatwareList = new String[]{ "com.google.android.ext.services", "com.mokee.center", "com.miui.msa.global",
     "com.mokee.pay", "com.xiaomi.aiasst.vision", "com.xiaomi.ab", "com.miui.video", "com.mi.globalbrowser", "com.miui.micloudsync", "com.mokee.warpshare", "com.miui.daemon", "com.xiaomi.simactivate.service",
     "com.miui.player", "com.mokee.center", "com.google.android.gm", "com.google.android.apps.tachyon", "com.xiaomi.location.fused", "com.google.android.music", "com.google.android.apps.docs", "com.miui.cloudbackup", 
     "com.android.chrome", "com.xiaomi.xmsf", "com.google.android.tts", "com.xiaomi.xmsfkeeper", "com.xiaomi.joyose", "com.mi.android.globalFileexplorer", "com.miui.wmsvc", "com.amanotes.beathopper", "com.google.android.apps.photos", 
     "com.miui.cloudservice", "com.mi.android.globalminusscreen", "com.miui.analytics", "com.google.android.apps.turbo", "com.caf.fmradio", "com.facebook.appmanager", "com.mipay.wallet.id", "com.mipay.wallet.in", 
     "com.xiaomi.mipicks", "com.xiaomi.payment", "com.google.android.videos", "com.xiaomi.gamecenter", "com.miui.vsimcore", "com.miui.fm", "com.miui.android.fashiongallery", "code.name.monkey.retromusic", "com.tencent.soter.soterserver",
     "com.android.se", "com.google.android.apps.maps", "com.miui.yellowpage", "com.miui.bugreport", "com.android.bips", "com.google.android.feedback", "com.android.bookmarkprovider", "com.android.browser",
     "com.android.cellbroadcastreceiver", "com.android.emergency", "com.android.printspooler", "com.android.stk", "com.android.quicksearchbox", "com.google.android.gms.location.history", "com.android.stk2",
     "com.google.android.marvin.talkback", "com.google.android.printservice.recommendation", "com.mfashiongallery.emag", "com.mi.globalTrendNews", "com.mi.android.globalpersonalassistant", "com.miui.personalassistant", "com.miui.tsmclient",
     "com.miui.cleanmaster", "com.miui.hybrid", "com.miui.miservice", "com.miui.virtualsim", "com.xiaomi.channel", "com.xiaomi.glgm", "com.xiaomi.micloud.sdk"
     , "com.xiaomi.mircs", "com.xiaomi.mirror", "com.facebook.system", "com.samsung.aasaservice", "com.facebook.katana", "com.facebook.services", "in.amazon.mShop.android.shopping", "org.simalliance.openmobileapi.service", "pl.zdunex25.updater", "ros.ota.updater", "com.syberia.ota",
     "com.syberia.SyberiaPapers", "com.android.inputmethod.latin", "com.miui.newmidrive", "com.miui.fmservice", "com.android.traceur", "com.xiaomi.discover", "com.miui.cloudservice.sysbase", "com.miui.videoplayer", "com.xiaomi.mirecycle", "com.android.providers.partnerbookmarks", "com.xiaomi.upnp", "ru.yandex.searchplugin",
     "com.netflix.partner.activation", "com.quicinc.cne.CNEService", "com.milink.service", "com.xiaomi.miplay_client", "com.longcheer.cit.local", "com.android.dreams.phototable", "com.longcheertel.cit", "com.android.fileexplorer", "com.miui.contentextension", "com.google.android.ext.shared",
     "com.xiaomi.mi_connect_service", "com.zhiliaoapp.musically", "com.miui.notes", "com.xiaomi.midrop", "com.xiaomi.vipaccount", "ru.yandex.money", "com.yandex.zenkitpartnerconfig", "com.google.android.apps.safetyhub", "com.opera.browser", "com.android.calendar", "com.android.captiveportallogin",
     "com.miui.daemon", "com.android.dreams.basic", "com.miui.sysopt", "com.miui.touchassistant", "com.miui.audiomonitor", "com.miui.miservice", "com.miui.qr", "com.mi.health", "com.miui.hybrid.accessory",
     "com.micredit.in", "com.mi.webkit.core", "com.android.email", "com.xiaomi.drivemode", "com.miui.yman", "com.miui.xman", "com.miui.smarttravel", "com.miui.voiceassist",
     "com.miui.securityinputmethod", "com.unionpay.tsmservice.mi", "com.sohu.inputmethod.sogou.xiaomi", "com.miui.newhome", "com.miui.nextpay", "com.miui.translation.youdao", "com.miui.translationservice", "com.mi.liveassistant",
     "com.miui.translation.xmcloud", "com.miui.huanji", "com.miui.systemAdSolution", "com.xiaomi.market", "com.xiaomi.youpin", "com.xiaomi.shop", "com.xiaomi.pass", "com.xiaomi.mibrain.speech", "com.xiaomi.mimobile.noti", "com.xiaomi.smarthome",
     "com.xiaomi.aiasst.service", "com.xiaomi.jr", "com.eg.android.AlipayGphone" };

    //подстроки для скрытия системных процессов из списка
    public static final String[] essentialProcessesList = new String[] { "toybox top", "adbd", "kworker", "kswapd", "VosRXThread", "servicemanager", "sleep", "su", "/system/bin", "/vendor",
            "sugov", "mdss", "[", "tail", "head", "lmkd", "statsd", "android.touch.gestures", "magisk", "qcrild", "ipacm", "mm-pp", "logd", "android.hardware", "logcat", "/init", "ueventd",
            "pre-initialized", "android.hardware", "com.qualcomm", "android.gms", "process.gservices", "android.keychain", "process.gapps", "apps.wellbeing", "android.settings", "android.settings.intelligence",
            "media.swcodec", "/system/product", "xtra-daemon", "media.metrics", "media.extractor", "zygote", "com.android.phone", "system_server", "surfaceflinger", "com.android.externalstorage",
            "com.android.systemui", "com.oblalix.dft", "usap32", "usap64", "dftd", "dftweaks", "com.android.smspush", "dataservice", "com.android.vending", "com.goodix.fingerprint", "/system/xbin",
            "xtwifi-", "slim_daemon", "lowi-server", "com.miui.sysopt", "com.android.defcontainer", "com.xiaomi.account", "qti.diagservice", "com.xiaomi.mi_connect_service", "com.miui.home",
            "/sdcard/dft_", "com.miui.securitycenter", "com.miui.contentcatcher", "/data", "android.process.media" };

    /**
     * False for each new fragment. It becomes true when "unfreeze all" finishes and false again
     * after a debloat run. While it is true, the normal-mode list ends with the debloat entry.
     */
    boolean debloatPossible = false;

    /**
     * Called by the global layout listener only when keyboard visibility changes. Opening the
     * keyboard cancels the pending task refresh, so rows are not rebuilt while the user types.
     * Closing it restarts the refresh after 2000 ms, but only in normal mode. The other two modes
     * reload through their own debounced search fields instead.
     */
    void onKeyboardVisibilityChanged(boolean open) {
        if (hndl != null) {
            if (!open) {
                if (taskmanMode == TASKMAN_MODE_NORMAL) hndl.postDelayed(topUpdater, topUpdateTime);
            }
            else hndl.removeCallbacks(topUpdater);
        }
    }

    /**
     * Inflates the task-row menu resource into the given context menu. getActivity must be
     * non-null when it runs, or requireNonNull throws.
     */
    View.OnCreateContextMenuListener contextMenuListener = (menu, v, menuInfo) -> {
        MenuInflater inflater = Objects.requireNonNull(getActivity()).getMenuInflater();
        inflater.inflate(R.menu.taskman_task_menu, menu);
    };

    /**
     * Inflates the layout, caches colors, preferences and views, and attaches the listeners. It
     * then starts both update loops and runs one immediate pass of each. The order matters: hndl
     * must exist before the keyboard listener or either postDelayed can use it, and dlgLoading
     * must exist before the "op" branch or any row can show it.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status, container, false);
        activity = Objects.requireNonNull(getActivity());
        ctxt = Objects.requireNonNull(getContext());
        // Built on the main thread, so the no-argument constructor binds it to the main looper,
        // and every posted updater and row action runs on the UI thread.
        hndl = new Handler();
        accentColor = ColorUtil.getAttrColor(ctxt, R.attr.colorPrimary);
        accentColorDark = ColorUtil.getAttrColor(ctxt, R.attr.colorPrimaryDark);
        bgColor = ColorUtil.getAttrColor(ctxt, R.attr.backgroundColor);
        pref = PreferenceManager.getInstance(ctxt);
        pbCpuUsage = view.findViewById(R.id.pbCpuUsage);
        pbGpuUsage = view.findViewById(R.id.pbGpuUsage);
        pbRamUsage = view.findViewById(R.id.pbRamUsage);
        // SRC_IN tinting paints the accent color only where the progress drawable is opaque, so
        // each bar keeps its shape.
        pbCpuUsage.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        pbGpuUsage.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        pbRamUsage.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView tvCpuUsage = view.findViewById(R.id.tvCpuUsage);
        // Tapping the CPU heading toggles the "display_cpu_info" preference. The service is always
        // stopped first. When the flag turns on, it is started again in the foreground with the
        // three theme colors as extras. When the flag turns off, that first stop is the only
        // service call.
        tvCpuUsage.setOnClickListener(v -> {
            ctxt.stopService(new Intent(ctxt, CpuStatsService.class));
            if (!pref.getBool("display_cpu_info", false)) {
                pref.saveBoolean("display_cpu_info", true);
                Intent serviceIntent = new Intent(ctxt, CpuStatsService.class);
                serviceIntent.putExtra("bg_color", ColorUtil.getAttrColor(Objects.requireNonNull(getActivity()), R.attr.backgroundColor));
                serviceIntent.putExtra("acc_color", accentColor);
                serviceIntent.putExtra("acc_dk_color", accentColorDark);
                // Stops the service again with the same component right before the foreground
                // start, so the new instance receives these color extras.
                ctxt.stopService(serviceIntent);
                ctxt.startForegroundService(serviceIntent);
            }
            else pref.saveBoolean("display_cpu_info", false);
        });
        // Returning true marks the long press as handled, so a long press on the CPU heading does
        // not also fire the tap toggle.
        tvCpuUsage.setOnLongClickListener(v -> true);
        tvCpuUsagePercent = view.findViewById(R.id.tvCpuUsagePercent);
        tvCpuUsageFreq0 = view.findViewById(R.id.tvCpuUsageFreq0);
        tvCpuUsageFreq4 = view.findViewById(R.id.tvCpuUsageFreq4);
        tvCpuInfo = view.findViewById(R.id.tvCpuTemp);
        tvGpuUsagePercent = view.findViewById(R.id.tvGpuUsagePercent);
        tvGpuUsageFreq = view.findViewById(R.id.tvGpuUsageFreq);
        tvRamUsage = view.findViewById(R.id.tvRamUsage);
        // Tapping the RAM heading shows a progress dialog and starts a worker thread. The worker
        // runs the sysrq trigger repeatedly until the RAM reading moves enough or 15 tries are
        // used, then messages cleanHndl to close the dialog on the UI thread.
        tvRamUsage.setOnClickListener(v -> {
            Dialog dlgClean = new Dialog(ctxt);
            dlgClean.createProgressDialog(getResources().getString(R.string.status_free_ram_on_click));
            dlgClean.show();
            // Created inside the click callback on the UI thread, so its empty message closes the
            // dialog there rather than on the worker.
            @SuppressLint("HandlerLeak") Handler cleanHndl = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    dlgClean.close();
                }
            };
            Thread th = new Thread(() -> {
                // Baseline reading divided by 1024. Each later reading is compared with it after
                // the same division.
                int initial = SU.getRamUsage() / 1024;
                int n = 0;
                // The pre-increment runs the body for n = 1 to 15, so the trigger fires at most 15
                // times.
                while (++n <= 15) {
                    // Writing "f" to /proc/sysrq-trigger asks the Linux kernel to run its OOM
                    // killer once.
                    SU.exec(App.Sh1, "echo f >/proc/sysrq-trigger");
                    int cur = SU.getRamUsage() / 1024;
                    // Stops early once the reading has risen by 256 or more. For example, with a
                    // baseline of 3000 and readings of 3120 and then 3260, the loop ends after the
                    // second trigger because 3260 - 3000 = 260.
                    if (cur - initial >= 256) break;
                }
                cleanHndl.obtainMessage().sendToTarget();
            });
            th.setPriority(Thread.MAX_PRIORITY);
            th.start();
        });
        tvRamUsagePercent = view.findViewById(R.id.tvRamUsagePercent);
        tvRamUsageMb = view.findViewById(R.id.tvRamUsageMb);
        tvRamCompressed = view.findViewById(R.id.tvRamCompressed);
        llTop = view.findViewById(R.id.llTop);
        // Runs on every layout pass. isKeyboardShowing keeps the last detected state, so
        // onKeyboardVisibilityChanged is called only on an actual change, not on each pass.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            view.getWindowVisibleDisplayFrame(r);
            int screenHeight = view.getRootView().getHeight();
            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - r.bottom;
            // For example, with a 2000-pixel root and a visible frame bottom of 1200, keypadHeight
            // is 800. That is above 2000 * 0.15 = 300, so the keyboard counts as shown.
            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                if (!isKeyboardShowing) {
                    isKeyboardShowing = true;
                    onKeyboardVisibilityChanged(true);
                }
            } else {
                if (isKeyboardShowing) {
                    isKeyboardShowing = false;
                    onKeyboardVisibilityChanged(false);
                }
            }
        });
        // Created before the "op" handling below and before any row listener exists, because all
        // of them show this dialog.
        dlgLoading = new Dialog(getActivity());
        // Schedules the first periodic ticks. The direct updateTop and updateRes calls below fill
        // the screen right away instead of waiting 2000 and 1000 ms.
        hndl.postDelayed(topUpdater, topUpdateTime);
        hndl.postDelayed(resUpdater, resUpdateTime);

        // The launching activity can ask to open the frozen list through the "op" extra. If the
        // frozen data has never been initialized, UnFrozenHandleService is started to build it and
        // the mode stays normal. Otherwise the screen goes straight to unfreeze mode behind the
        // loading dialog, which the first redraw closes.
        String op = Objects.requireNonNull(getActivity()).getIntent().getStringExtra("op");
        if (op != null) if (op.equals("open_frozen")) {
            if (!pref.getBool("frozen_packages_init_done", false)) {
                Intent intent = new Intent(activity, UnFrozenHandleService.class);
                intent.putExtra("op", "frozen_pkgs_data_init");
                activity.stopService(intent);
                activity.startForegroundService(intent);
                taskmanMode = TASKMAN_MODE_NORMAL;
            } else {
                dlgLoading.createProgressDialog(getResources().getString(R.string.dialog_loading));
                dlgLoading.show();
                taskmanMode = TASKMAN_MODE_UNFREEZE;
            }
        }
        // Both background updaters return without work while App.visible() is false, so the flag
        // is raised before the first passes below.
        App.setVisible(true);
        // Must be set before the first updateTop and updateRes, or their results would be dropped
        // by the active check in the *Finish methods.
        active = true;
        updateTop();
        updateRes();
        view.setFocusableInTouchMode(true);
        NestedScrollView nsvStatus = view.findViewById(R.id.nsvStatus);
        // Scrolling pushes both refreshes back; see oscl.
        nsvStatus.setOnScrollChangeListener(oscl);
        return view;
    }

    /**
     * Marks the fragment inactive, so late worker results are ignored. It cancels both loops and
     * resets the static mode and full-mode flag, so the next attach starts on the normal list
     * unless its "op" extra says otherwise.
     */
    @Override
    public void onDetach() {
        active = false;
        taskmanMode = TASKMAN_MODE_NORMAL;
        topIsInFullMode = false;
        hndl.removeCallbacks(resUpdater);
        hndl.removeCallbacks(topUpdater);
        super.onDetach();
    }

    //плавное обновление статистики
    void updateRes() {
        // Each call starts a new thread that reads every value in order through SU and shares
        // nothing with the UI until it sends a single message to resHndl. Keeping the command
        // round-trips off the main thread keeps the screen responsive.
        Thread bg = new Thread(() -> {
            // When the app is not visible, no message is sent. resUpdater still reschedules
            // itself, so the loop keeps ticking cheaply and resumes drawing on its own.
            if (!App.visible()) return;
            int cpuRequest = SU.getCpuUsage();
            int cpuFreq0 = SU.getCpuFreq(App.Sh3, 0);
            int cpuFreq4 = SU.getCpuFreq(App.Sh3, 4);
            int cpuTemp = SU.getCpuTemp(App.Sh3);
            int coresOnline = SU.getCoresOnline(App.Sh3);
            int gpuRequest = SU.getGpuUsage(App.Sh3);
            int gpuFreqRequest = SU.getGpuFreq(App.Sh3);
            int gpuTempRequest = SU.getGpuTemp(App.Sh3);
            int ramRequest = SU.getRamUsage(App.Sh3);
            int zramRequest = SU.getZRamData(App.Sh3, SU.ZRAM_MODE_GET_USED);
            // The first pass replaces the sentinel with the real total. Later passes skip this
            // call.
            if (totalRam == 1929379) totalRam = SU.getTotalRam();
            // Retried while the total is 0 as well, so a failed read on one pass is repeated on
            // the next.
            if (totalZRam == 1447034 || totalZRam == 0) totalZRam = SU.getZRamData(SU.ZRAM_MODE_GET_TOTAL);
            Message msg = resHndl.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("resCpuRequest", cpuRequest);
            b.putInt("resCpuF0Request", cpuFreq0);
            b.putInt("resCpuF4Request", cpuFreq4);
            b.putInt("resCpuTRequest", cpuTemp);
            b.putInt("resCpuCoresRequest", coresOnline);
            b.putInt("resGpuRequest", gpuRequest);
            b.putInt("resGpuFRequest", gpuFreqRequest);
            b.putInt("resGpuTRequest", gpuTempRequest);
            // Integer percentage of total. For example, 2,500,000 used of 6,000,000 gives
            // 250,000,000 / 6,000,000 = 41. A result over 100 is shown as 0 instead.
            int ramPercent = (ramRequest * 100) / totalRam;
            if (ramPercent > 100) ramPercent = 0;
            b.putInt("resRamRequest", ramPercent);
            // Both values are divided by 1024 for display. For example, 2,500,000 becomes 2441 and
            // 6,000,000 becomes 5859.
            b.putIntArray("resRamMbRequest", new int[]{ ramRequest / 1024, totalRam / 1024 });
            b.putIntArray("resZRamMbRequest", new int[]{ zramRequest / 1024, totalZRam / 1024 });
            msg.setData(b);
            resHndl.sendMessage(msg);
        });
        // Priority 7 is above the default of 5 and above the task-list worker's 4, so resource
        // readings are favored when both run.
        bg.setPriority(7);
        bg.start();
    }

    /**
     * Runs on the thread that created it. It reads the keys written by updateRes and passes them
     * in the same order to updateResFinish. The two arrays go through requireNonNull because
     * Bundle.getIntArray returns null for a missing key.
     */
    final Handler resHndl = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            Bundle b = msg.getData();
            updateResFinish(b.getInt("resCpuRequest"), b.getInt("resCpuF0Request"), b.getInt("resCpuF4Request"),
                    b.getInt("resCpuTRequest"), b.getInt("resCpuCoresRequest"),
                    b.getInt("resGpuRequest"), b.getInt("resGpuFRequest"), b.getInt("resGpuTRequest"),
                    b.getInt("resRamRequest"), Objects.requireNonNull(b.getIntArray("resRamMbRequest")), Objects.requireNonNull(b.getIntArray("resZRamMbRequest")));
            super.handleMessage(msg);
        }
    };

    /**
     * Writes one sample to the views. Bold type marks CPU at 50% or more, GPU at 15% or more, and
     * the faster of the two CPU frequencies. Frequencies are divided by 1000, so 1804800 shows as
     * "1804 M".
     */
    void updateResFinish(int cpuRequest, int cpuFreq0, int cpuFreq4, int cpuTemp, int coresOnline, int gpuRequest,
                            int gpuFreqRequest, int gpuTempRequest, int ramRequest, int[] ramRequestMb, int[] zramRequestMb) {
        // Views may already belong to a detached fragment, so results are dropped after onDetach.
        if (!active) return;
        pbCpuUsage.setProgress(cpuRequest);
        tvCpuUsagePercent.setText(cpuRequest + "%");
        if (cpuRequest >= 50) tvCpuUsagePercent.setTypeface(Typeface.DEFAULT_BOLD);
        else tvCpuUsagePercent.setTypeface(Typeface.DEFAULT);
        tvCpuUsageFreq0.setText(String.format("%d M", cpuFreq0 / 1000));
        tvCpuUsageFreq4.setText(String.format("%d M", cpuFreq4 / 1000));
        // The online core count is shown over a fixed denominator of 8, next to the CPU
        // temperature.
        tvCpuInfo.setText(String.format("%d/8 (%d°C)", coresOnline, cpuTemp));
        // When the two frequencies are equal, the else branch bolds cpuFreq4.
        if (cpuFreq0 > cpuFreq4) {
            tvCpuUsageFreq0.setTypeface(Typeface.DEFAULT_BOLD);
            tvCpuUsageFreq4.setTypeface(Typeface.DEFAULT);
        } else {
            tvCpuUsageFreq4.setTypeface(Typeface.DEFAULT_BOLD);
            tvCpuUsageFreq0.setTypeface(Typeface.DEFAULT);
        }
        pbGpuUsage.setProgress(gpuRequest);
        tvGpuUsagePercent.setText(gpuRequest + "%");
        if (gpuRequest >= 15) tvGpuUsagePercent.setTypeface(Typeface.DEFAULT_BOLD);
        else tvGpuUsagePercent.setTypeface(Typeface.DEFAULT);
        tvGpuUsageFreq.setText(String.format("%d M (%d°C)", gpuFreqRequest / 1000, gpuTempRequest));
        pbRamUsage.setProgress(ramRequest);
        tvRamUsagePercent.setText(ramRequest + "%");
        tvRamUsageMb.setText(ramRequestMb[0] + "/" + ramRequestMb[1] + " M");
        tvRamCompressed.setText(String.format("%d/%d M", zramRequestMb[0], zramRequestMb[1]));
    }

    /**
     * Builds the data for the current mode on a worker thread and hands it to topHndl. Normal mode
     * parses top output. Setup mode merges the saved bloat list with every installed package and
     * sends the array as msg.obj. Unfreeze mode lists disabled packages. Normal and unfreeze modes
     * send their array under the Bundle key "topRequest", after removing lines that contain any
     * essentialProcessesList substring.
     */
    void updateTop() {
        Thread bg = new Thread(() -> {
            // While the app is hidden, nothing is sent, so the list keeps its last contents.
            if (!App.visible()) return;
            if (taskmanMode == TASKMAN_MODE_NORMAL) {
                String taskCmd = (!topIsInFullMode) ? "toybox top -bn1 -d1 -o CMDLINE,NI,%MEM,%CPU | head -n 205 | tail -n 200" : "toybox top -bn1 -d1 -o CMDLINE,NI,%MEM,%CPU | head -n 1005 | tail -n 1000";
                String tasksTmp = SU.exec(App.Sh2, taskCmd);
                String[] tasks = tasksTmp.split("\n");
                ArrayList<String> tmp = new ArrayList<>(Arrays.asList(tasks));
                // Plain substring matching. Any line that contains an entry anywhere, even inside
                // a longer name, is removed.
                for (String hid : essentialProcessesList) tmp.removeIf(s -> s.contains(hid));
                String[] request = Type.GetStringArray(tmp);
                Message msg = topHndl.obtainMessage();
                Bundle b = new Bundle();
                b.putStringArray("topRequest", request);
                msg.setData(b);
                topHndl.sendMessage(msg);
            }
            else if (taskmanMode == TASKMAN_MODE_SETUP_BLOAT_LIST) {
                // The saved bloat list comes first. Then every enabled, then every disabled
                // package not already an entry of it is appended. The array order
                // is the display order. Each pm line has the form "package:<name>".
                StringBuilder list = new StringBuilder(pref.getString("bloatware_list", String.join(",", bloatwareList)));
                String enabledApps = SU.exec(App.Sh2, "pm list packages -e");
                String disabledApps = SU.exec(App.Sh2, "pm list packages -d");
                for (String line : enabledApps.split("\n")) {
                    String pkg = line.replace("package:", "");
                    // Membership is an exact match against the list's current entries, including
                    // packages appended earlier in this loop, so nothing is added twice. For
                    // example, saved "a,b" with enabled lines "package:b" and "package:c" gives
                    // "a,b,c". Empty pm output splits to one empty string, which appends an empty
                    // entry; updateTopFinish later skips it.
                    if (!Arrays.asList(list.toString().split(",")).contains(pkg)) {
                        list.append(",");
                        list.append(pkg);
                    }
                }
                // Disabled packages are appended after all enabled ones, so within the unsaved
                // part of the list, enabled packages come first.
                for (String line : disabledApps.split("\n")) {
                    String pkg = line.replace("package:", "");
                    if (!Arrays.asList(list.toString().split(",")).contains(pkg)) {
                        list.append(",");
                        list.append(pkg);
                    }
                }
                String[] data = String.valueOf(list).split(",");
                // Sent as msg.obj instead of in a Bundle. topHndl checks obj first, and the return
                // skips the rest of the method.
                topHndl.obtainMessage(0, data).sendToTarget();
                return;
            }
            else {
                //taskmanMode == TASKMAN_MODE_UNFREEZE
                String taskCmd = "pm list packages -d";
                String tasksTmp = SU.exec(App.Sh2, taskCmd);
                String[] tasks = tasksTmp.split("\n");
                ArrayList<String> tmp = new ArrayList<>(Arrays.asList(tasks));
                for (String hid : essentialProcessesList) tmp.removeIf(s -> s.contains(hid));
                String[] request = Type.GetStringArray(tmp);
                Message msg = topHndl.obtainMessage();
                Bundle b = new Bundle();
                b.putStringArray("topRequest", request);
                msg.setData(b);
                topHndl.sendMessage(msg);
            }
        });
        // Lowest priority of the workers here, so a slow top or pm call yields to the resource
        // reader.
        bg.setPriority(4);
        bg.start();
    }

    /**
     * Accepts two payload forms. A non-null msg.obj carries the bloat-list array from setup mode.
     * Otherwise the Bundle key "topRequest" carries the array from the other two modes.
     */
    final Handler topHndl = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.obj != null) {
                updateTopFinish((String[]) msg.obj);
                return;
            }
            Bundle b = msg.getData();
            String[] request = b.getStringArray("topRequest");
            updateTopFinish(request);
            super.handleMessage(msg);
        }
    };

    //отображаем список
    void updateTopFinish(String[] data) {
        // Each call throws away llTop's children and rebuilds one vertical column: a heading, then
        // rows for the current mode, then mode-specific actions, with back buttons added below the
        // column. Rows keep no state between redraws. Everything they show comes from data and
        // preferences. The loading dialog is always closed at the end, whichever branch ran.
        if (!active) return;
        // Removing every child also drops the old rows' listeners, so a pending long-press or
        // debounce target from the previous draw no longer affects the new rows.
        llTop.removeAllViews();
        LinearLayout llChild = new LinearLayout(ctxt);
        //Настройки макета...
        LinearLayout.LayoutParams childLayoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        // LayoutParams.setMargins takes raw pixels, so these and the other margins in this method
        // do not scale with screen density.
        childLayoutParams.setMargins(8 , 10,  8, 15);
        llChild.setLayoutParams(childLayoutParams);
        llChild.setOrientation(LinearLayout.VERTICAL);
        //создаем текствью с названиями
        AppCompatTextView tvText = new AppCompatTextView(ctxt);
        //Настройки макета...
        LinearLayout.LayoutParams titleViewLayoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        titleViewLayoutParams.setMargins(6 , 8,  0, 12);
        tvText.setLayoutParams(titleViewLayoutParams);

        //нормальный режим
        if (taskmanMode == TASKMAN_MODE_NORMAL) {
            // Entry at the top of the normal list that switches to the unfreeze list.
            AppCompatTextView tvUnfreezeTasks = new AppCompatTextView(ctxt);
            tvUnfreezeTasks.setText(String.format("%s...", getResources().getString(R.string.status_frozen_tasks_unfreezing_mode_button_text)));
            tvUnfreezeTasks.setTextColor(accentColor);
            tvUnfreezeTasks.setTextSize(14);
            tvUnfreezeTasks.setGravity(Gravity.CENTER_HORIZONTAL);
            tvUnfreezeTasks.setBackgroundColor(bgColor);
            tvUnfreezeTasks.setTypeface(getResources().getFont(R.font.yandex_sans_text_medium));
            LinearLayout.LayoutParams tvUnfreezeTasksLayoutParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
            tvUnfreezeTasksLayoutParams.setMargins(6, 8, 0, 12);
            tvUnfreezeTasks.setLayoutParams(tvUnfreezeTasksLayoutParams);
            // Same check as the "op" path in onCreateView. Without initialized frozen data, it
            // starts UnFrozenHandleService and stays in normal mode. With data, it switches mode
            // and runs topUpdater at once, removing any queued run first so only one runs.
            tvUnfreezeTasks.setOnClickListener(v -> {
                if (!pref.getBool("frozen_packages_init_done", false)) {
                    Intent intent = new Intent(activity, UnFrozenHandleService.class);
                    intent.putExtra("op", "frozen_pkgs_data_init");
                    activity.stopService(intent);
                    activity.startForegroundService(intent);
                    taskmanMode = TASKMAN_MODE_NORMAL;
                }
                else {
                    dlgLoading.createProgressDialog(getResources().getString(R.string.dialog_loading));
                    dlgLoading.show();
                    taskmanMode = TASKMAN_MODE_UNFREEZE;
                    hndl.removeCallbacks(topUpdater);
                    hndl.post(topUpdater);
                }
            });
            llChild.addView(tvUnfreezeTasks);
            //настройки макета...
            tvText.setText(getResources().getText(R.string.status_hung_tasks));
            tvText.setTextSize(18);
            tvText.setTypeface(getResources().getFont(R.font.yandex_sans_text_bold));
            // The heading's color shows the mode: dark accent in full mode, normal accent
            // otherwise.
            tvText.setTextColor((topIsInFullMode) ? accentColorDark : accentColor);
            // Tapping the heading forces an immediate refresh in either mode and hides the
            // keyboard.
            tvText.setOnClickListener(v -> {
                hndl.removeCallbacks(topUpdater);
                hndl.post(topUpdater);
                Utils.hideKeyboard(activity);
            });
            // A long press toggles full mode. It replaces the rows with a "loading" label, flips
            // the flag, recolors the heading for the new mode and runs topUpdater once. In full
            // mode topUpdater does not reschedule itself, so that list stays static until the
            // heading is tapped.
            tvText.setOnLongClickListener(v -> {
                dlgLoading.createProgressDialog(getResources().getString(R.string.dialog_loading));
                dlgLoading.show();
                hndl.removeCallbacks(topUpdater);
                llChild.removeAllViews();
                TextView tvLoading = new TextView(ctxt);
                tvLoading.setText(getResources().getString(R.string.dialog_loading));
                tvLoading.setTextSize(21);
                tvLoading.setTypeface(getResources().getFont(R.font.yandex_sans_text_bold));
                tvLoading.setTextColor((topIsInFullMode) ? accentColorDark : accentColor);
                llChild.addView(tvLoading);
                topIsInFullMode = !topIsInFullMode;
                tvText.setTextColor((topIsInFullMode) ? accentColorDark : accentColor);
                hndl.post(topUpdater);
                return true;
            });
            llChild.addView(tvText);
            Resources res = getResources();
            String txt_prio = res.getString(R.string.status_top_prio_txt);
            String txt_ram = res.getString(R.string.status_top_ram_txt);
            String txt_cpu = res.getString(R.string.status_top_cpu_txt);
            // Used below to look up labels and icons. Process names that are not installed
            // packages fall into the catch branches.
            PackageManager pm = Objects.requireNonNull(getActivity()).getPackageManager();
            //для пропуска повторяющихся usap
            boolean showUsap = true;
            //начинаем составлять список и фильтровать системные процессы
            for (String line : data) {
                // Skips header lines. top's column header contains "CMDLINE", its memory and swap
                // summaries contain "Mem:" and "Swap:", and its CPU summary contains "%cpu". These
                // lines reach here when top's output is shorter than the head/tail window.
                if (!line.contains("CMDLINE") && !line.contains("Mem:") && !line.contains("Swap:") && !line.contains("%cpu")) {
                    //обход однообразных usap процессов (оставляем только 1 шт). Если показываем, то зануляем
                    if (line.contains("usap")) {
                        if (!showUsap) continue;
                        showUsap = false;
                    }
                    //данные, которые нам возвращает toybox top, значения по CPU, RAM и приоритет
                    String pkg; String nice; String ram; String cpu; String[] arr = line.split(" +"); int len;
                    // Fields are split on runs of spaces. The last three are always NI, %MEM and
                    // %CPU, and everything before them is the command line, which may contain
                    // spaces and is joined back with single spaces. For example, "app:svc --x -2
                    // 4.1 0.3" gives cpu "0.3", ram "4.1", nice "-2" and pkg "app:svc --x". Lines
                    // with fewer than four fields are skipped.
                    if (arr.length > 4) {
                        len = arr.length;
                        cpu = arr[len - 1]; ram = arr[len - 2];
                        nice = arr[len - 3];
                        String[] pkgArr = Arrays.copyOf(arr, len - 3);
                        pkg = String.join(" ", pkgArr).trim();
                    }
                    else if (arr.length == 4) {
                        pkg = arr[0]; nice = arr[1]; ram = arr[2]; cpu = arr[3];
                    }
                    else continue;
                    try {
                        //фильтруем список по потреблению RAM и CPU либо по критическому приоритету
                        if (!topIsInFullMode && (Float.parseFloat(cpu) < 3 && Float.parseFloat(ram) < 5 && Integer.parseInt(nice) >= -3)) continue;
                    } catch (Exception ignored) {}
                    //приоритет
                    float taskCpu = -1; float taskRam = -1; float taskNice = 99;
                    // If parsing fails, the defaults stay in place: nice 99 gives the smallest
                    // text size and -1 usage gives the dark color.
                    try {
                        taskCpu = Float.parseFloat(cpu);
                        taskRam = Float.parseFloat(ram);
                        taskNice = Float.parseFloat(nice);
                    } catch (Exception ignored) {}
                    String pkgFixed = pkg;
                    String process_name = "";
                    //в пакете могут указываться дополнительные процессы (например, org.torproject.android:onionkeepalive)
                    try {
                        // For example, "com.example.app:remote" gives pkgFixed "com.example.app"
                        // and process_name ":remote". The greedy ".*:" keeps only the text after
                        // the last colon, so "a:b:c" gives ":c".
                        pkgFixed = pkg.replaceAll(":.*", ""); //финальное имя пакета для остановки
                        process_name = (pkg.contains(":")) ? pkg.replaceAll(".*:", ":") : ""; //дополнительное имя процесса
                    } catch (Exception ignored) {}
                    //создаем текстовую вьюху
                    AppCompatTextView tvStat = new AppCompatTextView(ctxt);
                    //макет...
                    LinearLayout.LayoutParams statLayoutParams =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            );
                    statLayoutParams.setMargins(5 , 7,  5, 7);
                    tvStat.setLayoutParams(statLayoutParams);
                    tvStat.setGravity(Gravity.CENTER_VERTICAL);
                    //стиль
                    tvStat.setTypeface(getResources().getFont(R.font.yandex_sans_text_medium));
                    // Text size grows with priority. Nice below -3 gives 18, -3 to -1 gives 16,
                    // exactly 0 gives 14, and anything positive, including the 99 default, gives
                    // 12.
                    tvStat.setTextSize((taskNice < -3) ? 18 : (taskNice < 0) ? 16 : (taskNice == 0) ? 14 : 12);
                    // Accent color marks a row using at least 4% CPU or 6% RAM. Other rows use the
                    // dark accent.
                    tvStat.setTextColor((taskCpu >= 4 || taskRam >= 6) ? accentColor : accentColorDark);
                    //пытаемся получить данные о пакете по его имени из системного Pm
                    String name;
                    // getPackageInfo throws for names that are not installed packages, such as raw
                    // binaries. The catch then chooses a fixed label or the raw name.
                    try {
                        //пытаемся получить название приложения
                        PackageInfo p = pm.getPackageInfo(pkgFixed, PackageManager.GET_ACTIVITIES);
                        name = (String) p.applicationInfo.loadLabel(pm);
                        tvStat.setText(name + process_name + ": " + txt_ram + ": " + ram + "%, " + txt_cpu + ": " + cpu + "%, " + txt_prio + ": " + nice);
                    } catch (Exception e) {
                        //используется "замена" в сл. положениях
                        if (pkgFixed.equals("system_server")) {
                            name = res.getString(R.string.status_hung_tasks_android_system);
                            tvStat.setText(String.format("%s: %s: %s%%, %s: %s%%, %s: %s", name, txt_ram, ram, txt_cpu, cpu, txt_prio, nice));
                        } else if (pkgFixed.contains("usap")) {
                            name = res.getString(R.string.status_hung_tasks_preforking_pool);
                            tvStat.setText(String.format("%s: %s: %s%%, %s: %s%%, %s: %s", name, txt_ram, ram, txt_cpu, cpu, txt_prio, nice));
                        } else {
                            // Every other unknown process is shown by its raw name plus any
                            // ":suffix", and that raw name is also used in the toast.
                            name = pkgFixed;
                            tvStat.setText(pkgFixed + process_name + ": " + txt_ram + ": " + ram + "%, " + txt_cpu + ": " + cpu + "%, " + txt_prio + ": " + nice);
                        }
                    }
                    Drawable dwIcon;
                    // The package is looked up a second time for the icon. Any failure falls back
                    // to the bundled "unknown" drawable.
                    try {
                        PackageInfo p = pm.getPackageInfo(pkgFixed, PackageManager.GET_ACTIVITIES);
                        dwIcon = p.applicationInfo.loadIcon(pm);
                    } catch (Exception e) {
                        dwIcon = res.getDrawable(R.drawable.unknown, null);
                    }
                    //иконка...
                    WrappedDrawable wdWrapped = new WrappedDrawable(dwIcon);
                    // The wrapper gets 64-by-64 pixel bounds and is placed at the start side of
                    // the row.
                    wdWrapped.setBounds(0, 0, 64, 64);
                    tvStat.setCompoundDrawablesRelativeWithIntrinsicBounds(wdWrapped, null, null, null);
                    // Effectively final copies, so the click and long-press lambdas can capture
                    // them.
                    String finalName = name;
                    String finalPkgFixed = pkgFixed;
                    //тут закрываем приложение тремя способами, то есть "нагло"
                    tvStat.setOnClickListener(v -> {
                        // Stops the periodic refresh so the list is not rebuilt while the kill
                        // runs. Normal mode reposts it at the end of this listener.
                        hndl.removeCallbacks(topUpdater);
                        // The package name is single-quoted with shellQuote before it is put into
                        // the command line below.
                        String quotedPkg = shellQuote(finalPkgFixed);
                        // Three steps in one async command: killall by name, then kill -9 on every
                        // PID that pgrep -f matches, then am force-stop. The loop skips the PID
                        // equal to $BASHPID, the shell running the loop, because its own command
                        // line contains the name that pgrep -f matches.
                        SU.execAsync(App.Sh1, "killall -9 " + quotedPkg + "; for p in `pgrep -f " + quotedPkg + "`; do [ \"$p\" = \"$BASHPID\" ] && continue; kill -9 $p; done; am force-stop " + quotedPkg + "; ");
                        Utils.showToast(String.format("%s %s %s", res.getString(R.string.status_hung_tasks_app_text), finalName, res.getString(R.string.status_hung_tasks_app_closed_text)), 0, ctxt);
                        //если закрыли BLACKNOTE, то через секунду снова запускаем его
                        if (finalPkgFixed.equals("blacknote.mibandmaster")) {
                            // Built on the UI thread, so Utils.openApp runs there. The worker
                            // below only sleeps 1000 ms and then sends an empty message.
                            @SuppressLint("HandlerLeak") Handler bgHndl = new Handler() {
                                @Override
                                public void handleMessage(@NonNull Message msg) {
                                    super.handleMessage(msg);
                                    Utils.openApp(ctxt, finalPkgFixed);
                                }
                            };
                            Thread th = new Thread(() -> {
                                Utils.sleep(1000);
                                bgHndl.obtainMessage().sendToTarget();
                            });
                            th.setPriority(Thread.MAX_PRIORITY);
                            th.start();
                        }
                        // In normal, non-full mode the list redraws at once to show the killed
                        // process gone. In full mode it stays as it was.
                        if (!topIsInFullMode) hndl.post(topUpdater);
                    });
                    // A long press freezes the package. It removes the row at once, records in
                    // "frozen_pkgs_data" whether the package has a launch entry, then kills it
                    // like a tap and runs pm disable. Any exception while updating the record is
                    // swallowed, so the kill and disable still run.
                    tvStat.setOnLongClickListener((v) -> {
                        hndl.removeCallbacks(topUpdater);
                        llChild.removeView(tvStat);
                        try {
                            boolean launchable = Utils.isPackageLaunchable(ctxt, finalPkgFixed);
                            // "frozen_pkgs_data" holds entries of the form "<pkg>@true" or
                            // "<pkg>@false" joined by ```. The string "null" means the preference
                            // is unset.
                            String buf = pref.getString("frozen_pkgs_data", "null");
                            //чтобы после анфриза в соответствующем разделе отображалось, что требуется или не требуется запуск, в БД добавляем данную информацию
                            if (!buf.equals("null") && !buf.isEmpty()) {
                                // Putting ``` in front of the whole string lets the contains check
                                // match an entry from its start, including the first one. For
                                // example, with buf "a@true```b@false" and b launchable, the entry
                                // exists, so replaceAll rewrites "b@false" to "b@true".
                                // "[a-z]{4,5}" covers both "true" and "false".
                                if (!("```" + buf).contains("```" + finalPkgFixed + "@")) buf += "```" + finalPkgFixed + ((!launchable) ? "@false" : "@true");
                                else buf = buf.replaceAll(finalPkgFixed + "@[a-z]{4,5}",finalPkgFixed + ((!launchable) ? "@false" : "@true"));
                            } else buf = finalPkgFixed + ((!launchable) ? "@false" : "@true");
                            pref.saveString("frozen_pkgs_data", buf);
                        } catch (Exception ignored) {}
                        String quotedPkg = shellQuote(finalPkgFixed);
                        // Same kill sequence as a tap, followed by pm disable on the quoted name.
                        SU.execAsync(App.Sh1, "killall -9 " + quotedPkg + "; for p in `pgrep -f " + quotedPkg + "`; do [ \"$p\" = \"$BASHPID\" ] && continue; kill -9 $p; done; am force-stop " + quotedPkg + "; pm disable " + quotedPkg + "; " );
                        // The redraw waits 2000 ms here, unlike a tap, which redraws at once.
                        if (!topIsInFullMode) hndl.postDelayed(topUpdater, topUpdateTime);
                        Utils.showToast(String.format("%s %s %s", res.getString(R.string.status_hung_tasks_app_text), finalName, res.getString(R.string.status_hung_tasks_app_frozen_text)), 0, ctxt);
                        return true;
                    });
                    registerForContextMenu(tvStat);
                    llChild.addView(tvStat);
                }
            }
            // Last normal-mode entry, which switches to the bloat-list setup mode. updateTop then
            // merges the saved list with every installed package.
            TextView tvSetupBloatList = new TextView(ctxt);
            tvSetupBloatList.setText(getResources().getText(R.string.status_to_bloatware_list_text));
            tvSetupBloatList.setTextSize(14);
            tvSetupBloatList.setTypeface(getResources().getFont(R.font.yandex_sans_text_medium));
            tvSetupBloatList.setTextColor(accentColor);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
            layoutParams.setMargins(0, 12, 0, 0);
            tvSetupBloatList.setLayoutParams(layoutParams);
            tvSetupBloatList.setOnClickListener(v -> {
                hndl.removeCallbacks(topUpdater);
                dlgLoading.createProgressDialog(getResources().getString(R.string.dialog_loading));
                dlgLoading.show();
                taskmanMode = TASKMAN_MODE_SETUP_BLOAT_LIST;
                hndl.post(topUpdater);
            });
            llChild.addView(tvSetupBloatList);
            // Offered only after "unfreeze all" has finished in this fragment instance. Each
            // debloat handler clears the flag again.
            if (debloatPossible) {
                TextView tvFullRomDebloater = new TextView(ctxt);
                tvFullRomDebloater.setText(getResources().getText(R.string.status_hung_tasks_debloat_text));
                tvFullRomDebloater.setTextSize(13);
                tvFullRomDebloater.setTypeface(getResources().getFont(R.font.yandex_sans_text_italic));
                tvFullRomDebloater.setTextColor(accentColor);
                LinearLayout.LayoutParams lpDebloaterView =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                //макет...
                lpDebloaterView.setMargins(14, 32, 14, 8);
                tvFullRomDebloater.setLayoutParams(lpDebloaterView);
                // A tap freezes every bloat-list package that is not already disabled and records
                // launchability for each. A worker thread does the work. Its handler, created here
                // on the UI thread, closes the dialog, removes this entry, clears debloatPossible
                // and resumes refreshing.
                tvFullRomDebloater.setOnClickListener(v -> {
                    hndl.removeCallbacks(topUpdater);
                    Utils.hideKeyboard(activity);
                    Dialog loadingDialog = new Dialog(ctxt);
                    loadingDialog.createProgressDialog(res.getString(R.string.dialog_loading));
                    loadingDialog.show();
                    @SuppressLint("HandlerLeak") Handler debloatHandler = new Handler() {
                        @Override
                        public void handleMessage(@NonNull Message msg) {
                            super.handleMessage(msg);
                            loadingDialog.close();
                            debloatPossible = false;
                            llChild.removeView(tvFullRomDebloater);
                            hndl.post(topUpdater);
                        }
                    };
                    Thread th = new Thread(() -> {
                        // The disabled list is read once before the loop, so a duplicate entry in
                        // the bloat list is disabled twice rather than skipped.
                        String frozenAtTheMoment = SU.exec(App.Sh3, "pm list packages -d");
                        StringBuilder buf = new StringBuilder(pref.getString("frozen_pkgs_data", "null"));
                        String[] bloatList = pref.getString("bloatware_list", String.join(",", bloatwareList)).split(",");
                        for (String pkg : bloatList) {
                            // Wrapping both sides in newlines makes this an exact-line match. For
                            // example, "package:com.a" is not found inside "package:com.ab",
                            // because "\npackage:com.a\n" does not occur.
                            if (!("\n" + frozenAtTheMoment + "\n").contains("\npackage:" + pkg + "\n")) {
                                boolean launchable = Utils.isPackageLaunchable(ctxt, pkg);
                                // Same "frozen_pkgs_data" rules as the row long press: append a
                                // new entry, rewrite an existing entry's flag, or start a new
                                // string when the preference is unset or empty.
                                if (!buf.toString().equals("null") && buf.length() != 0) {
                                    if (!("```" + buf).contains("```" + pkg + "@")) buf.append("```").append(pkg).append(((!launchable) ? "@false" : "@true"));
                                    else {
                                        buf = new StringBuilder(buf.toString().replaceAll(pkg + "@[a-z]{4,5}", pkg + ((!launchable) ? "@false" : "@true")));
                                    }
                                } else buf = new StringBuilder(pkg + ((!launchable) ? "@false" : "@true"));
                                SU.exec(App.Sh1, "pm disable " + pkg);
                            }
                        }
                        // Saved once, after every package has been handled.
                        pref.saveString("frozen_pkgs_data", buf.toString());
                        debloatHandler.obtainMessage().sendToTarget();
                    });
                    th.setPriority(Thread.MAX_PRIORITY);
                    th.start();
                });
                // A long press asks for confirmation first. On confirm, it runs the same loop, but
                // a package whose pm disable output contains "default" is then uninstalled for
                // user 0 with -k, which keeps its data. Cancelling closes the dialog and shows a
                // toast without reposting topUpdater, which was removed above.
                tvFullRomDebloater.setOnLongClickListener(v -> {
                    hndl.removeCallbacks(topUpdater);
                    Utils.hideKeyboard(activity);
                    Dialog confirmDialog = new Dialog(ctxt);
                    Drawable dwIcon = res.getDrawable(R.drawable.vector_atom, null);
                    confirmDialog.createSimpleDialog(
                            dwIcon,
                            res.getString(R.string.dialog_force_debloat_text),
                            res.getString(R.string.dialog_force_debloat_desc_text),
                            res.getString(R.string.dialog_confirm),
                            (confirmView) -> {
                                confirmDialog.close();
                                Dialog loadingDialog = new Dialog(ctxt);
                                loadingDialog.createProgressDialog(res.getString(R.string.dialog_loading));
                                loadingDialog.show();
                                @SuppressLint("HandlerLeak") Handler debloatHandler = new Handler() {
                                    @Override
                                    public void handleMessage(@NonNull Message msg) {
                                        super.handleMessage(msg);
                                        loadingDialog.close();
                                        debloatPossible = false;
                                        llChild.removeView(tvFullRomDebloater);
                                        hndl.post(topUpdater);
                                    }
                                };
                                Thread th = new Thread(() -> {
                                    String frozenAtTheMoment = SU.exec(App.Sh1, "pm list packages -d");
                                    StringBuilder buf = new StringBuilder(pref.getString("frozen_pkgs_data", "null"));
                                    String[] bloatList = pref.getString("bloatware_list", String.join(",", bloatwareList)).split(",");
                                    for (String pkg : bloatList) {
                                        if (!("\n" + frozenAtTheMoment + "\n").contains("\npackage:" + pkg + "\n")) {
                                            boolean launchable = Utils.isPackageLaunchable(ctxt, pkg);
                                            if (!buf.toString().equals("null") && buf.length() != 0) {
                                                if (!("```" + buf).contains("```" + pkg + "@")) buf.append("```").append(pkg).append(((!launchable) ? "@false" : "@true"));
                                                else {
                                                    buf = new StringBuilder(buf.toString().replaceAll(pkg + "@[a-z]{4,5}", pkg + ((!launchable) ? "@false" : "@true")));
                                                }
                                            } else buf = new StringBuilder(pkg + ((!launchable) ? "@false" : "@true"));
                                            // The uninstall runs only when the disable output
                                            // contains the word "default". Otherwise the disable
                                            // is the only change.
                                            if (SU.exec(App.Sh1, "pm disable " + pkg).contains("default"))
                                                SU.exec(App.Sh1, "pm uninstall -k --user 0 " + pkg);
                                        }
                                    }
                                    pref.saveString("frozen_pkgs_data", buf.toString());
                                    debloatHandler.obtainMessage().sendToTarget();
                                });
                                th.setPriority(Thread.MAX_PRIORITY);
                                th.start();
                            },
                            res.getString(R.string.dialog_cancel),
                            (cancelView) -> {
                                confirmDialog.close();
                                Utils.showToast(res.getString(R.string.dialog_cancelled_toast), ctxt);
                            }
                    );
                    confirmDialog.show();
                    return true;
                });
                llChild.addView(tvFullRomDebloater);
            }
            // The column is attached only once every row and entry has been added to it.
            llTop.addView(llChild);
        }
        else {
            // Setup mode: the heading, a search field and one row per package, marked by whether
            // it is on the saved bloat list. A long press on the heading deletes the saved list,
            // so bloatwareList becomes the default again, and reloads.
            if (taskmanMode == TASKMAN_MODE_SETUP_BLOAT_LIST) {
                tvText.setText(getResources().getText(R.string.status_bloat_list_mode_text));
                tvText.setTextSize(17);
                tvText.setTypeface(getResources().getFont(R.font.yandex_sans_text_bold));
                tvText.setTextColor(accentColorDark);
                tvText.setOnLongClickListener(v -> {
                    dlgLoading.createProgressDialog(getResources().getString(R.string.dialog_loading));
                    dlgLoading.show();
                    pref.remove("bloatware_list");
                    hndl.post(topUpdater);
                    return true;
                });
                llChild.addView(tvText);
                //фильтруем по подстрокам пакетов и наименованиям приложений
                Resources res = getResources();
                AppCompatEditText etSearch = new AppCompatEditText(ctxt);
                etSearch.setBackgroundColor(bgColor);
                etSearch.setHintTextColor(accentColorDark);
                etSearch.setHint(res.getString(R.string.filter_hint));
                // The text is set before the watcher is added below, so seeding the field from the
                // saved filter does not start a new debounce cycle.
                etSearch.setText(bloatwareListFilterString);
                etSearch.setTextSize(13);
                etSearch.addTextChangedListener(new TextWatcher() {
                    // Holds the newest sleeper thread. The handler compares each message's obj
                    // with it to drop stale timers.
                    Thread thBloatSearchUpdate;
                    Handler textChangeDelayHndl = new Handler() {
                        @Override
                        public void handleMessage(@NonNull Message msg) {
                            super.handleMessage(msg);
                            // Every edit starts a new 1250 ms sleeper and replaces the field. A
                            // message from an older sleeper is dropped, so the list only reloads
                            // after typing has paused.
                            if (msg.obj != thBloatSearchUpdate) return;
                            // Stored untrimmed. The match below trims and lowercases it each time
                            // it is used.
                            bloatwareListFilterString = Objects.requireNonNull(etSearch.getText()).toString();
                            Utils.hideKeyboard(activity);
                            dlgLoading.createProgressDialog(res.getString(R.string.dialog_loading));
                            dlgLoading.show();
                            hndl.post(topUpdater);
                        }
                    };
                    // Any edit cancels the pending task refresh, so the field is not rebuilt while
                    // the user is typing.
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        hndl.removeCallbacks(topUpdater);
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    public void afterTextChanged(Editable s) {
                        // Each change starts a thread that sleeps Const.FILTER_TIMEOUT_MS and then
                        // posts itself as msg.obj, replacing the field first so older sleepers
                        // become stale.
                        thBloatSearchUpdate = new Thread(() -> {
                            Utils.sleep(Const.FILTER_TIMEOUT_MS);
                            textChangeDelayHndl.obtainMessage(0, Thread.currentThread()).sendToTarget();
                        });
                        thBloatSearchUpdate.setPriority(Thread.MAX_PRIORITY);
                        thBloatSearchUpdate.start();
                    }
                });
                llChild.addView(etSearch);
                PackageManager pm = Objects.requireNonNull(getActivity()).getPackageManager();
                // Read once per draw. The same string decides each row's state and is handed to
                // the click listener as the base for the toggle.
                String bloatList = pref.getString("bloatware_list", String.join(",", bloatwareList));
                for (String pkg : data) {
                    // Skips empty or all-space entries, such as one left by an empty pm output or
                    // a leading comma.
                    if (pkg.isEmpty() || pkg.matches(" +")) continue;
                    // An exact entry of the comma-separated saved list.
                    boolean isActive = Arrays.asList(bloatList.split(",")).contains(pkg);
                    AppCompatTextView tvBloatApp = new AppCompatTextView(ctxt);
                    String name = pkg;
                    LinearLayout.LayoutParams statLayoutParams =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            );
                    statLayoutParams.setMargins(5 , 7,  5, 7);
                    tvBloatApp.setLayoutParams(statLayoutParams);
                    tvBloatApp.setGravity(Gravity.CENTER_VERTICAL);
                    // Rows on the list are bold, size 18, with a 64-pixel icon. Other rows are
                    // light, size 15, with a 48-pixel icon.
                    tvBloatApp.setTypeface((isActive) ? res.getFont(R.font.yandex_sans_text_bold) : res.getFont(R.font.yandex_sans_text_light));
                    tvBloatApp.setTextSize((isActive) ? 18 : 15);
                    tvBloatApp.setTextColor(accentColor);
                    PackageInfo p;
                    // If the lookup fails, name stays equal to pkg, so the filter below still
                    // matches on the package name.
                    try {
                        p = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                        name = (String) p.applicationInfo.loadLabel(pm);
                        tvBloatApp.setText(name + " (" + pkg + ")");
                    } catch (Exception e) {
                        tvBloatApp.setText(pkg);
                    }
                    // Case-insensitive substring match on either the package name or the label.
                    // For example, the filter " Cam" becomes "cam" and keeps a package whose label
                    // is "Camera". Rows that fail are dropped after the label lookup but before
                    // the icon lookup.
                    if (!bloatwareListFilterString.isEmpty()) {
                        String str = UCharacter.toLowerCase(bloatwareListFilterString).trim();
                        if (!UCharacter.toLowerCase(pkg).contains(str) && !UCharacter.toLowerCase(name).contains(str)) continue;
                    }
                    Drawable dwIcon;
                    try {
                        p = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                        dwIcon = p.applicationInfo.loadIcon(pm);
                    } catch (Exception e) {
                        dwIcon = res.getDrawable(R.drawable.unknown, null);
                    }
                    WrappedDrawable wdWrapped = new WrappedDrawable(dwIcon);
                    wdWrapped.setBounds(0, 0, (isActive) ? 64 : 48, (isActive) ? 64 : 48);
                    tvBloatApp.setCompoundDrawablesRelativeWithIntrinsicBounds(wdWrapped, null, null, null);
                    // The listener is built with this row's package, its list membership at draw
                    // time and the list string read above. onUpdateTopClicked receives them.
                    tvBloatApp.setOnClickListener(new StatusFragmentClickListener(this, res, bloatList, isActive, pkg, tvBloatApp, dwIcon));
                    llChild.addView(tvBloatApp);
                }
                llTop.addView(llChild);
                // Added to llTop after the column, so it sits below the whole list. It returns to
                // normal mode, clears the filter, redraws, and asks UnFrozenHandleService for a
                // "temp_unfrozen_check".
                Button btBloatListGoBack = new Button(ctxt);
                btBloatListGoBack.setText(String.format("<=  %s...", res.getString(R.string.status_hung_tasks_backbutton_text)));
                btBloatListGoBack.setTextColor(accentColor);
                btBloatListGoBack.setBackgroundColor(bgColor);
                btBloatListGoBack.setOnClickListener(v -> {
                    dlgLoading.createProgressDialog(getResources().getString(R.string.dialog_loading));
                    dlgLoading.show();
                    Utils.hideKeyboard(activity);
                    taskmanMode = TASKMAN_MODE_NORMAL;
                    bloatwareListFilterString = "";
                    hndl.removeCallbacks(topUpdater);
                    hndl.post(topUpdater);
                    Intent tempUnfrozenCheckIntent = new Intent(activity, UnFrozenHandleService.class);
                    tempUnfrozenCheckIntent.putExtra("op", "temp_unfrozen_check");
                    ctxt.startService(tempUnfrozenCheckIntent);
                });
                llTop.addView(btBloatListGoBack);
            }
            else {
                // Unfreeze mode: the heading, a search field, one row per disabled package, an
                // "unfreeze all" entry and a back button.
                tvText.setText(getResources().getText(R.string.status_frozen_tasks));
                tvText.setTextSize(17);
                tvText.setTypeface(getResources().getFont(R.font.yandex_sans_text_bold));
                tvText.setTextColor(accentColorDark);
                tvText.setOnClickListener(v -> {
                    hndl.removeCallbacks(topUpdater);
                    hndl.post(topUpdater);
                    Utils.hideKeyboard(activity);
                });
                llChild.addView(tvText);
                // Packages opened through this list, joined by ```. The string "null" means the
                // preference is unset.
                String unfrozenList = pref.getString("temp_unfreeze_pkgs", "null");
                AppCompatEditText etSearch = new AppCompatEditText(ctxt);
                etSearch.setBackgroundColor(bgColor);
                etSearch.setHintTextColor(accentColorDark);
                etSearch.setHint(getResources().getString(R.string.filter_hint));
                etSearch.setText(frozenListFilterString);
                etSearch.setTextSize(13);
                etSearch.addTextChangedListener(new TextWatcher() {
                    Thread thFrozenSearchUpdate;
                    // Same debounce scheme as the bloat-list watcher, except the stored filter is
                    // trimmed here.
                    Handler textChangeDelayHndl = new Handler() {
                        @Override
                        public void handleMessage(@NonNull Message msg) {
                            super.handleMessage(msg);
                            if (msg.obj != thFrozenSearchUpdate) return;
                            frozenListFilterString = Objects.requireNonNull(etSearch.getText()).toString().trim();
                            Utils.hideKeyboard(activity);
                            dlgLoading.createProgressDialog(getResources().getString(R.string.dialog_loading));
                            dlgLoading.show();
                            hndl.post(topUpdater);
                        }
                    };

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        hndl.removeCallbacks(topUpdater);
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    public void afterTextChanged(Editable s) {
                        thFrozenSearchUpdate = new Thread(() -> {
                            Utils.sleep(Const.FILTER_TIMEOUT_MS);
                            textChangeDelayHndl.obtainMessage(0, Thread.currentThread()).sendToTarget();
                        });
                        thFrozenSearchUpdate.setPriority(Thread.MAX_PRIORITY);
                        thFrozenSearchUpdate.start();
                    }
                });
                llChild.addView(etSearch);
                Resources res = getResources();
                PackageManager pm = Objects.requireNonNull(getActivity()).getPackageManager();
                // Read once per draw and scanned for each row to decide launchability.
                String frozenData = pref.getString("frozen_pkgs_data", "null");
                for (String line : data) {
                    // Lines have the form "package:<name>", so index 1 is the name. For example,
                    // "package:com.example.app" gives "com.example.app". A line with no colon
                    // throws and is skipped.
                    String[] ss = line.split(":");
                    String pkg;
                    try {
                        pkg = ss[1];
                    } catch (Exception e) {
                        continue;
                    }
                    boolean launchable = false;
                    try {
                        // A row counts as launchable when an entry containing its package name has
                        // "true" after its @. Any entry that fails to split leaves launchable
                        // false.
                        for (String s : frozenData.split("```")) {
                            if (s.contains(pkg)) {
                                if (s.split("@")[1].contains("true")) {
                                    launchable = true;
                                    break;
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                    boolean unfrozen = false;
                    try {
                        // A plain substring test on the raw ```-joined string.
                        unfrozen = unfrozenList.contains(pkg);
                    } catch (Exception ignored) {}
                    AppCompatTextView tvFrozenTask = new AppCompatTextView(ctxt);
                    String name = pkg;
                    LinearLayout.LayoutParams statLayoutParams =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            );
                    statLayoutParams.setMargins(5 , 7,  5, 7);
                    tvFrozenTask.setLayoutParams(statLayoutParams);
                    tvFrozenTask.setGravity(Gravity.CENTER_VERTICAL);
                    // Launchable packages use bold type and the others thin. Packages opened
                    // through this list use a larger size and the brighter accent color.
                    tvFrozenTask.setTypeface((launchable) ? res.getFont(R.font.yandex_sans_text_bold) : res.getFont(R.font.yandex_sans_text_thin));
                    tvFrozenTask.setTextSize((unfrozen) ? 18 : 15);
                    tvFrozenTask.setTextColor((unfrozen) ? accentColor : accentColorDark);
                    try {
                        // name is assigned inside the setText argument, so the filter below can
                        // match the label as well as the package.
                        tvFrozenTask.setText(name = (String) pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).applicationInfo.loadLabel(pm));
                    } catch (Exception e) {
                        tvFrozenTask.setText(pkg);
                    }
                    Drawable dwIcon;
                    try {
                        dwIcon = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).applicationInfo.loadIcon(pm);
                    } catch (Exception e) {
                        dwIcon = res.getDrawable(R.drawable.unknown, null);
                    }
                    // Applied after both lookups, so a row that is filtered out has still paid for
                    // its label and icon.
                    if (!frozenListFilterString.isEmpty()) {
                        String str = UCharacter.toLowerCase(frozenListFilterString).trim();
                        if (!UCharacter.toLowerCase(pkg).contains(str) && !UCharacter.toLowerCase(name).contains(str)) continue;
                    }
                    WrappedDrawable wdWrapped = new WrappedDrawable(dwIcon);
                    wdWrapped.setBounds(0, 0, 64, 64);
                    tvFrozenTask.setCompoundDrawablesRelativeWithIntrinsicBounds(wdWrapped, null, null, null);
                    String finalName = name;
                    String finalUnfrozenList = unfrozenList;
                    String finalPkg = pkg;
                    // A tap enables the package on a worker thread, adds it to
                    // "temp_unfreeze_pkgs", then tries to launch it on the UI thread. On success,
                    // it records "@true", starts the temp-unfrozen check and finishes the
                    // activity. On failure, it removes the package from the temp list, records
                    // "@false", disables it again and shows a toast.
                    tvFrozenTask.setOnClickListener(v -> {
                        hndl.removeCallbacks(topUpdater);
                        Dialog dialog = new Dialog(ctxt);
                        dialog.createProgressDialog(res.getString(R.string.status_frozen_tasks_unfreezing));
                        dialog.show();
                        @SuppressLint("HandlerLeak") Handler unfreezeHndl = new Handler() {
                            @Override
                            public void handleMessage(@NonNull Message msg) {
                                super.handleMessage(msg);
                                Bundle b = msg.getData();
                                boolean isPackageLaunched;
                                String pkg = b.getString("pkg");
                                dialog.close();
                                isPackageLaunched = Utils.openApp(ctxt, pkg);
                                if (isPackageLaunched) {
                                    tvFrozenTask.setTypeface(res.getFont(R.font.yandex_sans_text_thin));
                                    String buf = pref.getString("frozen_pkgs_data", "null");
                                    if (!buf.equals("null") && !buf.isEmpty()) {
                                        if (!("```" + buf).contains("```" + pkg + "@")) buf += "```" + pkg + "@true";
                                        else buf = buf.replaceAll(pkg + "@[a-z]{4,5}", pkg + "@true");
                                    } else buf = pkg + "@true";
                                    pref.saveString("frozen_pkgs_data", buf);
                                    Intent tempUnfrozenCheckIntent = new Intent(getActivity(), UnFrozenHandleService.class);
                                    tempUnfrozenCheckIntent.putExtra("op", "temp_unfrozen_check");
                                    ctxt.startService(tempUnfrozenCheckIntent);
                                    Objects.requireNonNull(getActivity()).finish();
                                } else {
                                    // Rebuilds the temp list without pkg, starting from the "null"
                                    // sentinel. For example, "a```b```c" without b gives "a```c".
                                    // If pkg was the only entry, the result stays "null".
                                    StringBuilder tmpS = new StringBuilder("null");
                                    String[] tmp = Objects.requireNonNull(b.getString("list")).split("```");
                                    for (String s : tmp) {
                                        if (s.equals(pkg)) continue;
                                        if (tmpS.toString().equals("null")) tmpS = new StringBuilder(s);
                                        else tmpS.append("```").append(s);
                                    }
                                    pref.saveString("temp_unfreeze_pkgs", tmpS.toString());
                                    String buf = pref.getString("frozen_pkgs_data", "null");
                                    if (!buf.equals("null") && !buf.isEmpty()) {
                                        if (!("```" + buf).contains("```" + pkg + "@")) buf += "```" + pkg + "@false";
                                        else buf = buf.replaceAll(pkg + "@[a-z]{4,5}", pkg + "@false");
                                    } else buf = pkg + "@false";
                                    pref.saveString("frozen_pkgs_data", buf);
                                    SU.execAsync(App.Sh1, String.format("pm disable %s", pkg));
                                    Utils.showToast(String.format("%s %s!", res.getString(R.string.status_frozen_tasks_error_launching_app_text), finalName), ctxt);
                                }
                            }
                        };
                        // The worker saves the temp list and runs pm enable synchronously before
                        // sending its message, so openApp runs only after the package is enabled.
                        Thread bg = new Thread(() -> {
                            Message msg = unfreezeHndl.obtainMessage();
                            Bundle b = new Bundle();
                            String buf = finalUnfrozenList;
                            if (!buf.equals("null") && !buf.isEmpty()) {
                                // Adds the package only when it is absent, so repeated taps do not
                                // duplicate it.
                                if (!buf.contains(finalPkg)) buf += "```" + finalPkg;
                            } else buf = finalPkg;
                            pref.saveString("temp_unfreeze_pkgs", buf);
                            b.putString("list", buf);
                            b.putString("pkg", finalPkg);
                            SU.exec(App.Sh1, String.format("pm enable %s", finalPkg));
                            msg.setData(b);
                            unfreezeHndl.sendMessage(msg);
                        });
                        bg.setPriority(7);
                        bg.start();
                        // Runs right after the worker starts, so a redraw follows in 2000 ms
                        // unless the launch finishes the activity first.
                        hndl.postDelayed(topUpdater, topUpdateTime);
                    });
                    // A long press enables the package without launching it. It asks
                    // UnFrozenHandleService and DebloatService to run their checks, removes the
                    // row at once, and redraws after 2000 ms.
                    tvFrozenTask.setOnLongClickListener((v) -> {
                        hndl.removeCallbacks(topUpdater);
                        SU.execAsync(App.Sh1, "pm enable " + finalPkg);
                        Utils.showToast(String.format("%s %s %s", res.getString(R.string.status_hung_tasks_app_text), finalName, res.getString(R.string.status_frozen_tasks_unfrozen_text)), 0, ctxt);
                        Intent tempUnfrozenCheckIntent = new Intent(activity, UnFrozenHandleService.class);
                        tempUnfrozenCheckIntent.putExtra("op", "temp_unfrozen_check");
                        ctxt.startService(tempUnfrozenCheckIntent);
                        Intent bloatwareUnfrozenCheckIntent = new Intent(ctxt, DebloatService.class);
                        bloatwareUnfrozenCheckIntent.putExtra("op", "debloat_check");
                        ctxt.startService(bloatwareUnfrozenCheckIntent);
                        llChild.removeView(tvFrozenTask);
                        hndl.postDelayed(topUpdater, topUpdateTime);
                        return true;
                    });
                    // Launchable rows are inserted at index 2, after the heading and the search
                    // field, so they collect at the top in reverse order. For example, rows A
                    // (launchable), B, C (launchable) end up as C, A, B.
                    if (launchable) llChild.addView(tvFrozenTask, 2);
                    else llChild.addView(tvFrozenTask);
                }
                // Enables every line in data, the list updateTop sent, not only the rows the
                // search leaves visible. The lines are joined with spaces into a shell for-loop,
                // and ${pkg/package:/} strips the prefix from each. When it finishes,
                // debloatPossible is set, which adds the debloat entry to the normal list.
                TextView tvUnfreezeAll = new TextView(ctxt);
                tvUnfreezeAll.setText(getResources().getText(R.string.status_frozen_tasks_unfreeze_all_text));
                tvUnfreezeAll.setTextSize(13);
                tvUnfreezeAll.setTypeface(getResources().getFont(R.font.yandex_sans_text_italic));
                tvUnfreezeAll.setTextColor(accentColor);
                tvUnfreezeAll.setOnClickListener(v -> {
                    hndl.removeCallbacks(topUpdater);
                    Utils.hideKeyboard(activity);
                    Dialog loadingDialog = new Dialog(ctxt);
                    loadingDialog.createProgressDialog(res.getString(R.string.dialog_loading));
                    loadingDialog.show();
                    @SuppressLint("HandlerLeak") Handler unfreezeAllHandler = new Handler() {
                        @Override
                        public void handleMessage(@NonNull Message msg) {
                            super.handleMessage(msg);
                            loadingDialog.close();
                            debloatPossible = true;
                            llChild.removeView(tvUnfreezeAll);
                            hndl.post(topUpdater);
                        }
                    };
                    Thread th = new Thread(() -> {
                        String pkgs = String.join(" ", data);
                        Log.d("to_unfreeze", pkgs);
                        SU.exec(App.Sh1, String.format("for pkg in %s; do pm enable ${pkg/package:/}; done", pkgs));
                        unfreezeAllHandler.obtainMessage().sendToTarget();
                    });
                    th.setPriority(Thread.MAX_PRIORITY);
                    th.start();
                });
                llChild.addView(tvUnfreezeAll);
                llTop.addView(llChild);
                Button btnUnfreezeGoBack = new Button(ctxt);
                btnUnfreezeGoBack.setText(String.format("<=  %s...", res.getString(R.string.status_hung_tasks_backbutton_text)));
                btnUnfreezeGoBack.setTextColor(accentColor);
                btnUnfreezeGoBack.setBackgroundColor(bgColor);
                // Returns to normal mode and clears the frozen-list filter. The normal list then
                // restarts its own periodic refresh.
                btnUnfreezeGoBack.setOnClickListener(v -> {
                    dlgLoading.createProgressDialog(getResources().getString(R.string.dialog_loading));
                    dlgLoading.show();
                    taskmanMode = TASKMAN_MODE_NORMAL;
                    frozenListFilterString = "";
                    hndl.removeCallbacks(topUpdater);
                    hndl.post(topUpdater);
                });
                llTop.addView(btnUnfreezeGoBack);
            }
        }
        // Closed inside a try, because the shared dialog may never have been shown in this cycle.
        try {
            dlgLoading.close();
        } catch (Exception ignored) {}
    }

    /**
     * A click on a bloat-list row, handed on by StatusFragmentClickListener.
     */
    void onUpdateTopClicked(Resources res, String bloatList, boolean isActive, String pkg,
                            AppCompatTextView tvBloatApp, Drawable dwIcon, View v) {
        // Toggles one package's bloat-list membership. If it is on the list, its exact entry is
        // removed and the package is enabled; for example, "a,b,c" without b gives "a,c".
        // Otherwise it is appended and the package is disabled. The row is restyled in place, then
        // the list reloads.
        hndl.removeCallbacks(topUpdater);
        Utils.hideKeyboard(activity);
        dlgLoading.createProgressDialog(res.getString(R.string.dialog_loading));
        dlgLoading.show();
        String buf = bloatList; boolean newState = !isActive;
        if (isActive) {
            //если уже внесено в пакет, то убираем из списка
            buf = String.join(",", Arrays.stream(buf.split(",")).filter(s -> !s.equals(pkg)).toArray(String[]::new));
            pref.saveString("bloatware_list", buf);
            SU.execAsync(App.Sh1, "pm enable " + pkg);
        } else {
            // Appends with a leading comma. For an empty saved list this gives ",pkg", and the
            // empty first entry is skipped when the list is drawn.
            buf += "," + pkg;
            pref.saveString("bloatware_list", buf);
            SU.execAsync(App.Sh1, "pm disable " + pkg);
        }
        // Restyles the row right away, before the reload, using the new membership.
        tvBloatApp.setTypeface((newState) ? res.getFont(R.font.yandex_sans_text_bold) : res.getFont(R.font.yandex_sans_text_thin));
        tvBloatApp.setTextSize((newState) ? 18 : 15);
        WrappedDrawable wdIcon = new WrappedDrawable(dwIcon);
        wdIcon.setBounds(0, 0, (newState) ? 64 : 48, (newState) ? 64 : 48);
        tvBloatApp.setCompoundDrawablesRelativeWithIntrinsicBounds(wdIcon, null, null, null);
        // Only additions start DebloatService in the foreground with "debloat_notification".
        // Removals start nothing.
        if (newState) {
            //запускаем сервис с уведомлением о дебловте
            Intent checkIntent = new Intent(ctxt, DebloatService.class);
            checkIntent.putExtra("op", "debloat_notification");
            ctxt.startForegroundService(checkIntent);
        }
        // Reloads the setup list so every row reflects the saved list. The redraw also closes the
        // loading dialog shown above.
        hndl.post(topUpdater);
    }

    /**
     * Wraps the string in single quotes and replaces each embedded quote with '"'"': close the
     * quote, add a double-quoted quote, reopen. For example, ab'c becomes 'ab'"'"'c'.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Removes any queued copy of itself first, so at most one run stays scheduled. Any exception
     * from updateTop is ignored. It reschedules itself only in normal, non-full mode, so the other
     * modes refresh only when an action posts it.
     */
    public final Runnable topUpdater = new Runnable() {
        public void run() {
            hndl.removeCallbacks(this);
            try { updateTop(); } catch (Exception ignored) {}
            if (!topIsInFullMode && taskmanMode == TASKMAN_MODE_NORMAL) hndl.postDelayed(this, topUpdateTime);
        }
    };
    /**
     * Last keyboard state seen by the layout listener. It starts false.
     */
    boolean isKeyboardShowing = false;

    /**
     * Always reschedules itself every 1000 ms until onDetach removes it. Ticks while the app is
     * hidden do nothing, because updateRes returns early.
     */
    private final Runnable resUpdater = new Runnable() {
        @Override
        public void run() {
            hndl.removeCallbacks(this);
            updateRes();
            hndl.postDelayed(this, resUpdateTime);
        }
    };

    /**
     * Every scroll event pushes both refreshes back: resources to 1000 ms from now, and the task
     * list to 2000 ms in normal, non-full mode. While scrolling continues, neither the stats nor
     * the list redraw under the finger.
     */
    View.OnScrollChangeListener oscl = new View.OnScrollChangeListener() {
        @Override
        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            hndl.removeCallbacks(topUpdater);
            hndl.removeCallbacks(resUpdater);
            hndl.postDelayed(resUpdater, resUpdateTime);
            if (!topIsInFullMode && taskmanMode == TASKMAN_MODE_NORMAL) hndl.postDelayed(topUpdater, topUpdateTime);
        }
    };
}
