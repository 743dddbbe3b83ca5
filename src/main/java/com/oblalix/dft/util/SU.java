/*
 * Runs shell commands, mostly as root through the libsu Shell library. It offers four things:
 * blocking calls that return trimmed stdout, fire-and-forget calls, switching among four fixed
 * sets of kernel network values, and readers for CPU, GPU, memory, zram, disk and core-count
 * figures. Most public methods come in two overloads: one runs a one-shot job from Shell.su,
 * Shell.sh or a new thread, the other goes through a caller-supplied Shell via exec(Shell, String)
 * or execAsync(Shell, String). The numeric readers parse the trimmed reply and return a fixed
 * fallback when the command or the parse throws. The temperature readers use the static pref
 * field, so an SU must have been constructed before they are called.
 */
package com.oblalix.dft.util;

import com.topjohnwu.superuser.Shell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Apart from the constructor, every member is static. The only state is the shared preference
 * reference, so creating an instance is just the way to set that field for the whole class.
 */
public class SU {
    /**
     * Shared by every instance and every static caller. It is null until the first constructor
     * call, and each later construction replaces it. getCpuTemp and getGpuTemp dereference it
     * outside their try blocks, so with no instance yet they throw NullPointerException instead of
     * returning 0.
     */
    static PreferenceManager pref;

    /**
     * Writes the argument into the static field, so the most recently constructed SU decides which
     * preferences the temperature readers consult for all callers.
     */
    public SU(PreferenceManager preferenceManager) {
        pref = preferenceManager;
    }

    /**
     * Runs the whole string as one root job and blocks until it finishes, then turns the stdout
     * lines into one string. The numeric readers below parse this result directly.
     */
    public static String exec(String cmdList) {
        StringBuilder retval = new StringBuilder();
        List<String> output;
        // The command is rebuilt each call. requireNonNull turns a null output list into a
        // NullPointerException here, which the calling readers' catch blocks absorb but callers
        // without one do not.
        output = Objects.requireNonNull(Shell.su(cmdList).exec().getOut());
        // Each line gets a trailing newline and the final trim removes the last one along with any
        // edge whitespace. For example, lines ["a", "b "] become "a\nb", and no output at all
        // becomes the empty string.
        for (String s: output) {
            retval.append(s);
            retval.append("\n");
        }
        return retval.toString().trim();
    }

    /**
     * Same result format as the one-shot exec, but the command runs on a caller-owned shell, so
     * shell-level state such as variables can carry across calls on that shell.
     */
    public static String exec(Shell sh, String cmdList) {
        // A null or dead shell is replaced by a fresh "su" shell for this call only, and closed
        // after it. The caller's reference is not updated, so the next call with that reference
        // builds another shell.
        boolean fresh = sh == null || !sh.isAlive();
        if (fresh) {
            sh = Shell.newInstance("su");
        }
        StringBuilder retval = new StringBuilder();
        List<String> input = new ArrayList<>();
        List<String> output;
        // to(input) routes the job's stdout into the fresh list, and getOut returns that same
        // list, so the lines can still be read after the shell is closed on the next line.
        output = sh.newJob().add(cmdList).to(input).exec().getOut();
        // Only the shell created inside this call is closed. A shell passed in alive is left open,
        // and the caller owns its lifetime.
        if (fresh) closeShell(sh);
        for (String s: output) {
            retval.append(s);
            retval.append("\n");
        }
        return retval.toString().trim();
    }

    /**
     * Same joining and trimming as exec, but the job comes from Shell.sh, a non-root shell, so
     * root-only paths fail or print nothing here.
     */
    public static String execNonRoot(String cmdList) {
        StringBuilder retval = new StringBuilder();
        List<String> output;
        output = Objects.requireNonNull(Shell.sh(cmdList).exec().getOut());
        for (String s: output) {
            retval.append(s);
            retval.append("\n");
        }
        return retval.toString().trim();
    }

    /**
     * Each call starts its own thread, and the job's output and result are discarded, so the
     * caller learns nothing about success. Two calls in a row may run in either order.
     */
    public static void execAsync(String cmdList) {
        Thread thread = new Thread(() -> Shell.su(cmdList).exec());
        // Priority 3 is below Java's default of 5, so these jobs yield to normal-priority threads.
        thread.setPriority(3);
        thread.start();
    }

    /**
     * Queues the job on the given shell and returns at once with no callback. Unlike exec(Shell,
     * String) there is no fresh-shell fallback, so a null sh throws NullPointerException.
     */
    public static void execAsync(Shell sh, String cmdList) {
        sh.newJob().add(cmdList).submit();
    }

    /**
     * Same as the single-argument form, but priority goes straight to Thread.setPriority, which
     * throws IllegalArgumentException for values outside 1 to 10.
     */
    public static void execAsync(String cmdList, int priority) {
        Thread thread = new Thread(() -> Shell.su(cmdList).exec());
        thread.setPriority(priority);
        thread.start();
    }

    /**
     * Either reports which of the four network profiles looks active or applies one. A read
     * returns a Const mode value. An apply starts the writes on a background thread and returns 0
     * before they have run. Any mode not matched by a case does nothing and returns 0.
     */
    public static int netControl(int mode) {
        switch (mode) {
            case Const.NET_MODE_GET_CURRENT:
                // The active profile is recognised by its tcp_retries2 value
                int cur = 0;
                try {
                    // Any failure, such as an empty reply, a non-number or a throwing job, leaves
                    // cur at 0, which falls to the default below and reports NET_MODE_NORM.
                    cur = Integer.parseInt(exec("cat /proc/sys/net/ipv4/tcp_retries2"));
                } catch (Exception ignored) {

                }
                // The keys 9, 25 and 255 are exactly the tcp_retries2 values that the PERF, STAB
                // and MAX_STAB cases write. The NORM case writes 15, which matches no key and
                // reaches the default. So reading "25" gives NET_MODE_STAB, while "15" or a value
                // set elsewhere, such as "12", gives NET_MODE_NORM.
                switch (cur) {
                    case 255:
                        return Const.NET_MODE_MAX_STAB;
                    case 25:
                        return Const.NET_MODE_STAB;
                    case 9:
                        return Const.NET_MODE_PERF;
                    default:
                        return Const.NET_MODE_NORM;
                }
            case Const.NET_MODE_PERF:
                // The writes are joined with ";" into one root job, so a failing echo or setprop
                // does not stop the rest. "bbr || cubic" writes cubic only when the bbr write
                // fails. The tcp_retries2 value here must stay equal to the case 9 key above, or
                // this profile will read back as NORM.
                execAsync(
                        "echo 2 >/proc/sys/net/ipv4/tcp_retries1;" +
                        "echo 9 >/proc/sys/net/ipv4/tcp_retries2;" +
                        "echo 5 >/proc/sys/net/ipv4/tcp_syn_retries;" +
                        "echo 3 >/proc/sys/net/ipv4/tcp_orphan_retries;" +
                        "echo 1 >/proc/sys/net/ipv4/tcp_frto;" +
                        "echo 0 >/proc/sys/net/ipv4/tcp_low_latency;" +
                        "echo 36 >/proc/sys/net/ipv4/tcp_fin_timeout;" +
                        "echo bbr >/proc/sys/net/ipv4/tcp_congestion_control ||  echo cubic >/proc/sys/net/ipv4/tcp_congestion_control;" +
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
                        "setprop net.tcp.buffersize.wifi 786432,3145728,6291456,393216,786432,1572864;");
                // The writes are still pending on the background thread, so an immediate
                // GET_CURRENT may still see the previous profile.
                return 0;
            // Writes 15 to tcp_retries2. GET_CURRENT reports this profile only through its default
            // branch, so any unrecognised value also reads as NORM.
            case Const.NET_MODE_NORM:
                execAsync(
                        "echo 3 >/proc/sys/net/ipv4/tcp_retries1;" +
                        "echo 15 >/proc/sys/net/ipv4/tcp_retries2;" +
                        "echo 5 >/proc/sys/net/ipv4/tcp_syn_retries;" +
                        "echo 4 >/proc/sys/net/ipv4/tcp_orphan_retries;" +
                        "echo 1 >/proc/sys/net/ipv4/tcp_frto;" +
                        "echo 0 >/proc/sys/net/ipv4/tcp_low_latency;" +
                        "echo 60 >/proc/sys/net/ipv4/tcp_fin_timeout;" +
                        "echo cdg >/proc/sys/net/ipv4/tcp_congestion_control ||  echo cubic >/proc/sys/net/ipv4/tcp_congestion_control;" +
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
                        "setprop net.tcp.buffersize.wifi 524288,2097152,4194304,262144,524288,1048576;");
                // Returns before the background job finishes, like the other apply cases.
                return 0;
            // The tcp_retries2 value of 25 written here is what case 25 in the read branch
            // matches. Change both together.
            case Const.NET_MODE_STAB:
                execAsync(
                        "echo 70 >/proc/sys/net/ipv4/tcp_retries1;" +
                        "echo 25 >/proc/sys/net/ipv4/tcp_retries2;" +
                        "echo 7 >/proc/sys/net/ipv4/tcp_syn_retries;" +
                        "echo 20 >/proc/sys/net/ipv4/tcp_orphan_retries;" +
                        "echo 2 >/proc/sys/net/ipv4/tcp_frto;" +
                        "echo 1 >/proc/sys/net/ipv4/tcp_low_latency;" +
                        "echo 120 >/proc/sys/net/ipv4/tcp_fin_timeout;" +
                        "echo cdg >/proc/sys/net/ipv4/tcp_congestion_control ||  echo cubic >/proc/sys/net/ipv4/tcp_congestion_control;" +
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
                        "setprop net.tcp.buffersize.wifi 393216,1572864,3145728,196608,393216,786432;" );
                // Returns 0 at once, while the writes finish asynchronously.
                return 0;
            // Writes 255 to tcp_retries2, the value the read branch maps to NET_MODE_MAX_STAB. If
            // vegas cannot be written, cubic is written instead.
            case Const.NET_MODE_MAX_STAB:
                execAsync(
                        "echo 255 >/proc/sys/net/ipv4/tcp_retries1;" +
                        "echo 255 >/proc/sys/net/ipv4/tcp_retries2;" +
                        "echo 20 >/proc/sys/net/ipv4/tcp_syn_retries;" +
                        "echo 60 >/proc/sys/net/ipv4/tcp_orphan_retries;" +
                        "echo 2 >/proc/sys/net/ipv4/tcp_frto;" +
                        "echo 1 >/proc/sys/net/ipv4/tcp_low_latency;" +
                        "echo 300 >/proc/sys/net/ipv4/tcp_fin_timeout;" +
                        "echo vegas >/proc/sys/net/ipv4/tcp_congestion_control ||  echo cubic >/proc/sys/net/ipv4/tcp_congestion_control;" +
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
                        "setprop net.tcp.buffersize.wifi 294912,1179648,2359296,147456,294912,589824;");
                // Returns 0 without waiting for the background writes.
                return 0;
            // Unknown modes change nothing and return the same 0 as a successful apply, so a
            // caller cannot tell them apart by the return value.
            default:
                return 0;
        }
    }

    /**
     * Mirrors netControl(int), but runs on the caller's shell. The read branch goes through
     * exec(Shell, String), which tolerates a null or dead shell. The apply branches go through
     * execAsync(Shell, String), which needs a live non-null shell.
     */
    public static int netControl(Shell sh, int mode) {
        switch (mode) {
            case Const.NET_MODE_GET_CURRENT:
                // The active profile is recognised by its tcp_retries2 value
                int cur = 0;
                try {
                    // A null or dead sh makes exec build and close a temporary root shell just for
                    // this read. Any exception again leaves cur at 0.
                    cur = Integer.parseInt(exec(sh, "cat /proc/sys/net/ipv4/tcp_retries2"));
                } catch (Exception ignored) {

                }
                // Same mapping as the one-shot overload: 255, 25 and 9 give MAX_STAB, STAB and
                // PERF, and everything else gives NORM.
                switch (cur) {
                    case 255:
                        return Const.NET_MODE_MAX_STAB;
                    case 25:
                        return Const.NET_MODE_STAB;
                    case 9:
                        return Const.NET_MODE_PERF;
                    default:
                        return Const.NET_MODE_NORM;
                }
            case Const.NET_MODE_PERF:
                // The command string is identical to the PERF case of netControl(int). Keep both
                // copies in sync, including the tcp_retries2 value 9 that the read branch depends
                // on.
                execAsync(sh,
                        "echo 2 >/proc/sys/net/ipv4/tcp_retries1;" +
                                "echo 9 >/proc/sys/net/ipv4/tcp_retries2;" +
                                "echo 5 >/proc/sys/net/ipv4/tcp_syn_retries;" +
                                "echo 3 >/proc/sys/net/ipv4/tcp_orphan_retries;" +
                                "echo 1 >/proc/sys/net/ipv4/tcp_frto;" +
                                "echo 0 >/proc/sys/net/ipv4/tcp_low_latency;" +
                                "echo 36 >/proc/sys/net/ipv4/tcp_fin_timeout;" +
                                "echo bbr >/proc/sys/net/ipv4/tcp_congestion_control ||  echo cubic >/proc/sys/net/ipv4/tcp_congestion_control;" +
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
                                "setprop net.tcp.buffersize.wifi 786432,3145728,6291456,393216,786432,1572864;");
                // submit() only queues the job, so the settings may not be in place yet when this
                // returns.
                return 0;
            // Same NORM writes as the one-shot overload. A change here that is not mirrored there
            // makes the two overloads apply different profiles.
            case Const.NET_MODE_NORM:
                execAsync(sh,
                        "echo 3 >/proc/sys/net/ipv4/tcp_retries1;" +
                                "echo 15 >/proc/sys/net/ipv4/tcp_retries2;" +
                                "echo 5 >/proc/sys/net/ipv4/tcp_syn_retries;" +
                                "echo 4 >/proc/sys/net/ipv4/tcp_orphan_retries;" +
                                "echo 1 >/proc/sys/net/ipv4/tcp_frto;" +
                                "echo 0 >/proc/sys/net/ipv4/tcp_low_latency;" +
                                "echo 60 >/proc/sys/net/ipv4/tcp_fin_timeout;" +
                                "echo cdg >/proc/sys/net/ipv4/tcp_congestion_control ||  echo cubic >/proc/sys/net/ipv4/tcp_congestion_control;" +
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
                                "setprop net.tcp.buffersize.wifi 524288,2097152,4194304,262144,524288,1048576;");
                return 0;
            // Must keep tcp_retries2 at 25 so the read branch keeps recognising this profile.
            case Const.NET_MODE_STAB:
                execAsync(sh,
                        "echo 70 >/proc/sys/net/ipv4/tcp_retries1;" +
                                "echo 25 >/proc/sys/net/ipv4/tcp_retries2;" +
                                "echo 7 >/proc/sys/net/ipv4/tcp_syn_retries;" +
                                "echo 20 >/proc/sys/net/ipv4/tcp_orphan_retries;" +
                                "echo 2 >/proc/sys/net/ipv4/tcp_frto;" +
                                "echo 1 >/proc/sys/net/ipv4/tcp_low_latency;" +
                                "echo 120 >/proc/sys/net/ipv4/tcp_fin_timeout;" +
                                "echo cdg >/proc/sys/net/ipv4/tcp_congestion_control ||  echo cubic >/proc/sys/net/ipv4/tcp_congestion_control;" +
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
                                "setprop net.tcp.buffersize.wifi 393216,1572864,3145728,196608,393216,786432;");
                return 0;
            // Must keep tcp_retries2 at 255 to match the read branch.
            case Const.NET_MODE_MAX_STAB:
                execAsync(sh,
                        "echo 255 >/proc/sys/net/ipv4/tcp_retries1;" +
                                "echo 255 >/proc/sys/net/ipv4/tcp_retries2;" +
                                "echo 20 >/proc/sys/net/ipv4/tcp_syn_retries;" +
                                "echo 60 >/proc/sys/net/ipv4/tcp_orphan_retries;" +
                                "echo 2 >/proc/sys/net/ipv4/tcp_frto;" +
                                "echo 1 >/proc/sys/net/ipv4/tcp_low_latency;" +
                                "echo 300 >/proc/sys/net/ipv4/tcp_fin_timeout;" +
                                "echo vegas >/proc/sys/net/ipv4/tcp_congestion_control ||  echo cubic >/proc/sys/net/ipv4/tcp_congestion_control;" +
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
                                "setprop net.tcp.buffersize.wifi 294912,1179648,2359296,147456,294912,589824;");
                return 0;
            // Unmatched modes leave the shell untouched and return 0.
            default:
                return 0;
        }
    }

    /**
     * Runs ls on /init with its output discarded, then echoes the exit status. The result is false
     * when the reply contains "0": status 0 gives "0", meaning not denied. If the root job prints
     * nothing, for example because no root shell could run, the empty reply gives true.
     */
    public static boolean isRootDenied() {
        return (!exec("ls /init &>/dev/null; echo $?").contains("0"));
    }

    /**
     * Same check run on the caller's shell. A null or dead shell is replaced for this call by a
     * temporary root shell through exec(Shell, String).
     */
    public static boolean isRootDenied(Shell sh) {
        return (!exec(sh, "ls /init &>/dev/null; echo $?").contains("0"));
    }

    /**
     * Shell arithmetic takes the fourth field of the second line of free -m and subtracts
     * min_free_kbytes divided by 1024, since division binds tighter than subtraction. For example,
     * 800 and 8192 give 800 - 8 = 792. Any failure, such as a non-numeric reply, yields 1024.
     */
    private static int checkFreeMemory() {
        try {
            return Integer.parseInt(Objects.requireNonNull(exec("echo $((`free -m | awk '{print $4}' | sed -n 2p` - $((`cat /proc/sys/vm/min_free_kbytes`)) / 1024))")));
        } catch (Exception e) {
            return 1024;
        }
    }

    /**
     * Same computation and 1024 fallback, run through exec(Shell, String).
     */
    private static int checkFreeMemory(Shell sh) {
        try {
            return Integer.parseInt(Objects.requireNonNull(exec(sh, "echo $((`free -m | awk '{print $4}' | sed -n 2p` - $((`cat /proc/sys/vm/min_free_kbytes`)) / 1024))")));
        } catch (Exception e) {
            return 1024;
        }
    }

    /**
     * Parses whatever integer the helper prints for --get-cpu-load. An empty, non-numeric or
     * failing reply returns 50.
     */
    public static int getCpuUsage() {
        try {
            return Integer.parseInt(Objects.requireNonNull(exec("/system/bin/dftd --get-cpu-load")));
        } catch (Exception e) {
            return 50;
        }
    }

    /**
     * Same as getCpuUsage(), but runs on the given shell or a temporary one if it is null or dead.
     */
    public static int getCpuUsage(Shell sh) {
        try {
            return Integer.parseInt(Objects.requireNonNull(exec(sh, "/system/bin/dftd --get-cpu-load")));
        } catch (Exception e) {
            return 50;
        }
    }

    /**
     * Picks one of the three load averages at the start of /proc/loadavg: num 1, 2 or 3 selects
     * the first, second or third field. Any other num is treated as 1.
     */
    public static float getLoadavg(int num) {
        float ret = 0;
        int period = 1;
        if (num < 1 || num > 3) {
            period = 1;
        } else {
            period = num;
        }
        // exec itself is outside the try, so an exception thrown by the job propagates to the
        // caller. Only indexing and parsing failures are caught.
        String[] arr = Objects.requireNonNull(exec("cat /proc/loadavg")).split(" ");
        try {
            // For "0.52 0.61 0.70 1/345 6789" and num 2, period is 2 and index 1 gives 0.61. An
            // empty reply splits into one empty field, so parsing fails and 0 is returned.
            ret = Float.parseFloat(arr[period - 1]);
        } catch (Exception ignored) {

        }
        return ret;
    }

    /**
     * Same field selection as getLoadavg(int), with the file read through exec(Shell, String).
     * Exceptions from that call still propagate.
     */
    public static float getLoadavg(Shell sh, int num) {
        float ret = 0;
        int period = 1;
        if (num < 1 || num > 3) {
            period = 1;
        } else {
            period = num;
        }
        String[] arr = Objects.requireNonNull(exec(sh, "cat /proc/loadavg")).split(" ");
        try {
            ret = Float.parseFloat(arr[period - 1]);
        } catch (Exception ignored) {

        }
        return ret;
    }

    /**
     * policy 0 reads policy0, and any non-zero value, such as 1 or 7, reads policy4. The number is
     * returned as the file holds it, with no unit conversion. A read or parse failure gives 0.
     */
    public static int getCpuFreq(int policy) {
        try {
            return Integer.parseInt(Objects.requireNonNull(exec("cat /sys/devices/system/cpu/cpufreq/policy" + ((policy != 0) ? "4" : "0") + "/scaling_cur_freq")));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same policy0/policy4 choice and 0 fallback, on the supplied shell.
     */
    public static int getCpuFreq(Shell sh, int policy) {
        try {
            return Integer.parseInt(Objects.requireNonNull(exec(sh, "cat /sys/devices/system/cpu/cpufreq/policy" + ((policy != 0) ? "4" : "0") + "/scaling_cur_freq")));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The sensor path comes from the cpu_sensor_path preference.
     */
    public static int getCpuTemp() {
        String sensorPath = pref.getString("cpu_sensor_path", "null");

        // The literal string "null" is the default when the preference is unset, and it
        // short-circuits to 0 without running any command.
        if (sensorPath.equals("null")) {
            return 0;
        }

        try {
            // The path is pasted into the command, and the shell divides the reading by 1000 using
            // integer arithmetic. For example, a file containing 45300 yields 45.
            return Integer.parseInt(Objects.requireNonNull(exec(String.format("val=`cat %s`; echo $((val / 1000))", sensorPath))));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same as getCpuTemp(), but the read runs on the given shell. It still needs pref to be set,
     * or it throws before the try.
     */
    public static int getCpuTemp(Shell sh) {
        String sensorPath = pref.getString("cpu_sensor_path", "null");

        if (sensorPath.equals("null")) {
            return 0;
        }

        try {
            return Integer.parseInt(Objects.requireNonNull(exec(sh, String.format("val=`cat %s`; echo $((val / 1000))", sensorPath))));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Calls the helper at a module path with --get-gpu-load and parses its integer reply, falling
     * back to 50 on any failure.
     */
    public static int getGpuUsage() {
        try {
            return Integer.parseInt(Objects.requireNonNull(exec("/data/adb/modules/dftweaks/system/bin/dftd --get-gpu-load")));
        } catch (Exception e) {
            return 50;
        }
    }

    /**
     * Same helper call through exec(Shell, String), with the same fallback of 50.
     */
    public static int getGpuUsage(Shell sh) {
        try {
            return Integer.parseInt(Objects.requireNonNull(exec(sh, "/data/adb/modules/dftweaks/system/bin/dftd --get-gpu-load")));
        } catch (Exception e) {
            return 50;
        }
    }

    /**
     * The reading is divided by 1000 in Java integer division after parsing. For example, 1234567
     * becomes 1234. A missing file gives an empty reply, the parse fails, and 0 is returned.
     */
    public static int getGpuFreq() {
        try {
            return Integer.parseInt(Objects.requireNonNull(exec("cat /sys/class/kgsl/kgsl-3d0/gpuclk"))) / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same division by 1000 and 0 fallback, run on the supplied shell.
     */
    public static int getGpuFreq(Shell sh) {
        try {
            return Integer.parseInt(Objects.requireNonNull(exec(sh, "cat /sys/class/kgsl/kgsl-3d0/gpuclk"))) / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same flow as getCpuTemp, but keyed on gpu_sensor_path. The "null" sentinel returns 0, and a
     * reading such as 51800 becomes 51.
     */
    public static int getGpuTemp() {
        String sensorPath = pref.getString("gpu_sensor_path", "null");

        if (sensorPath.equals("null")) {
            return 0;
        }

        try {
            return Integer.parseInt(Objects.requireNonNull(exec(String.format("val=`cat %s`; echo $((val / 1000))", sensorPath))));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same as getGpuTemp() on the given shell, including the NullPointerException when pref has
     * not been set.
     */
    public static int getGpuTemp(Shell sh) {
        String sensorPath = pref.getString("gpu_sensor_path", "null");

        if (sensorPath.equals("null")) {
            return 0;
        }

        try {
            return Integer.parseInt(Objects.requireNonNull(exec(sh, String.format("val=`cat %s`; echo $((val / 1000))", sensorPath))));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Parses the helper's --get-disk-load reply and returns 50 when that fails.
     */
    public static int getIoUsage() {
        try {
            return Integer.parseInt(Objects.requireNonNull(exec("/system/bin/dftd --get-disk-load")));
        } catch (Exception e) {
            return 50;
        }
    }

    /**
     * Same disk-load query on the supplied shell, with the same fallback of 50.
     */
    public static int getIoUsage(Shell sh) {
        try {
            return Integer.parseInt(Objects.requireNonNull(exec(sh, "/system/bin/dftd --get-disk-load")));
        } catch (Exception e) {
            return 50;
        }
    }

    /**
     * Despite the method name, this passes --get-free-ram and returns that reply as parsed, or 50
     * on failure.
     */
    public static int getRamUsage() {
        try {
            return Integer.parseInt(Objects.requireNonNull(exec("/system/bin/dftd --get-free-ram")));
        } catch (Exception e) {
            return 50;
        }
    }

    /**
     * Same --get-free-ram query on the given shell, with a fallback of 50.
     */
    public static int getRamUsage(Shell sh) {
        try {
            return Integer.parseInt(Objects.requireNonNull(exec(sh, "/system/bin/dftd --get-free-ram")));
        } catch (Exception e) {
            return 50;
        }
    }

    /**
     * Parses the helper's --get-total-ram reply. On failure it returns 1048576.
     */
    public static int getTotalRam() {
        try {
            return Integer.parseInt(Objects.requireNonNull(exec("/system/bin/dftd --get-total-ram")));
        } catch (Exception e) {
            return 1048576;
        }
    }

    /**
     * On failure this overload returns 1929379, not the 1048576 of getTotalRam(), so the two can
     * disagree when the helper cannot be run.
     */
    public static int getTotalRam(Shell sh) {
        try {
            return Integer.parseInt(Objects.requireNonNull(exec(sh, "/system/bin/dftd --get-total-ram")));
        } catch (Exception e) {
            return 1929379;
        }
    }

    /**
     * Mode selectors for getZRamData. Only ZRAM_MODE_GET_TOTAL is compared against, so any other
     * int, not just 1, requests the used figure.
     */
    public static final int ZRAM_MODE_GET_TOTAL = 0;
    public static final int ZRAM_MODE_GET_USED = 1;

    /**
     * Chooses the helper flag by mode, either the total or the used zram figure. Both branches
     * share one catch, so either failure returns 1447034.
     */
    public static int getZRamData(int mode) {
        try {
            if (mode == ZRAM_MODE_GET_TOTAL) {
                return Integer.parseInt(Objects.requireNonNull(exec("/system/bin/dftd --get-total-zram")));
            } else {
                return Integer.parseInt(Objects.requireNonNull(exec("/system/bin/dftd --get-used-zram")));
            }
        } catch (Exception e) {
            return 1447034;
        }
    }

    /**
     * Same mode split and 1447034 fallback, run through exec(Shell, String).
     */
    public static int getZRamData(Shell sh, int mode) {
        try {
            if (mode == ZRAM_MODE_GET_TOTAL) {
                return Integer.parseInt(Objects.requireNonNull(exec(sh,"/system/bin/dftd --get-total-zram")));
            } else {
                return Integer.parseInt(Objects.requireNonNull(exec(sh,"/system/bin/dftd --get-used-zram")));
            }
        } catch (Exception e) {
            return 1447034;
        }
    }

    public static int getCoresOnline() {
        // The glob expands to each existing online file among cpu0 to cpu7, and cat prints their
        // contents one per line. Removing the newlines leaves a digit string such as "1101".
        String coreMap = Objects.requireNonNull(exec("cat /sys/devices/system/cpu/cpu[0-7]/online")).replaceAll("\n", "");
        int n = 0;
        // "|" as a regex matches the empty string, so this splits into single characters
        String ss[] = coreMap.split("|");
        // Counts the "1" characters. "1101" gives 3. Cores without an online file add nothing, and
        // an empty reply gives 0. There is no try block, so exceptions from exec reach the caller.
        for (String s : ss) {
            if (s.equals("1")) {
                ++n;
            }
        }
        return n;
    }

    public static int getCoresOnline(Shell sh) {
        // Same counting as getCoresOnline(), with the cat run through exec(Shell, String) on the
        // caller's shell or a temporary one.
        String coreMap = Objects.requireNonNull(exec(sh, "cat /sys/devices/system/cpu/cpu[0-7]/online")).replaceAll("\n", "");
        int n = 0;
        // "|" as a regex matches the empty string, so this splits into single characters
        String ss[] = coreMap.split("|");
        for (String s : ss) {
            if (s.equals("1")) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Closes whatever shell Shell.getShell() returns. An IOException is printed and swallowed, so
     * the caller cannot see it.
     */
    public static void closeShell() {
        try {
            Shell.getShell().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * exec(Shell, String) uses this to dispose of the shells it creates. A null shell throws
     * NullPointerException, while an IOException is only printed.
     */
    public static void closeShell(Shell shell) {
        try {
            shell.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
