/*
 * Hosts exactly one page, chosen by the "frg" ordinal in the launching intent, which defaults to
 * FRAGMENT_STATUS. The matching fragment is put into R.id.fgFragment with a single committed
 * transaction. An ordinal with no matching branch, such as FRAGMENT_NONE, finishes the activity at
 * once, and the open transaction is never committed.
 */
package com.oblalix.dft.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.oblalix.dft.R;
import com.oblalix.dft.fragments.DftSettingsFragment;
import com.oblalix.dft.fragments.DisplayFragment;
import com.oblalix.dft.fragments.IoFragment;
import com.oblalix.dft.fragments.MainFragment;
import com.oblalix.dft.fragments.NetFragment;
import com.oblalix.dft.fragments.PowerFragment;
import com.oblalix.dft.fragments.SettingsFragment;
import com.oblalix.dft.fragments.StatusFragment;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.ThemeManager;

public class TiledLinksFragmentActivity extends AppCompatActivity {

    private Context ctxt;
    private Activity activity;

    private ThemeManager thm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        ctxt = getApplicationContext();
        thm = new ThemeManager(ctxt);
        thm.initTheme(activity);
        setContentView(R.layout.tiled_links_fragment_activity);
        Fragment fragment = null;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Intent intent = getIntent();
        // Only "frg" is read here; the value is compared against each Const.Fragments ordinal in
        // turn.
        int frgCount = intent.getIntExtra("frg", Const.Fragments.FRAGMENT_STATUS.ordinal());
        if (frgCount == Const.Fragments.FRAGMENT_MAIN.ordinal()) {
            fragment = new MainFragment();
            // replace rather than add: when the activity is recreated, the fragment restored from
            // saved state is swapped out instead of a second one being stacked on top of it.
            fragmentTransaction.replace(R.id.fgFragment, fragment);
            fragmentTransaction.commit();
        } else if (frgCount == Const.Fragments.FRAGMENT_NET.ordinal()) {
            fragment = new NetFragment();
            fragmentTransaction.replace(R.id.fgFragment, fragment);
            fragmentTransaction.commit();
        } else if (frgCount == Const.Fragments.FRAGMENT_POWER.ordinal()) {
            fragment = new PowerFragment();
            fragmentTransaction.replace(R.id.fgFragment, fragment);
            fragmentTransaction.commit();
        } else if (frgCount == Const.Fragments.FRAGMENT_STATUS.ordinal()) {
            fragment = new StatusFragment();
            fragmentTransaction.replace(R.id.fgFragment, fragment);
            fragmentTransaction.commit();
        } else if (frgCount == Const.Fragments.FRAGMENT_DISPLAY.ordinal()) {
            fragment = new DisplayFragment();
            fragmentTransaction.replace(R.id.fgFragment, fragment);
            fragmentTransaction.commit();
        } else if (frgCount == Const.Fragments.FRAGMENT_IO.ordinal()) {
            fragment = new IoFragment();
            fragmentTransaction.replace(R.id.fgFragment, fragment);
            fragmentTransaction.commit();
        } else if (frgCount == Const.Fragments.FRAGMENT_DFT_SETTINGS.ordinal()) {
            fragment = new DftSettingsFragment();
            fragmentTransaction.replace(R.id.fgFragment, fragment);
            fragmentTransaction.commit();
        } else if (frgCount == Const.Fragments.FRAGMENT_APP.ordinal()) {
            fragment = new SettingsFragment();
            fragmentTransaction.replace(R.id.fgFragment, fragment);
            fragmentTransaction.commit();
        } else {
            // No fragment is attached and the transaction is dropped uncommitted, so the screen
            // closes without showing anything.
            finish();
        }
    }
}
