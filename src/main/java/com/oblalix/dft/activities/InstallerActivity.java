/*
 * Builds its screen in code: a title, a status line and two buttons, one opening a web page with
 * ACTION_VIEW and one calling install. install does its work on a new thread and reports each step
 * by sending a string to statusHndl. Its handler sets that string in tvStatus on the main thread,
 * so the worker never touches views itself.
 */
package com.oblalix.dft.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblalix.dft.App;
import com.oblalix.dft.R;
import com.oblalix.dft.util.ColorUtil;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.ThemeManager;
import com.oblalix.dft.util.Utils;

/**
 * Opened by StartActivity when no tweaks module is installed: installs the newest DfT package
 * found in the Download folder.
 */
public class InstallerActivity extends Activity {

    TextView tvStatus;
    /**
     * Created with no looper argument, so it binds to the looper of the thread constructing the
     * activity, the main thread; each message's obj must be a String, and its what is ignored.
     */
    Handler statusHndl = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            tvStatus.setText((String) msg.obj);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctxt = getApplicationContext();
        ThemeManager thm = new ThemeManager(ctxt);
        thm.initTheme(this);
        int accentColor = ColorUtil.getAttrColor(this, R.attr.colorPrimary);
        LinearLayout llMain = new LinearLayout(this);
        llMain.setOrientation(LinearLayout.VERTICAL);
        // Padding values are raw pixels, not dp.
        llMain.setPadding(30, 40, 30, 40);
        llMain.setBackgroundColor(ColorUtil.getAttrColor(this, R.attr.backgroundColor));
        TextView tvTitle = new TextView(this);
        tvTitle.setText(R.string.installer_title);
        tvTitle.setTextSize(22);
        tvTitle.setTextColor(accentColor);
        tvTitle.setTypeface(getResources().getFont(R.font.yandex_sans_text_bold));
        llMain.addView(tvTitle);
        tvStatus = new TextView(this);
        tvStatus.setText(R.string.installer_hint);
        tvStatus.setTextSize(15);
        tvStatus.setPadding(0, 25, 0, 25);
        llMain.addView(tvStatus);
        Button btnDownload = new Button(this);
        btnDownload.setText(R.string.installer_download);
        btnDownload.setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tweaks.example/"))));
        llMain.addView(btnDownload);
        Button btnInstall = new Button(this);
        btnInstall.setText(R.string.installer_install);
        btnInstall.setOnClickListener(v -> install());
        llMain.addView(btnInstall);
        setContentView(llMain);
    }

    void install() {
        Thread th = new Thread(() -> {
            // The result is read as ls -t output, one path per line with the newest first; an
            // empty result means no DfT*.zip was found.
            String list = SU.exec(App.Sh0, String.format("ls -t %s/DfT*.zip", Const.INSTALL_DL_DIR));
            if (list.isEmpty()) {
                statusHndl.obtainMessage(0, getString(R.string.installer_not_found)).sendToTarget();
                return;
            }
            // Only the most recently modified match is installed.
            String path = list.split("\n")[0];
            statusHndl.obtainMessage(0, getString(R.string.installer_installing, path)).sendToTarget();
            String out = Utils.installTweaksPackage(path);
            // Output containing success gets the reboot hint appended; any other output is shown
            // as it is.
            if (out.contains("success")) out += "\n\n" + getString(R.string.installer_reboot);
            statusHndl.obtainMessage(0, out).sendToTarget();
        });
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }
}
