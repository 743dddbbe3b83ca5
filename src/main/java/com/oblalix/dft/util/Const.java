/*
 * Shared constants: preference keys, file paths, shell commands, intent actions, notification
 * channel names and ids, and two enums. Each NET_PROFILE_CMD_* string is a single shell script of
 * commands joined by semicolons. All five scripts write the same /proc/sys/net settings and the
 * same eleven net.tcp.buffersize properties, in differing order and with different values. The
 * NET_MODE_* ints number the profiles, and 0 asks for the current one instead. Fragments ordinals
 * are saved as plain numbers, e.g. VideoModeTileService stores FRAGMENT_DISPLAY's ordinal as
 * last_active_page.
 */
package com.oblalix.dft.util;

public class Const {
    public static final String TAG = "DfT debug";
    /**
     * INSTALL_DL_PATH and INSTALL_DSC_PATH repeat this directory as separate literals, so changing
     * it here does not move those two files.
     */
    public static final String INSTALL_DL_DIR =  "/sdcard/Download";
    public static final String INSTALL_DL_PATH =  "/sdcard/Download/dft_package.zip";
    public static final String INSTALL_DSC_PATH =  "/sdcard/Download/dft_package.desc";
    /**
     * A preference key name, not the flag's value.
     */
    public static final String TEST_MODE_ACTIVE = "testing_mode_active";
    /**
     * The permission API only requires that this code is the same when the request is made and
     * when its result is handled.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    public static final String[] REQUIRED_SDK_PERMISSIONS = new String[] {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Ends with a slash, so a parameter file name can be appended directly.
     */
    public static final String PATH_PARAMS = "/dev/dftd/";
    public static final String PATH_PARAMS_SAVEFILE = "/storage/emulated/0/.dft_default_params.dts";
    /**
     * CMD_SET_PROFILE ends with a space so that a profile number can be appended, e.g. with
     * DEFAULT_PROFILE it becomes "setprop persist.dft.profile 3".
     */
    public static final String CMD_GET_PROFILE = "getprop persist.dft.profile";
    public static final String CMD_SET_PROFILE = "setprop persist.dft.profile ";
    /**
     * Ends with a semicolon, so more commands can be concatenated after it in one shell line.
     */
    public static final String CMD_RESET_PROFILES = "setprop persist.dft.profile.reapply 1;";

    /**
     * Custom action strings; the broadcast sender and receiver must use exactly the same text.
     */
    public static final String INTENT_ACTION_NET_MODE_NORM = "android.dft.action.NET_MODE_NORM";
    public static final String INTENT_ACTION_NET_MODE_PERF = "android.dft.action.NET_MODE_PERF";
    public static final String INTENT_ACTION_NET_MODE_STAB = "android.dft.action.NET_MODE_STAB";
    public static final String INTENT_ACTION_NET_MODE_MAX_STAB = "android.dft.action.NET_MODE_MAX_STAB";
    public static final String INTENT_ACTION_RESTART_APP = "android.dft.action.RESTART_APP";

    /**
     * Commands are joined by ';' rather than '&&', so one failing echo does not stop the rest. For
     * congestion control, "echo cdg ... || echo cubic ..." writes cubic only if the cdg write
     * fails, and the next ';' ends that pair. tcp_rmem, tcp_wmem and tcp_mem each take three
     * space-separated numbers. Each net.tcp.buffersize.* property takes six comma-separated
     * numbers, read buffer min, default and max followed by write buffer min, default and max. The
     * other four profiles keep this layout and change the values.
     */
    public static final String NET_PROFILE_CMD_NORM = "echo 3 >/proc/sys/net/ipv4/tcp_retries1;" +
            "echo 15 >/proc/sys/net/ipv4/tcp_retries2;" +
            "echo 5 >/proc/sys/net/ipv4/tcp_syn_retries;" +
            "echo 4 >/proc/sys/net/ipv4/tcp_orphan_retries;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_frto;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_low_latency;" +
            "echo 60 >/proc/sys/net/ipv4/tcp_fin_timeout;" +
            "echo cdg >/proc/sys/net/ipv4/tcp_congestion_control || " +
            " echo cubic >/proc/sys/net/ipv4/tcp_congestion_control;" +
            "echo 3145728 >/proc/sys/net/ipv4/ipfrag_low_thresh;" +
            "echo 4194304 >/proc/sys/net/ipv4/ipfrag_high_thresh;" +
            "echo 64 >/proc/sys/net/ipv4/ipfrag_max_dist;" +
            "echo 30 >/proc/sys/net/ipv4/ipfrag_time;" +
            "echo 128 >/proc/sys/net/ipv4/tcp_max_syn_backlog;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_no_metrics_save;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_slow_start_after_idle;" +
            "echo 3 >/proc/sys/net/ipv4/tcp_tso_win_divisor;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_thin_linear_timeouts;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_thin_dupack;" +
            "echo 2097152 4194304 8288608 >/proc/sys/net/ipv4/tcp_rmem;" +
            "echo 262144 524288 1048576 >/proc/sys/net/ipv4/tcp_wmem;" +
            "echo 2097152 4194304 8288608 >/proc/sys/net/ipv4/tcp_mem;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_moderate_rcvbuf;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_window_scaling;" +
            "echo 1000 >/proc/sys/net/core/netdev_max_backlog;" +
            "setprop net.tcp.buffersize.default 4096,87380,524288,4096,16384,110208;" +
            "setprop net.tcp.buffersize.edge 4093,26280,35040,4096,16384,35040;" +
            "setprop net.tcp.buffersize.evdo 4094,87380,524288,4096,16384,262144;" +
            "setprop net.tcp.buffersize.gprs 4092,8760,11680,4096,8760,11680;" +
            "setprop net.tcp.buffersize.hsdpa 4094,87380,1220608,4096,16384,1220608;" +
            "setprop net.tcp.buffersize.hspa 4094,87380,1220608,4096,16384,1220608;" +
            "setprop net.tcp.buffersize.hspap 4094,87380,1220608,4096,16384,1220608;" +
            "setprop net.tcp.buffersize.hsupa 4094,87380,1220608,4096,16384,1220608;" +
            "setprop net.tcp.buffersize.lte 2097152,4194304,8388608,262144,524288,1048576;" +
            "setprop net.tcp.buffersize.umts 4094,87380,110208,4096,16384,110208;" +
            "setprop net.tcp.buffersize.wifi 524288,2097152,4194304,262144,524288,1048576;";
    /**
     * Its setprop values are NORM's scaled by 1.5, e.g. default 4096,87380,524288 becomes
     * 6144,131070,786432, and lte 2097152 becomes 3145728; edge's 4093 gives 6139 with the half
     * dropped. It tries bbr and falls back to cubic. It writes 0 to tcp_moderate_rcvbuf and
     * tcp_window_scaling, and places those two writes before the ipfrag lines instead of near the
     * end.
     */
    public static final String NET_PROFILE_CMD_PERF = "echo 2 >/proc/sys/net/ipv4/tcp_retries1;" +
            "echo 9 >/proc/sys/net/ipv4/tcp_retries2;" +
            "echo 5 >/proc/sys/net/ipv4/tcp_syn_retries;" +
            "echo 3 >/proc/sys/net/ipv4/tcp_orphan_retries;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_frto;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_low_latency;" +
            "echo 36 >/proc/sys/net/ipv4/tcp_fin_timeout;" +
            "echo bbr >/proc/sys/net/ipv4/tcp_congestion_control || " +
            " echo cubic >/proc/sys/net/ipv4/tcp_congestion_control;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_moderate_rcvbuf;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_window_scaling;" +
            "echo 2621440 >/proc/sys/net/ipv4/ipfrag_low_thresh;" +
            "echo 6291456 >/proc/sys/net/ipv4/ipfrag_high_thresh;" +
            "echo 96 >/proc/sys/net/ipv4/ipfrag_max_dist;" +
            "echo 37 >/proc/sys/net/ipv4/ipfrag_time;" +
            "echo 112 >/proc/sys/net/ipv4/tcp_max_syn_backlog;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_no_metrics_save;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_slow_start_after_idle;" +
            "echo 4 >/proc/sys/net/ipv4/tcp_tso_win_divisor;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_thin_linear_timeouts;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_thin_dupack;" +
            "echo 3460300 7549747 14925824 >/proc/sys/net/ipv4/tcp_rmem;" +
            "echo 377487 1179648 2097152 >/proc/sys/net/ipv4/tcp_wmem;" +
            "echo 2558524 5819596 11348650 >/proc/sys/net/ipv4/tcp_mem;" +
            "echo 875 >/proc/sys/net/core/netdev_max_backlog;" +
            "setprop net.tcp.buffersize.default 6144,131070,786432,6144,24576,165312;" +
            "setprop net.tcp.buffersize.edge 6139,39420,52560,6144,24576,52560;" +
            "setprop net.tcp.buffersize.evdo 6141,131070,786432,6144,24576,393216;" +
            "setprop net.tcp.buffersize.gprs 6138,13140,17520,6144,13140,17520;" +
            "setprop net.tcp.buffersize.hsdpa 6141,131070,1830912,6144,24576,1830912;" +
            "setprop net.tcp.buffersize.hspa 6141,131070,1830912,6144,24576,1830912;" +
            "setprop net.tcp.buffersize.hspap 6141,131070,1830912,6144,24576,1830912;" +
            "setprop net.tcp.buffersize.hsupa 6141,131070,1830912,6144,24576,1830912;" +
            "setprop net.tcp.buffersize.lte 3145728,6291456,12582912,393216,786432,1572864;" +
            "setprop net.tcp.buffersize.umts 6141,131070,165312,6144,24576,165312;" +
            "setprop net.tcp.buffersize.wifi 786432,3145728,6291456,393216,786432,1572864;";
    /**
     * Its setprop values are NORM's scaled by 0.75, e.g. default 4096,87380,524288 becomes
     * 3072,65535,393216, and lte 2097152 becomes 1572864. It keeps NORM's cdg-then-cubic
     * congestion choice. It raises the retry counts, for example tcp_retries1 from 3 to 70 and
     * tcp_fin_timeout from 60 to 120. It sets tcp_low_latency and tcp_no_metrics_save to 1.
     */
    public static final String NET_PROFILE_CMD_STAB = "echo 70 >/proc/sys/net/ipv4/tcp_retries1;" +
            "echo 25 >/proc/sys/net/ipv4/tcp_retries2;" +
            "echo 7 >/proc/sys/net/ipv4/tcp_syn_retries;" +
            "echo 20 >/proc/sys/net/ipv4/tcp_orphan_retries;" +
            "echo 2 >/proc/sys/net/ipv4/tcp_frto;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_low_latency;" +
            "echo 120 >/proc/sys/net/ipv4/tcp_fin_timeout;" +
            "echo cdg >/proc/sys/net/ipv4/tcp_congestion_control || " +
            " echo cubic >/proc/sys/net/ipv4/tcp_congestion_control;" +
            "echo 2097152 >/proc/sys/net/ipv4/ipfrag_low_thresh;" +
            "echo 3145728 >/proc/sys/net/ipv4/ipfrag_high_thresh;" +
            "echo 32 >/proc/sys/net/ipv4/ipfrag_max_dist;" +
            "echo 24 >/proc/sys/net/ipv4/ipfrag_time;" +
            "echo 384 >/proc/sys/net/ipv4/tcp_max_syn_backlog;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_no_metrics_save;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_slow_start_after_idle;" +
            "echo 2 >/proc/sys/net/ipv4/tcp_tso_win_divisor;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_thin_linear_timeouts;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_thin_dupack;" +
            "echo 419430 1048576 2762869 >/proc/sys/net/ipv4/tcp_rmem;" +
            "echo 152917 305834 611669 >/proc/sys/net/ipv4/tcp_wmem;" +
            "echo 33369 44495 66738 >/proc/sys/net/ipv4/tcp_mem;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_moderate_rcvbuf;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_window_scaling;" +
            "echo 2500 >/proc/sys/net/core/netdev_max_backlog;" +
            "setprop net.tcp.buffersize.default 3072,65535,393216,3072,12288,82656;" +
            "setprop net.tcp.buffersize.edge 3069,19710,26280,3072,12288,26280;" +
            "setprop net.tcp.buffersize.evdo 3070,65535,393216,3072,12288,196608;" +
            "setprop net.tcp.buffersize.gprs 3069,6570,8760,3072,6570,8760;" +
            "setprop net.tcp.buffersize.hsdpa 3070,65535,915456,3072,12288,915456;" +
            "setprop net.tcp.buffersize.hspa 3070,65535,915456,3072,12288,915456;" +
            "setprop net.tcp.buffersize.hspap 3070,65535,915456,3072,12288,915456;" +
            "setprop net.tcp.buffersize.hsupa 3070,65535,915456,3072,12288,915456;" +
            "setprop net.tcp.buffersize.lte 1572864,3145728,6291456,196608,393216,786432;" +
            "setprop net.tcp.buffersize.umts 3070,65535,82656,3072,12288,82656;" +
            "setprop net.tcp.buffersize.wifi 393216,1572864,3145728,196608,393216,786432;";
    /**
     * It tries vegas before falling back to cubic and sets both tcp_retries1 and tcp_retries2 to
     * 255. Many setprop values are NORM's times 0.5625, e.g. default 4096 becomes 2304 and 524288
     * becomes 294912, and lte 2097152 becomes 1179648. Its tcp_mem triple, 61440 87040 117760, is
     * the smallest of the five profiles.
     */
    public static final String NET_PROFILE_CMD_MAX_STAB = "echo 255 >/proc/sys/net/ipv4/tcp_retries1;" +
            "echo 255 >/proc/sys/net/ipv4/tcp_retries2;" +
            "echo 20 >/proc/sys/net/ipv4/tcp_syn_retries;" +
            "echo 60 >/proc/sys/net/ipv4/tcp_orphan_retries;" +
            "echo 2 >/proc/sys/net/ipv4/tcp_frto;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_low_latency;" +
            "echo 300 >/proc/sys/net/ipv4/tcp_fin_timeout;" +
            "echo vegas >/proc/sys/net/ipv4/tcp_congestion_control || " +
            " echo cubic >/proc/sys/net/ipv4/tcp_congestion_control;" +
            "echo 1048576 >/proc/sys/net/ipv4/ipfrag_low_thresh;" +
            "echo 2097152 >/proc/sys/net/ipv4/ipfrag_high_thresh;" +
            "echo 16 >/proc/sys/net/ipv4/ipfrag_max_dist;" +
            "echo 18 >/proc/sys/net/ipv4/ipfrag_time;" +
            "echo 512 >/proc/sys/net/ipv4/tcp_max_syn_backlog;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_no_metrics_save;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_slow_start_after_idle;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_tso_win_divisor;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_thin_linear_timeouts;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_thin_dupack;" +
            "echo 279620 699050 1841912 >/proc/sys/net/ipv4/tcp_rmem;" +
            "echo 101944 203889 407779 >/proc/sys/net/ipv4/tcp_wmem;" +
            "echo 61440 87040 117760 >/proc/sys/net/ipv4/tcp_mem;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_moderate_rcvbuf;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_window_scaling;" +
            "echo 4000 >/proc/sys/net/core/netdev_max_backlog;" +
            "setprop net.tcp.buffersize.default 2304,49151,294912,2304,9216,61992;" +
            "setprop net.tcp.buffersize.edge 2301,14782,19710,2304,9216,19710;" +
            "setprop net.tcp.buffersize.evdo 2302,49151,294912,2304,9216,147456;" +
            "setprop net.tcp.buffersize.gprs 2301,4927,6570,2304,4927,6570;" +
            "setprop net.tcp.buffersize.hsdpa 2302,49151,686592,2304,9216,686592;" +
            "setprop net.tcp.buffersize.hspa 2302,49151,686592,2304,9216,686592;" +
            "setprop net.tcp.buffersize.hspap 2302,49151,686592,2304,9216,686592;" +
            "setprop net.tcp.buffersize.hsupa 2302,49151,686592,2304,9216,686592;" +
            "setprop net.tcp.buffersize.lte 1179648,2359296,4718592,147456,294912,589824;" +
            "setprop net.tcp.buffersize.umts 2302,49151,61992,2304,9216,61992;" +
            "setprop net.tcp.buffersize.wifi 294912,1179648,2359296,147456,294912,589824;";
    /**
     * It tries bbr but falls back to reno rather than cubic. Its setprop values are NORM's times
     * 2.25 in the default line, e.g. 4096 becomes 9216, 87380 becomes 196605, and 524288 becomes
     * 1179648; lte 2097152 becomes 4718592. It lowers tcp_retries2 to 3 and tcp_fin_timeout to 11.
     * It is the only profile that sets tcp_thin_dupack to 1.
     */
    public static final String NET_PROFILE_CMD_ULT_PERF = "echo 2 >/proc/sys/net/ipv4/tcp_retries1;" +
            "echo 3 >/proc/sys/net/ipv4/tcp_retries2;" +
            "echo 5 >/proc/sys/net/ipv4/tcp_syn_retries;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_orphan_retries;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_frto;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_low_latency;" +
            "echo 11 >/proc/sys/net/ipv4/tcp_fin_timeout;" +
            "echo bbr >/proc/sys/net/ipv4/tcp_congestion_control || " +
            " echo reno >/proc/sys/net/ipv4/tcp_congestion_control;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_moderate_rcvbuf;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_window_scaling;" +
            "echo 2097152 >/proc/sys/net/ipv4/ipfrag_low_thresh;" +
            "echo 8388608 >/proc/sys/net/ipv4/ipfrag_high_thresh;" +
            "echo 128 >/proc/sys/net/ipv4/ipfrag_max_dist;" +
            "echo 45 >/proc/sys/net/ipv4/ipfrag_time;" +
            "echo 96 >/proc/sys/net/ipv4/tcp_max_syn_backlog;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_no_metrics_save;" +
            "echo 0 >/proc/sys/net/ipv4/tcp_slow_start_after_idle;" +
            "echo 5 >/proc/sys/net/ipv4/tcp_tso_win_divisor;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_thin_linear_timeouts;" +
            "echo 1 >/proc/sys/net/ipv4/tcp_thin_dupack;" +
            "echo 4325375 9437183 18657280 >/proc/sys/net/ipv4/tcp_rmem;" +
            "echo 471858 1474560 2621440 >/proc/sys/net/ipv4/tcp_wmem;" +
            "echo 3198155 7274495 14185812 >/proc/sys/net/ipv4/tcp_mem;" +
            "echo 750 >/proc/sys/net/core/netdev_max_backlog;" +
            "setprop net.tcp.buffersize.default 9216,196605,1179648,9216,36864,247968;" +
            "setprop net.tcp.buffersize.edge 9208,59130,78840,9216,36864,78840;" +
            "setprop net.tcp.buffersize.evdo 9211,196605,1179648,9216,36864,589824;" +
            "setprop net.tcp.buffersize.gprs 9207,19710,26280,9216,19710,26280;" +
            "setprop net.tcp.buffersize.hsdpa 9211,196605,2746368,9216,36864,2746368;" +
            "setprop net.tcp.buffersize.hspa 9211,196605,2746368,9216,36864,2746368;" +
            "setprop net.tcp.buffersize.hspap 9211,196605,2746368,9216,36864,2746368;" +
            "setprop net.tcp.buffersize.hsupa 9211,196605,2746368,9216,36864,2746368;" +
            "setprop net.tcp.buffersize.lte 4718592,9437184,18874368,589824,1179648,2359296;" +
            "setprop net.tcp.buffersize.umts 9211,196605,247968,9216,36864,247968;" +
            "setprop net.tcp.buffersize.wifi 1179648,4718592,9437184,589824,1179648,2359296;";

    /**
     * 0 names no profile; it is a request for the current mode, and the profiles use 1 to 4.
     */
    public static final int NET_MODE_GET_CURRENT = 0;
    public static final int NET_MODE_PERF = 1;
    public static final int NET_MODE_NORM = 2;
    public static final int NET_MODE_STAB = 3;
    public static final int NET_MODE_MAX_STAB = 4;
    /**
     * Defined by reference, so it equals 1 now and follows NET_MODE_PERF if that value changes.
     */
    public static final int NET_MODE_DEFAULT = NET_MODE_PERF;

    /**
     * Channel ids should stay fixed, since Android keeps each notification channel's user settings
     * under its id.
     */
    public static final String NOTIF_CNL_SERVICE = "Service";
    public static final String NOTIF_CNL_NORMAL = "Main";
    public static final String NOTIF_CNL_IMP = "Important";
    public static final String NOTIF_CNL_RT = "Realtime";

    /**
     * Reposting with one of these ids replaces the notification already shown under it, rather
     * than adding a second one.
     */
    public static final int NOTIF_ID_BOOT_START = 100;
    public static final int NOTIF_ID_FROZEN_PKGS_DATA_INIT = 101;
    public static final int NOTIF_ID_DEBLOAT_OP = 102;
    public static final int NOTIF_ID_FREEZE_UNFROZEN = 103;
    public static final int NOTIF_ID_UPDATE_OP = 104;

    /**
     * 1250 milliseconds, that is 1.25 seconds.
     */
    public static final int FILTER_TIMEOUT_MS = 1250;

    /**
     * Inserting a constant anywhere but at the end shifts the ordinals of the constants after it.
     */
    public enum LayoutModes {
        MODE_TILED_LINKS, MODE_SPOILERS, MODE_TABS, MODE_BOTTOM_TABS
    }

    public static final int DEFAULT_PROFILE = 3;

    /**
     * Each display default pairs 255 with a _TEXT value of 127, which is 255 / 2 in integer
     * division.
     */
    public static final int DEFAULT_DISPLAY_BRIGHTNESS = 255;
    public static final int DEFAULT_DISPLAY_BRIGHTNESS_TEXT = 127;

    public static final int DEFAULT_DISPLAY_CONTRAST = 255;
    public static final int DEFAULT_DISPLAY_CONTRAST_TEXT = 127;

    public static final int DEFAULT_DISPLAY_SATURATION = 255;
    public static final int DEFAULT_DISPLAY_SATURATION_TEXT = 127;

    /**
     * FRAGMENT_DISPLAY has ordinal 4 and is saved by ordinal as last_active_page, so inserting or
     * reordering constants before it changes which page a saved number means. FRAGMENT_NONE is
     * last, with ordinal 8.
     */
    public enum Fragments {
        FRAGMENT_MAIN, FRAGMENT_NET, FRAGMENT_POWER, FRAGMENT_STATUS, FRAGMENT_DISPLAY, FRAGMENT_IO, FRAGMENT_DFT_SETTINGS, FRAGMENT_APP, FRAGMENT_NONE
    }
}
