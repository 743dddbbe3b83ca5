/*
 * Shows a small panel floating over other apps with the load average, CPU usage, the frequencies
 * of cores 0 and 4, the CPU temperature and the two busiest processes from top, all read through a
 * root shell. onCreate builds the panel at full or minimized size and adds it to the window
 * manager. onStartCommand makes the service foreground, applies colours from the intent and starts
 * a polling thread that passes readings through a Handler to the main thread, which writes them
 * into the text views. The volatile active flag ends the polling loop and minimized pauses it. A
 * single tap opens StartActivity, a double tap toggles the size by rebuilding through onCreate,
 * and dragging the panel low on screen turns it off.
 */
package com.oblalix.dft.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.oblalix.dft.R;
import com.oblalix.dft.activities.StartActivity;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.Utils;
import com.topjohnwu.superuser.Shell;

import java.util.Arrays;
import java.util.Objects;

/**
 * A started, foreground service that is also the panel's own click and touch listener, so tap
 * counting, dragging and the polling thread all share the fields below.
 */
public class CpuStatsService extends Service implements View.OnClickListener, View.OnTouchListener {

    PreferenceManager pref;
    WindowManager wm;
    LinearLayout overlayView;
    Context ctxt;
    Shell sh;
    int accentColor, accentDarkColor, bgColor;
    TextView tvText, tvTemp, tvLoadavg, tvLoad, tvLFreq, tvBFreq, tvHungTask1, tvHungTask2;
    Handler hndl;
    /**
     * Read by the polling thread on every pass; cleared by onDestroy and by dropping the panel
     * low, which lets the loop end and the thread exit.
     */
    volatile boolean active = true;
    long startTime = 0;
    /**
     * Set by a drag so that the following ACTION_UP is consumed and the drag is not also taken as
     * a click.
     */
    boolean moving;
    /**
     * Screen size is sampled on each ACTION_DOWN. touches counts taps for double-tap detection,
     * and -1 marks that the last batch of taps has been handled.
     */
    int screenWidth, screenHeight, touches = 0;
    /**
     * Refreshed on each move before the panel is repositioned, so on release it holds the position
     * from before the last move.
     */
    int[] overlayViewLocation = new int[2];
    /**
     * Chooses which panel onCreate builds and whether the polling loop reads anything.
     */
    boolean minimized = false;

    @Override
    public void onCreate(){
        super.onCreate();
        ctxt = getApplicationContext();
        pref = PreferenceManager.getInstance(ctxt);
        // The temperature readers need SU's preferences; at boot no screen has set them yet.
        new SU(pref);
        wm = (WindowManager)getSystemService(WINDOW_SERVICE);

        // Created on the main thread, so anything posted to it runs there.
        hndl = new Handler();

        // The root shell is opened off the main thread, so sh stays unset until that call returns;
        // the polling thread started in onStartCommand reads sh. A rebuild keeps the open shell.
        Thread th = new Thread(() -> sh = Shell.newInstance("su"));
        if (sh == null) th.start();

        overlayView = new LinearLayout(ctxt);
        overlayView.setOnTouchListener(CpuStatsService.this);
        overlayView.setOrientation(LinearLayout.VERTICAL);

        // An overlay window: NOT_TOUCH_MODAL lets touches outside the panel reach the windows
        // beneath, and NOT_FOCUSABLE keeps key input away from it.
        WindowManager.LayoutParams lps = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With END gravity, lps.x counts from the right edge of the screen, which is why onTouch
        // subtracts from screenWidth.
        lps.gravity = Gravity.TOP | Gravity.END;
        lps.x = 0;
        lps.y = 0;
        // The full and minimized sizes are fixed pixel values, not scaled by screen density.
        if(!minimized) {
            lps.width = 490;
            lps.height = 185;
        }else{
            lps.width = 64;
            lps.height = 64;
        }

        overlayView.setOnClickListener(CpuStatsService.this);

        // The minimized panel is an empty square that shows only its background, so none of the
        // text views are built or added to it.
        if(!minimized) {
            /* ============ Title (static) ============ */
            tvText = new TextView(ctxt);
            tvText.setText(ctxt.getResources().getString(R.string.cpu_info_overlay_title));
            tvText.setTypeface(getResources().getFont(R.font.yandex_sans_text_bold));
            tvText.setTextSize(17);
            tvText.setGravity(Gravity.CENTER);
            overlayView.addView(tvText);
            /* ============ End title block ============ */

            LinearLayout llSub = new LinearLayout(ctxt);
            llSub.setOrientation(LinearLayout.HORIZONTAL);
            llSub.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llParams.setMargins(24, 12, 24, 8);
            llSub.setLayoutParams(llParams);

            tvLoadavg = new TextView(ctxt);
            tvLoadavg.setText("x.yz:");
            tvLoadavg.setTextSize(15);
            tvLoadavg.setTypeface(getResources().getFont(R.font.yandex_sans_text_bold));
            tvLoadavg.setGravity(Gravity.CENTER);
            llSub.addView(tvLoadavg);

            tvLoad = new TextView(ctxt);
            tvLoad.setText("...");
            tvLoad.setTextSize(16);
            tvLoad.setTypeface(getResources().getFont(R.font.yandex_sans_text_bold));
            tvLoad.setGravity(Gravity.CENTER);
            llSub.addView(tvLoad);

            tvLFreq = new TextView(ctxt);
            tvLFreq.setText("");
            tvLFreq.setTextSize(14);
            tvLFreq.setTypeface(getResources().getFont(R.font.yandex_sans_text_medium));
            tvLFreq.setGravity(Gravity.CENTER);
            llSub.addView(tvLFreq);

            tvBFreq = new TextView(ctxt);
            tvBFreq.setText("");
            tvBFreq.setTextSize(16);
            tvBFreq.setTypeface(getResources().getFont(R.font.yandex_sans_text_bold));
            tvBFreq.setGravity(Gravity.CENTER);
            llSub.addView(tvBFreq);

            tvTemp = new TextView(ctxt);
            tvTemp.setText("");
            tvTemp.setTextSize(14);
            tvTemp.setTypeface(getResources().getFont(R.font.yandex_sans_text_italic));
            tvTemp.setGravity(Gravity.CENTER);
            llSub.addView(tvTemp);

            overlayView.addView(llSub);

            /* ============ Top tasks block ============ */
            tvHungTask1 = new TextView(ctxt);
            tvHungTask1.setText("..");
            tvHungTask1.setTextSize(14);
            tvHungTask1.setTypeface(getResources().getFont(R.font.yandex_sans_text_bold));
            tvHungTask1.setGravity(Gravity.CENTER);
            overlayView.addView(tvHungTask1);

            tvHungTask2 = new TextView(ctxt);
            tvHungTask2.setText("");
            tvHungTask2.setTextSize(12);
            tvHungTask2.setTypeface(getResources().getFont(R.font.yandex_sans_text_medium));
            tvHungTask2.setGravity(Gravity.CENTER);
            overlayView.addView(tvHungTask2);
        }

        // Colours come from onStartCommand; a rebuild at the other size takes them again.
        overlayView.setBackgroundColor(Color.argb(192, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor)));
        if (!minimized) {
            // All text views except tvHungTask2 take the accent colour; the second task line takes
            // the darker accent.
            for (TextView tv : new TextView[]{tvText, tvLoad, tvLFreq, tvBFreq, tvTemp, tvHungTask1}) tv.setTextColor(accentColor);
            tvHungTask2.setTextColor(accentDarkColor);
        }

        // If the window manager refuses the panel, overlayView is set to null and the service asks
        // to stop; onStartCommand checks that null.
        try {
            wm.addView(overlayView, lps);
            active = true;
        } catch (Exception ex) {
            Log.w("cpu_info_service: onCreate()", "Error starting service... " + ex.getLocalizedMessage());
            overlayView = null;
            stopSelf();
            active = true;
        }
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {

        Intent notificationIntent = new Intent(this, StartActivity.class);
        // Tapping the notification opens StartActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, "Service")
                .setContentTitle(ctxt.getResources().getString(R.string.cpu_info_overlay_notif_title))
                .setContentText(ctxt.getResources().getString(R.string.cpu_info_overlay_notif_desc))
                .setSmallIcon(R.drawable.vector_dfp_icon)
                .setContentIntent(pendingIntent)
                .build();

        // The service must go foreground before the overlay check below, even when it then returns
        // at once.
        startForeground(1, notification);
        // No panel could be added in onCreate, which has already asked to stop.
        if (overlayView == null) return START_NOT_STICKY;

        startTime = System.currentTimeMillis();

        // Views may only change on the main thread, so the polling thread sends its readings here
        // as a Bundle. While minimized these text views are not on screen and the message is
        // ignored.
        Handler overlayHndl = new Handler(){
            @Override
            public void handleMessage(Message m){
                super.handleMessage(m);
                if(!minimized) {
                    Bundle b = m.getData();
                    float la = b.getFloat("loadavg");
                    int tempCpu = b.getInt("temp"), cpuFreq0 = b.getInt("f0"), cpuFreq4 = b.getInt("f4"), cpuLoad = b.getInt("load");
                    tvLoadavg.setText(String.format("%.2f:", la));
                    tvLoad.setText(cpuLoad + "%, ");
                    tvLFreq.setText(cpuFreq0 + "M:");
                    tvBFreq.setText(cpuFreq4 + "M ");
                    tvTemp.setText(String.format("(%d°C)", tempCpu));
                    tvHungTask1.setText(b.getString("task1"));
                    tvHungTask2.setText(b.getString("task2"));
                    /* ============ Setting font color ============ */
                    tvLoadavg.setTextColor(la < 3 ? Color.LTGRAY : la < 4 ? Color.GREEN : la < 8 ? accentColor : la < 12 ? Color.YELLOW : Color.RED);
                    // When core 4 runs at or above core 0, each label's weight follows its own
                    // frequency threshold; otherwise core 0 is shown bold and core 4 light.
                    if (cpuFreq4 >= cpuFreq0) {
                        /* ============ Setting font boldness style ============ */
                        tvLFreq.setTypeface(getResources().getFont(cpuFreq0 <= 1036 ? R.font.yandex_sans_text_light : R.font.yandex_sans_text_medium));
                        tvBFreq.setTypeface(getResources().getFont(cpuFreq4 < 1555 ? R.font.yandex_sans_text_medium : R.font.yandex_sans_text_bold));
                    } else {
                        tvLFreq.setTypeface(getResources().getFont(R.font.yandex_sans_text_bold));
                        tvBFreq.setTypeface(getResources().getFont(R.font.yandex_sans_text_light));
                    }
                    // Temperature weight bands: up to 38 thin, up to 41 light, up to 46 medium,
                    // above that bold; for example 40 shows light and 47 shows bold.
                    tvTemp.setTypeface(getResources().getFont(tempCpu <= 38 ? R.font.yandex_sans_text_thin : tempCpu <= 41 ? R.font.yandex_sans_text_light : tempCpu <= 46 ? R.font.yandex_sans_text_medium : R.font.yandex_sans_text_bold));
                }
            }
        };

        // Colours missing from the intent default to 0, as on a restart by the system, which
        // gives no intent.
        if (i == null) i = new Intent();
        bgColor = i.getIntExtra("bg_color", 0);
        accentColor = i.getIntExtra("acc_color", 0);
        accentDarkColor = i.getIntExtra("acc_dk_color", 0);
        overlayView.setBackgroundColor(Color.argb(192, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor)));
        tvText.setTextColor(accentColor);
        tvLoad.setTextColor(accentColor);
        tvLFreq.setTextColor(accentColor);
        tvBFreq.setTextColor(accentColor);
        tvTemp.setTextColor(accentColor);
        tvHungTask1.setTextColor(accentColor);
        tvHungTask2.setTextColor(accentDarkColor);

        // Reads with the root shell opened in onCreate, once to fill the first state and then in a
        // loop until active is cleared.
        Thread thread = new Thread(() -> {
            float loadavg;
            int tempCpu, cpuFreq0, cpuFreq4, cpuLoad, counter = 0;
            String tasks[] = {"", ""}, values[] = {"", ""};
            /* ============ First state fill ============ */
            loadavg = SU.getLoadavg(1);
            cpuLoad = SU.getCpuUsage(sh);
            cpuFreq0 = SU.getCpuFreq(sh, 0) / 1000;
            tempCpu = SU.getCpuTemp(sh);
            String values_string = SU.exec(sh, "top -bn1 -o CMDLINE,%CPU | head -n 20 | tail -n 15");
            // A null result throws here, which ends the polling thread.
            values_string = Objects.requireNonNull(values_string);
            String[] values_strings = values_string.split("\n");
            // Keeps the first two usable lines; lines from the probe pipeline itself are skipped
            // so it does not list itself, and this first pass also skips lines containing /vendor.
            for (String line : values_strings) {
                /* Excluding exceptions */
                if(line.contains("top -bn")) continue;
                if(line.contains("head -n")) continue;
                if(line.contains("tail -n")) continue;
                if(line.contains("/vendor")) continue;

                // Splits on runs of spaces, takes the last token as %CPU and joins the rest back
                // together as the command line. For example "  /system/bin/foo -x 3.5" splits into
                // "", "/system/bin/foo", "-x" and "3.5", giving value 3.5 and task
                // "/system/bin/foo -x" after trim.
                String[] partsInLine = line.split(" +");
                if (partsInLine.length > 2) {
                    values[counter] = partsInLine[partsInLine.length - 1];
                    String[] tempArr = Arrays.copyOf(partsInLine, partsInLine.length - 1);
                    tasks[counter] = String.join(" ", tempArr).trim();
                } else {
                    // Two tokens are a name and a value; a single token is a name whose value is
                    // set to "0".
                    if (partsInLine.length == 2) {
                        tasks[counter] = partsInLine[0];
                        values[counter] = partsInLine[1];
                    } else {
                        tasks[counter] = partsInLine[0];
                        values[counter] = "0";
                    }
                }
                // Stops after the second kept line; if fewer lines qualify, the unfilled slot
                // stays empty and is shown as " = %".
                if (++counter > 1) break;
            }
            // A name longer than 18 characters is cut to its first 17, so a 25-character name
            // shows 17 and an 18-character name is kept whole.
            if(tasks[0].length() > 18) tasks[0] = tasks[0].substring(0, 17);
            tasks[0] += " = " + values[0] + "%";
            if(tasks[1].length() > 18) tasks[1] = tasks[1].substring(0, 17);
            tasks[1] += " = " + values[1] + "%";
            /* ============ End first state fill ============ */

            for(int k = 0;active;) {
                // While minimized the loop neither reads nor posts, and k does not advance; it
                // only checks active every 1500 ms.
                if(!minimized) {
                    cpuFreq4 = SU.getCpuFreq(sh, 4) / 1000;
                    if(k%2==0){
                        cpuFreq0 = SU.getCpuFreq(sh, 0) / 1000;
                        tempCpu = SU.getCpuTemp(sh);
                    }
                    if(k%3==0) {
                        cpuLoad = SU.getCpuUsage(sh);
                    }
                    if(k%3==0) {
                        values_string = SU.exec(sh, "top -bn1 -o CMDLINE,%CPU | head -n 30 | tail -n 25");
                        values_string = Objects.requireNonNull(values_string);
                        values_strings = values_string.split("\n");
                        // Fresh arrays ensure a line that is missing from this probe does not keep
                        // the previous probe's entry.
                        counter = 0;
                        tasks = new String[]{"", ""};
                        values = new String[]{"", ""};
                        for (String line : values_strings) {
                            /* Excluding exceptions */
                            if (line.contains("top -bn")) continue;
                            if (line.contains("head -n")) continue;
                            if (line.contains("tail -n")) continue;

                            String[] partsInLine = line.split(" +");
                            if (partsInLine.length > 2) {
                                values[counter] = partsInLine[partsInLine.length - 1];
                                String[] tempArr = Arrays.copyOf(partsInLine, partsInLine.length - 1);
                                tasks[counter] = String.join(" ", tempArr).trim();
                            } else {
                                if (partsInLine.length == 2) {
                                    tasks[counter] = partsInLine[0];
                                    values[counter] = partsInLine[1];
                                } else {
                                    tasks[counter] = partsInLine[0];
                                    values[counter] = "0";
                                }
                            }
                            if (++counter > 1) break;
                        }
                        if (tasks[0].length() > 18) tasks[0] = tasks[0].substring(0, 17);
                        tasks[0] += " = " + values[0] + "%";
                        if (tasks[1].length() > 18) tasks[1] = tasks[1].substring(0, 17);
                        tasks[1] += " = " + values[1] + "%";
                    }
                    if(k%6==0) {
                        loadavg = SU.getLoadavg(sh, 1);
                    }
                    // Values not refreshed on this tick are sent again from the last read.
                    Message msg =  overlayHndl.obtainMessage();
                    Bundle b = new Bundle();
                    b.putFloat("loadavg", loadavg);
                    b.putInt("load", cpuLoad);
                    b.putInt("f0", cpuFreq0);
                    b.putInt("f4", cpuFreq4);
                    b.putInt("temp", tempCpu);
                    b.putString("task1", tasks[0]);
                    b.putString("task2", tasks[1]);
                    msg.setData(b);
                    overlayHndl.sendMessage(msg);
                    k++;
                    Utils.sleep(250);
                }else{
                    Utils.sleep(1500);
                }
            }
            // Once active is cleared the thread asks the service to stop; when onDestroy cleared
            // it, the service is already stopping.
            stopSelf();
        });
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();

        // Service's default return is START_STICKY on current API levels, so the system may
        // restart the service with a null intent, which is handled above.
        return super.onStartCommand(i, Service.START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        Log.d("service", "destroyed");
        // The polling thread sees this on its next loop check, after at most one sleep.
        active = false;
        if (overlayView != null) {
            wm.removeView(overlayView);
            overlayView = null;
        }
        // Closes the shell shared with the polling thread, which may still be mid-read until it
        // checks active.
        if (sh != null) SU.closeShell(sh);
        super.onDestroy();
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onClick(View v) {
        // Each tap starts a thread that raises touches, waits 350 ms and posts the count it sees
        // then. For taps at 0 and 200 ms, the first thread posts 2 at 350 ms and the size is
        // toggled; the second posts at 550 ms, finds touches at -1 and is dropped. A lone tap
        // posts 1 and opens StartActivity.
        final Handler dbltapHndl = new Handler(){
            @Override
            public void handleMessage(Message m){
                super.handleMessage(m);
                // The other tap of a double tap sends its count too, after the count was used.
                if(touches == -1) return;
                if(m.what == 1){
                    Intent i = new Intent(ctxt, StartActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }else{
                    // The panel is removed and onCreate builds it again at the other size; the
                    // shell and colour fields are kept.
                    minimized = !minimized;
                    wm.removeView(overlayView);
                    onCreate();
                }
                touches = -1;
            }
        };
        Thread th = new Thread(() -> {
            // Resets after a handled batch so that a new tap counts from 1.
            if(touches == -1) touches = 0;
            touches++;
            Utils.sleep(350);
            Message m = dbltapHndl.obtainMessage(touches);
            m.sendToTarget();
        });
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Samples the screen size at the start of each gesture, so a rotation between gestures is
        // picked up.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
            moving = false;
        }else if(event.getAction() == MotionEvent.ACTION_MOVE){
            overlayView.getLocationOnScreen(overlayViewLocation);
            float x = event.getRawX();
            float y = event.getRawY();
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayView.getLayoutParams();
            // Centres the panel under the finger, with x measured from the right edge. For a
            // 1080-pixel-wide screen, a finger at 700 and a 490-pixel-wide panel: 1080 - 700 - 245
            // = 135. For a finger at y 600 and a 185-pixel-high panel: 600 - 92 = 508.
            params.x = screenWidth - (int)x - (overlayView.getWidth()/2);
            params.y = (int)y - (overlayView.getHeight()/2);
            wm.updateViewLayout(overlayView, params);
            moving = true;
        }else if(event.getAction() == MotionEvent.ACTION_UP){
            boolean vertical = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // The panel's top must be below 80% of the screen height in portrait or 50% in
            // landscape; for a portrait height of 2000 that is past 1600.
            if((vertical && (overlayViewLocation[1] > (screenHeight * 0.8))) || (!vertical && (overlayViewLocation[1] > (screenHeight * 0.5)))){
                active = false;
                if (overlayView != null) {
                    wm.removeView(overlayView);
                    overlayView = null;
                }
                // Records under display_cpu_info that the panel was turned off.
                pref.saveBoolean("display_cpu_info", false);
                stopSelf();
            }
            // Consuming the release after a drag keeps onClick from firing; a release without a
            // move returns false and reaches the click listener.
            if(moving) return true;
        }
        return false;
    }
}
