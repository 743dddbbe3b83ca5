/*
 * Builds the home screen: a version line taken from stored preferences, accent-tinted icons, and
 * text and icon links. In onClick each link opens a fixed web address through an ACTION_VIEW
 * intent. Each icon shares one case with its matching text label, so either one opens the same
 * page. A long press on the app icon restarts the host activity and then opens LogActivity. A long
 * press on the to-do button opens a different page than a plain tap does.
 */
package com.oblalix.dft.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.oblalix.dft.App;
import com.oblalix.dft.R;
import com.oblalix.dft.activities.LogActivity;
import com.oblalix.dft.util.ColorUtil;
import com.oblalix.dft.util.PreferenceManager;

public class MainFragment extends Fragment implements View.OnClickListener {
    TextView tvDlTG, tvDlGD, tvDlSite, tvCH_eng, tvCH_ru, tvSupport;
    ImageView ivDlTG, ivDlGD, ivDlSite, ivLink;
    /**
     * Assigned inside the accent-color call in onCreateView, then reused for the preference
     * manager and the restart intents.
     */
    Context context;
    Button btnTodoList;
    PreferenceManager pref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        int accentColor =
                ColorUtil.getAttrColor(context = getContext(), R.attr.colorPrimary);

        // version
        pref = PreferenceManager.getInstance(context);
        TextView tvVersionMain = view.findViewById(R.id.tvVersionMain);
        // Missing preference keys fall back to empty strings, so the title then shows only the app
        // name followed by spaces.
        String ver = pref.getString("ver_version", "");
        String build = pref.getString("ver_build", "");
        tvVersionMain.setText("Dragonfly Tweaks " + build + " " + ver);

        // Dragonfly icon
        ImageView ivDfT = view.findViewById(R.id.ivDfT);
        ivDfT.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        // The current activity's class is captured before finish() so that the same screen can be
        // relaunched; LogActivity is started second.
        ivDfT.setOnLongClickListener(v -> {
            Activity activity = getActivity();
            Class<?> thisClass = activity.getClass();
            activity.finish();
            startActivity(new Intent(context, thisClass));
            startActivity(new Intent(context, LogActivity.class));
            return true;
        });

        // Google Drive icon
        ivDlGD = view.findViewById(R.id.ivDlGD);
        ivDlGD.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        // Telegram icon
        ivDlTG = view.findViewById(R.id.ivDlTG);
        ivDlTG.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        // Site icon
        ivDlSite = view.findViewById(R.id.ivDlSite);
        ivDlSite.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        // Link icon
        ivLink = view.findViewById(R.id.ivSupport);
        ivLink.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        // Google Drive
        tvDlGD = view.findViewById(R.id.tvDlGD);
        tvDlGD.setOnClickListener(this);
        // Site
        tvDlSite = view.findViewById(R.id.tvDlSite);
        tvDlSite.setOnClickListener(this);
        // Telegram channel
        tvDlTG = view.findViewById(R.id.tvDlTG);
        tvDlTG.setOnClickListener(this);
        // Icons get the same click handler as their text labels. The support icon's handler is set
        // on ivLink, which was found under R.id.ivSupport.
        ivDlGD = view.findViewById(R.id.ivDlGD);
        ivDlGD.setOnClickListener(this);
        ivDlSite = view.findViewById(R.id.ivDlSite);
        ivDlSite.setOnClickListener(this);
        ivDlTG = view.findViewById(R.id.ivDlTG);
        ivDlTG.setOnClickListener(this);
        ivLink.setOnClickListener(this);
        // ToDo
        btnTodoList = view.findViewById(R.id.btnTodoList);
        btnTodoList.setOnClickListener(this);
        // Returning true consumes the long press, so the plain-tap case for this button in onClick
        // does not also run.
        btnTodoList.setOnLongClickListener(v -> {
            Intent browserIntent =
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://github.com/orgs/example-org/projects/3?fullscreen=true"));
            startActivity(browserIntent);
            return true;
        });

        tvCH_eng = view.findViewById(R.id.tvCH_eng);
        tvCH_eng.setOnClickListener(this);
        tvCH_ru = view.findViewById(R.id.tvCH_ru);
        tvCH_ru.setOnClickListener(this);
        // support
        tvSupport = view.findViewById(R.id.tvSupport);
        tvSupport.setOnClickListener(this);

        // Sets the same visibility flag that IoFragment's background read checks before reading.
        App.setVisible(true);
        return view;
    }

    /**
     * Each case builds a view intent for one fixed address and starts it; views with no case are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // ToDo
            case R.id.btnTodoList:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://github.com/orgs/example-org/projects"));
                startActivity(browserIntent);
                break;
            // Google Drive
            case R.id.ivDlGD:
            case R.id.tvDlGD:
                browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://drive.google.com/drive/folders/EXAMPLE_FOLDER_ID"));
                startActivity(browserIntent);
                break;
            // Site
            case R.id.ivDlSite:
            case R.id.tvDlSite:
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tweaks.example/"));
                startActivity(browserIntent);
                break;
            // Telegram channel
            case R.id.ivDlTG:
            case R.id.tvDlTG:
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"));
                startActivity(browserIntent);
                break;
            // support
            case R.id.ivSupport:
            case R.id.tvSupport:
                browserIntent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_helpdesk"));
                startActivity(browserIntent);
                break;
            // The two changelog labels open plain-text files, one English and one Russian.
            case R.id.tvCH_eng:
                browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://raw.githubusercontent.com/example-org/changelogs/master/onclite_en.txt"));
                startActivity(browserIntent);
                break;
            case R.id.tvCH_ru:
                browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://raw.githubusercontent.com/example-org/changelogs/master/onclite_ru.txt"));
                startActivity(browserIntent);
                break;
        }
    }
}
