/*
 * Static helpers shared across the app: file reading and writing, version parsing, toasts, the
 * keyboard and app launching, plus work that passes shell command text to SU.exec with App.Sh0.
 * Several helpers start a maximum-priority worker thread and return at once. Two of them,
 * checkUpdateFiles and updateTweaks, post back through a Handler created on the caller's thread,
 * so they need a thread with a Looper. checkUpdateFiles compares a zip's version with
 * getTweaksVer, while updateTweaks and installTweaksPackage run the same install script on a given
 * path.
 */
package com.oblalix.dft.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import io.github.g00fy2.versioncompare.Version;
import com.oblalix.dft.App;
import com.oblalix.dft.R;
import com.oblalix.dft.fragments.StatusFragment;
import com.oblalix.dft.services.DebloatService;
import com.oblalix.dft.services.UpdaterService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Utils {
    private static int dstuneSupported = -1;

    /**
     * Read and return file contents
     *
     * @param file String path to file
     * @return String file contents
     */
    public static String readFile(String file) {
        // Starts empty, so an empty file yields an empty string; after an IOException the value
        // "-1" is returned instead, and callers must tell it apart from real content.
        String data = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {

            String mLine;
            while ((mLine = reader.readLine()) != null) {
                //process line
                data = data.concat(mLine + "\n");
            }
            // Trimming removes the last added "\n" and any whitespace around the whole content,
            // e.g. "  42\n" reads as "42".
            data = data.trim();
        } catch (IOException ex) {
            ex.printStackTrace();
            data = "-1";
        }
        return data;
    }

    /**
     * Overwrites the file, because FileWriter without append truncates it, with data repeated
     * noOfLines times, each copy followed by the platform line separator; e.g. data "1" with
     * noOfLines 3 gives three lines of "1", and noOfLines 0 or less leaves the file empty.
     */
    public static void writeFile(String path, String data, int noOfLines) {
        File fileName = new File(path);
        int lineSkipCount = 1;
        String line;
        line = data + System.getProperty("line.separator");
        try (FileWriter fstream = new FileWriter(fileName);
             BufferedWriter fbw = new BufferedWriter(fstream)) {
            while (lineSkipCount <= noOfLines) {
                fbw.write(line);
                lineSkipCount += 1;
            }
        } catch (IOException e) {
        }
    }

    public static String getTweaksVer() {
        String ver = SU.exec(App.Sh0, "cat /data/adb/modules/dftweaks/module.prop");
        // Text shorter than 3 characters is treated as no installed module.
        if (ver.length() < 3) return "None";
        try {
            // Takes the third line and the part after its first "=", e.g. "version=v1.4" gives
            // "v1.4"; a text with no third line, or a third line without "=", throws and falls
            // back to "None".
            ver = ver.split("\n")[2].split("=")[1];
        } catch (Exception e) {
            ver = "None";
        }
        return ver;
    }

    public static String verGetBuild(String ver) {
        //make an array of pieces of the version number by dividing on "." sign
        String[] separated = ver.split("\\.");
        //get builds stage
        int verLength = separated.length;
        if (verLength == 1 || verLength == 2 || verLength == 3) {
            return "Stable";
        } else {
            if (verLength == 4) {
                return "Nightly";
            } else {
                return "Beta";
            }
        }
    }

    /**
     * Convert dp units to px units for view size.
     *
     * @param context Current context
     * @param dp      Int to convert
     * @return Converted int
     */
    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // Scales by the screen density and rounds to the nearest pixel, e.g. 10 dp at density 2.75
        // is 27.5, which becomes 28.
        return Math.round(dp * r.getDisplayMetrics().density);
    }

    /**
     * All four showToast overloads drop any exception from creating or showing the toast, such as
     * a call from a thread with no Looper, so a toast can fail silently; the int forms take a
     * string resource id, and len is a Toast duration.
     */
    public static void showToast(String text, Context context) {
        try {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    public static void showToast(String text, int len, Context context) {
        try {
            Toast.makeText(context, text, len).show();
        } catch (Exception ignored) {
        }
    }

    public static void showToast(int text, Context context) {
        try {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    public static void showToast(int text, int len, Context context) {
        try {
            Toast.makeText(context, text, len).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Hide keyboard at back from edit fields.
     *
     * @param activity Current Activity
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.app.Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * An interrupt ends the wait early and is swallowed rather than rethrown, so callers cannot
     * tell a full sleep from a cut-short one.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ignored) {
        }
    }

    /**
     * Check if application is installed and can be run.
     *
     * @param context     Current Context
     * @param packageName App's package for search
     * @return true (if application is installed and not disabled) or false (if application is not installed or disabled)
     */
    public static boolean isPackageLaunchable(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            // A null launch intent means the package has no launcher entry, which covers both a
            // missing package and one without a launchable activity.
            return intent != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Open application on phone.
     *
     * @param context     Current Context
     * @param packageName App's package
     * @return true (application opened) or false (application not opened)
     */
    public static boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        Intent intent;
        try {
            intent = manager.getLaunchIntentForPackage(packageName);
        } catch (Exception e) {
            return false;
        }
        if (intent == null) {
            return false; //app not found or disabled
        }
        // Lookup and start are guarded separately, so a failure to start the found activity also
        // returns false.
        try {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(intent);
        } catch (Exception e) {
            return false; //Unable to open app. App is not installed.
        }
        return true;
    }

    /**
     * Open application on phone.
     *
     * @param manager     Current Context's PackageManager
     * @param context     Current Context
     * @param packageName App's package
     * @return true (application opened) or false (application not opened)
     */
    public static boolean openApp(android.content.pm.PackageManager manager, Context context, String packageName) {
        // Works like the Context-only overload but reuses a PackageManager from the caller, with a
        // single try around both lookup and start.
        Intent intent;
        try {
            intent = manager.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return false; //app not found
            }
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(intent);
        } catch (Exception e) {
            return false; //Unable to open app. App is not installed.
        }
        return true;
    }

    public static void checkBackupBloatwareList(PreferenceManager pref) {
        Thread t = new Thread(() -> {
            // The default is the full StatusFragment list joined with commas, so when nothing is
            // saved the counts match and no backup is written.
            String[] curList = pref.getString("bloatware_list", String.join(",", StatusFragment.bloatwareList)).split(",");
            // Only the entry count is compared, so a customised list with as many entries as the
            // default is not backed up; the list is single-quoted so that commas and spaces reach
            // echo as one argument.
            if (curList.length != StatusFragment.bloatwareList.length)
                SU.exec(App.Sh0, String.format("echo %s >/sdcard/.dft_app_custom_bloatware_list_backup", shellQuote(String.join(",", curList))));
        });
        // The work runs on its own thread, and the method returns before the backup is written.
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    public static void checkRestoreBloatwareList(PreferenceManager pref) {
        Thread t = new Thread(() -> {
            String def = pref.getString("bloatware_list", String.join(",", StatusFragment.bloatwareList));
            // Trimmed so that trailing newlines do not count toward the length tests below.
            String ext = SU.exec(App.Sh0, "cat /sdcard/.dft_app_custom_bloatware_list_backup").trim();
            // Any text shorter than 64 characters, empty text included, leaves the preferences
            // untouched.
            if (ext.length() < 64) return;
            // Lists are judged different by string length only, so a backup of the same length as
            // the saved list is not restored.
            if (ext.length() != def.length()) pref.saveString("bloatware_list", ext);
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Check if Wi-Fi or mobile data available.
     *
     * @param context Current Context
     * @return true (Wi-Fi or mobile data available) or false (No Wi-Fi or mobile data available)
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both give false; only an active
        // network that is connected gives true.
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void checkUpdateFiles(Context ctxt) {
        // The no-argument Handler binds to the calling thread's Looper, so this method must run on
        // a thread that has one, and the service start then runs there rather than on the worker.
        Handler updateHndl = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                msg.getData();
                Intent fileSearchIntent = new Intent(ctxt, UpdaterService.class);
                fileSearchIntent.putExtra("op", "file_search_update");
                ctxt.startForegroundService(fileSearchIntent);
            }
        };
        Thread t = new Thread(() -> {
            //Finding DfT packages in the download directory and comparing the first one with the installed version
            Message msg = updateHndl.obtainMessage();
            Bundle b = new Bundle();

            // ls -t lists the newest modification time first, so the first line below is the most
            // recently changed zip.
            String list = SU.exec(App.Sh0, String.format("ls -t %s/DfT-v*.zip", Const.INSTALL_DL_DIR));
            // Fewer than 10 characters is taken as no matching file, and the worker ends without
            // sending a message.
            if (list.length() < 10) return; //no files found

            Log.d("DfT debug", "checkUpdateFiles: list: " + list);
            String choiceFile = list.split("\n")[0];
            Log.d("DfT debug", "checkUpdateFiles: choiceFile: " + choiceFile);
            // The version is the text between "DfT-v" and the next "-", e.g.
            // ".../DfT-v2.5.1-release.zip" gives "2.5.1".
            String choiceVer = choiceFile.split("DfT-v")[1].split("-")[0];
            // The installed version loses its "v" prefix so both sides compare as plain version
            // numbers, e.g. "v2.4" becomes "2.4".
            String curVer = getTweaksVer().replace("v", "");

            // Only a strictly higher zip version sends the message; an equal or older one leaves
            // the service unstarted.
            if (new Version(choiceVer).isHigherThan(curVer)) {
                b.putString("ver", choiceVer);
                b.putString("file", choiceFile);
                msg.setData(b);
                updateHndl.sendMessage(msg);
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    public static void updateTweaks(Context ctxt, String path) {
        // Bound to the caller's Looper so that the toast with the install output is shown on that
        // thread, not on the worker.
        Handler updateHndl = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                showToast((String) msg.obj, ctxt);
            }
        };
        Thread t = new Thread(() -> {
            // If update.sh exists under dft_ota_api, it is run with the path; otherwise a small
            // script is written to /data/dft_install.sh that sets ZIPFILE from its first argument,
            // sources Magisk's util_functions.sh and calls install_module. After the if, $s1 is
            // run with the path and then deleted. The heredoc delimiter is unquoted, so the outer
            // shell expands its body, and the escaped \$1 keeps $1 literal inside the written
            // script.
            String out = SU.exec(App.Sh0, String.format(
                    "s0=/system/etc/dft_ota_api/update.sh; s1=/data/dft_install.sh;" +

                            "if [ -f $s0 ]; then sh $s0 %s; " +
                            "else cat >$s1 << EOF\n" +
                            "#!/system/bin/sh\n\n" +
                            "ZIPFILE=\\$1\n\n" +
                            ". /data/adb/magisk/util_functions.sh\n\n" +
                            "install_module\n" +
                            "exit 0\n" +
                            "EOF\n" +
                            "fi;sh $s1 %s;rm -f $s1",
                    shellQuote(path), shellQuote(path)));
            // The returned text becomes the message object, which the handler shows as a toast.
            updateHndl.obtainMessage(0, out).sendToTarget();
            // Pauses 1300 ms after posting the toast and before the reboot decision.
            sleep(1300);

            // Output containing "success" leads to a sync and reboot command; any other output is
            // only logged together with the path.
            if (out.contains("success"))
                SU.exec(App.Sh0, "sync; sleep 0.1; sync; reboot");
            else
                Log.d("DfT debug", "updateTweaks: " + out + ";\n" + path);
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Runs the same install script as updateTweaks but on the calling thread and returns the text,
     * with no toast or reboot, so the caller decides what follows.
     */
    public static String installTweaksPackage(String path) {
        String out = SU.exec(App.Sh0, String.format(
                "s0=/system/etc/dft_ota_api/update.sh; s1=/data/dft_install.sh;" +

                        "if [ -f $s0 ]; then sh $s0 %s; " +
                        "else cat >$s1 << EOF\n" +
                        "#!/system/bin/sh\n\n" +
                        "ZIPFILE=\\$1\n\n" +
                        ". /data/adb/magisk/util_functions.sh\n\n" +
                        "install_module\n" +
                        "exit 0\n" +
                        "EOF\n" +
                        "fi;sh $s1 %s;rm -f $s1",
                shellQuote(path), shellQuote(path)));

        return out;
    }

    //Wrap a value in single quotes so the shell treats it as one literal argument
    private static String shellQuote(String value) {
        // Each embedded quote becomes '\'' (close the quote, add an escaped quote, reopen), e.g.
        // it's becomes 'it'\''s'; a null value becomes 'null' through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    public static void initSensors(PreferenceManager pref) {
        Thread t = new Thread(() -> {
            // Echoes the first thermal zone whose type contains cpu0 or cpu-1-0 and stops there,
            // so only one path is kept.
            String sens1 = SU.exec(App.Sh0, "for z in /sys/class/thermal/thermal_zone*; do name=`cat $z/type`; case $name in *cpu0*|*cpu-1-0*)echo $z; break;; esac; done");
            // Output with no "/" means no zone matched, and this is stored as the string "null"
            // rather than left as a missing key.
            if (!sens1.contains("/")) {
                pref.saveString("cpu_sensor_path", "null");
            } else {
                pref.saveString("cpu_sensor_path", sens1 + "/temp");
            }
            // Same search for the GPU; the *gpu* pattern already covers *gpu0*, so any zone type
            // containing gpu matches.
            String sens2 = SU.exec(App.Sh0, "for z in /sys/class/thermal/thermal_zone*; do name=`cat $z/type`; case $name in *gpu0*|*gpu*)echo $z; break;; esac; done");
            pref.saveString("gpu_sensor_path", sens2 + "/temp");
            if (!sens2.contains("/")) {
                pref.saveString("gpu_sensor_path", "null");
            } else {
                pref.saveString("gpu_sensor_path", sens2 + "/temp");
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    public static void firstLaunchDialogs(PreferenceManager pref, Context ctxt) {
        Resources res = ctxt.getResources();
        //Don't confirm debloat operations?
        if (!pref.getBool("debloat_do_not_confirm_asked_on_first_launch", false)) {
            Dialog askDebloatNoConfirmDialog = new Dialog(ctxt);
            askDebloatNoConfirmDialog.createSimpleDialog(res.getDrawable(R.drawable.unknown), res.getString(R.string.dialog_startup_auto_debloat_title), res.getString(R.string.dialog_startup_auto_debloat), res.getString(R.string.dialog_confirm), v -> {
                // Confirming stores the no-confirm setting and starts DebloatService in the
                // foreground with op debloat_check.
                pref.saveBoolean("debloat_do_not_confirm", true);
                Intent debloatIntent = new Intent(ctxt, DebloatService.class);
                debloatIntent.putExtra("op", "debloat_check");
                ctxt.startForegroundService(debloatIntent);

                askDebloatNoConfirmDialog.close();
            }, res.getString(R.string.dialog_cancel), v -> {
                showToast(res.getString(R.string.dialog_cancelled_toast), ctxt);
                askDebloatNoConfirmDialog.close();
            });
            // showWithBackground keeps the window's default background, unlike show.
            askDebloatNoConfirmDialog.showWithBackground();
            pref.saveBoolean("debloat_do_not_confirm_asked_on_first_launch", true);
        }
    }

    public static boolean downloadFile(Context ctxt, String url, String path) {
        // The notification title is the last URL segment with its first letter upper-cased, e.g.
        // update.zip becomes Update.zip; a URL ending in "/" leaves an empty segment, and
        // substring(0, 1) then throws outside the try.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        fileName = fileName.substring(0, 1).toUpperCase() + fileName.substring(1);
        // Metered, roaming and uncharged downloads are all allowed, and the file is written
        // straight to the given path.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url)).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE).setDestinationUri(Uri.fromFile(new File(path))).
                setTitle(fileName).
                setDescription("Downloading").
                setRequiresCharging(false).
                setAllowedOverMetered(true).
                setAllowedOverRoaming(true);
        try {
            DownloadManager downloadManager = (DownloadManager) ctxt.getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadID = downloadManager.enqueue(request);
            boolean finishDownload = false;
            boolean res = true;
            // Polls the download's status in a loop, blocking the caller until the status is
            // FAILED (result false) or SUCCESSFUL (result true); paused, pending and running
            // states keep it looping.
            while (!finishDownload) {
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadID));
                if (cursor.moveToFirst()) {
                    switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                        case DownloadManager.STATUS_FAILED: {
                            Log.d("DfT debug", "downloadFile: fail!");
                            finishDownload = true;
                            res = false;
                            break;
                        }
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_RUNNING: {
                            break;
                        }
                        case DownloadManager.STATUS_SUCCESSFUL: {
                            Log.d("DfT debug", "downloadFile: success!");
                            finishDownload = true;
                            break;
                        }
                    }
                }
                // Each query opens a new cursor, so it is closed on every pass.
                cursor.close();
            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hands SU.execAsync a tar command that archives Const.PATH_PARAMS into
     * Const.PATH_PARAMS_SAVEFILE.
     */
    public static void saveBootParamsToRestore() {
        //Archive old default system params
        SU.execAsync(App.Sh0, String.format("tar cf %s %s", Const.PATH_PARAMS_SAVEFILE, Const.PATH_PARAMS));
    }
}
