/*
 * Shows an available update: the version and build come from intent extras, and the description is
 * fetched in the background. A worker thread uses the root shell to curl the "dsc_link" into a
 * temporary file, retrying until curl succeeds or the screen is destroyed. It then reads and
 * deletes the file and posts the text through a Handler, which fills the description and closes
 * the loading dialog. The download button opens "link" in a browser, starts UpdaterService in the
 * foreground with op "file_search_update", and closes the task.
 */
package com.oblalix.dft.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.oblalix.dft.App;
import com.oblalix.dft.R;
import com.oblalix.dft.services.UpdaterService;
import com.oblalix.dft.util.ColorUtil;
import com.oblalix.dft.util.Dialog;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.ThemeManager;
import com.oblalix.dft.util.Utils;
import com.oblalix.dft.util.WrappedDrawable;

public class UpdatePreviewActivity extends AppCompatActivity {

    private Context ctxt;
    private Activity activity;

    private PreferenceManager pref;
    private ThemeManager thm;

    TextView tvOtaVersion;
    TextView tvOtaDescription;
    Button btnOtaDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        ctxt = getApplicationContext();
        thm = new ThemeManager(ctxt);
        thm.initTheme(activity);
        setContentView(R.layout.update_preview_activity);

        int accentColor = ColorUtil.getAttrColor(this, R.attr.colorPrimary);
        pref = PreferenceManager.getInstance(ctxt);
        Intent intent = getIntent();

        tvOtaVersion = findViewById(R.id.tvOtaVersion);
        // String.format prints a missing extra as "null", for example "1.2 (null)" when there is
        // no "build".
        tvOtaVersion.setText(String.format("%s (%s)", intent.getStringExtra("ver"), intent.getStringExtra("build")));
        tvOtaDescription = findViewById(R.id.tvOtaDescription);
        tvOtaDescription.setText(getResources().getString(R.string.dialog_loading));
        btnOtaDownload = findViewById(R.id.btnOtaDownload);
        Drawable dwIcon = getResources().getDrawable(R.drawable.vector_dfp_icon, null);
        // The icon is tinted with the theme's primary colour that was read above.
        dwIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        WrappedDrawable wdWrapped = new WrappedDrawable(dwIcon);
        wdWrapped.setBounds(0, 0, 48, 48);
        btnOtaDownload.setCompoundDrawablesRelativeWithIntrinsicBounds(wdWrapped, null, null, null);
        // The order is browser first, then the service start, then finishAffinity, which closes
        // every activity in this task.
        btnOtaDownload.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("link")));
            startActivity(browserIntent);
            Intent fileSearchIntent = new Intent(ctxt, UpdaterService.class);
            fileSearchIntent.putExtra("op", "file_search_update");
            startForegroundService(fileSearchIntent);
            finishAffinity();
        });

        Dialog dialog = new Dialog(this);
        dialog.createProgressDialog(getResources().getString(R.string.dialog_loading));
        // The dialog stays up until the handler receives the description; if the download never
        // succeeds, it stays until the screen is destroyed.
        dialog.showWithBackground();

        // The no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread, so handleMessage can touch the views.
        Handler uiHndl = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                tvOtaDescription.setText((String) msg.obj);
                dialog.close();
            }
        };

        String dscLink = intent.getStringExtra("dsc_link");
        // Escape single quotes so the link stays one quoted shell argument
        String safeLink = dscLink == null ? null : dscLink.replace("'", "'\\''");
        Thread th = new Thread(() -> {
            String res;
            // Retry the download until curl reports success or the screen is closed
            do {
                // echo $? prints curl's exit status, so res is "0" only on success; any other
                // value triggers a 1.5 s sleep and another try.
                res = SU.exec(App.Sh2,
                        String.format("curl -L '%s' -o %s &>/dev/null; echo $?", safeLink, "/data/dft_ota_desc.txt"));
                if (!res.equals("0")) Utils.sleep(1500L);
            } while (!res.equals("0") && !isDestroyed());
            // This is reached with a non-zero result only when the loop stopped because the screen
            // was destroyed; nothing is posted then.
            if (!res.equals("0")) return;
            String txt = SU.exec(App.Sh2,
                    String.format("cat %s; rm %s &>/dev/null", "/data/dft_ota_desc.txt", "/data/dft_ota_desc.txt"));
            Message msg = uiHndl.obtainMessage();
            msg.obj = txt;
            uiHndl.sendMessage(msg);
        });
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }
}
