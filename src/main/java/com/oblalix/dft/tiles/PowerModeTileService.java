/*
 * Selects one of six numbered power profiles, 0 to 5, kept in the system property
 * persist.dft.profile and mirrored in the "profile" preference. The property is read on background
 * threads and reaches the main thread as a Bundle in a Handler message. applyProfile then sets the
 * icon and label, saves the preference, and on another thread writes the property through outSh
 * and restarts dftd. onStartListening opens the shells and calls updateTile; onStopListening
 * closes them. Two fields carried between clicks, time and active, decide the next profile, and
 * only 0 and 3 show the tile as active.
 */
package com.oblalix.dft.tiles;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import com.oblalix.dft.R;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.Utils;
import com.topjohnwu.superuser.Shell;

import java.util.Objects;

public class PowerModeTileService extends TileService
{
    /**
     * Assigned lazily; the click handler dereferences it without a null check.
     */
    PreferenceManager pref;
    /**
     * Epoch second of the last click, starting at 0, so the first click takes the slow branch.
     */
    Long time = 0l;
    Shell outSh, inSh;
    /**
     * Set by updateTile and by each click. When false, the next click starts from -1 instead of the
     * stored profile.
     */
    private boolean active = true;

    @Override
    public void onClick()
    {
        super.onClick();
        Intent appRestartIntent = new Intent().setAction("android.dft.action.RESTART_APP");
        sendBroadcast(appRestartIntent);
        // Created on the main thread, so handleMessage runs there after bg posts the profile read.
        Handler hndl = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();

                // Root is checked only after the property has already been read in bg.
                if (!pref.getBool("root_granted", false))
                {
                    getQsTile().setState(Tile.STATE_UNAVAILABLE);
                    Utils.showToast(getResources().getString(R.string.root_denied), Toast.LENGTH_LONG, getApplicationContext());
                    return;
                }

                // The "profile" key is present here because bg returns before sending when parsing
                // fails.
                int cur = bundle.getInt("profile");
                Tile tile = getQsTile();

                // With active false, the slow branch gives 3 and the quick branch gives 0 (−1 +
                // 1).
                if (!active) cur = -1;

                // A click after 7 seconds toggles between profiles 0 and 3, quicker clicks step through all profiles
                Long clickTime = System.currentTimeMillis() / 1000;
                // Slow click: 3 gives 0 and any other value gives 3. Quick click: 5 gives 0, and
                // otherwise the value goes up by one, for example 2 gives 3.
                if (clickTime - time >= 7)
                {
                    if (cur == 3) cur = 0;
                    else cur = 3;
                } else
                {
                    if (cur >= 5) cur = 0;
                    else cur++;
                }
                // cur is within 0..5 here, so applyProfile writes exactly this value.
                applyProfile(cur, tile);
                time = clickTime;
                // Set true after every click, including for profiles 1, 2, 4 and 5, so the next
                // click starts from the stored profile.
                active = true;
                pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_POWER.ordinal());
                updateTileState(cur == 0 || cur == 3 ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            }
        };
        Thread bg = new Thread(() ->
        {
            Message msg = hndl.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putBoolean("root", !SU.isRootDenied());
            // Without an integer in the property the click does nothing. It is read through outSh,
            // the same shell applyProfile writes through.
            try
            {
                // The property is read through outSh, the shell applyProfile writes through.
                bundle.putInt("profile", Integer.parseInt(Objects.requireNonNull(SU.exec(outSh, "getprop persist.dft.profile"))));
            } catch (NumberFormatException e)
            {
                return;
            }
            msg.setData(bundle);
            hndl.sendMessage(msg);
        });
        bg.setPriority(Thread.MIN_PRIORITY + 2);
        bg.start();
    }

    @Override
    public void onTileAdded()
    {
        super.onTileAdded();

        if (pref == null) pref = PreferenceManager.getInstance(this);
        updateTile();
    }

    @Override
    public void onStartListening()
    {
        super.onStartListening();


        if (pref == null) pref = PreferenceManager.getInstance(this);

        final Handler threadHndl = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                updateTile();
            }
        };
        Thread th = new Thread(() ->
        {
            if (inSh == null || !inSh.isAlive()) inSh = Shell.newInstance("su");
            if (outSh == null || !outSh.isAlive()) outSh = Shell.newInstance("su");
            threadHndl.obtainMessage().sendToTarget();
        });
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }

    void updateTile()
    {
        final Handler updateHndl = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                // If the root flag is false, bg sends an empty bundle and getInt returns 0, but
                // the check below returns before that 0 is used.
                int profile = bundle.getInt("profile");
                if (!pref.getBool("root_granted", false))
                {
                    updateTileState(Tile.STATE_UNAVAILABLE);
                    Utils.showToast(getResources().getString(R.string.root_denied), Toast.LENGTH_LONG, getApplicationContext());
                    return;
                }
                Tile tile = getQsTile();
                // Refreshing re-applies the profile read, which writes the property and restarts
                // dftd again; a value outside 0..5 becomes 2.
                applyProfile(profile, tile);
                // Computed from the raw value read, so an out-of-range value that is displayed as
                // profile 2 counts as inactive.
                active = profile == 0 || profile == 3;

                updateTileState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            }
        };
        Thread bg = new Thread(() ->
        {
            Message msg = updateHndl.obtainMessage();
            Bundle bundle = new Bundle();

            // Falls back to the application context if no earlier callback set pref.
            if (pref == null) pref = PreferenceManager.getInstance(getApplicationContext());
            if (pref.getBool("root_granted", false))
            {
                try
                {
                    bundle.putInt("profile", Integer.parseInt(Objects.requireNonNull(SU.exec(inSh, "getprop persist.dft.profile"))));
                } catch (NumberFormatException e)
                {
                    return; // no integer in the property: the tile stays as it is
                }
            }

            msg.setData(bundle);
            updateHndl.sendMessage(msg);
        });
        bg.setPriority(Thread.NORM_PRIORITY + 2);
        bg.start();
    }

    /**
     * Sets only state and a white or gray tint; no preference is written here.
     */
    private void updateTileState(int state)
    {
        Tile tile = getQsTile();
        if (tile != null)
        {
            tile.setState(state);
            Icon icon = tile.getIcon();

            if (state != Tile.STATE_ACTIVE) icon.setTint(Color.GRAY);
            else icon.setTint(Color.WHITE);

            tile.updateTile();
        }
    }

    /**
     * Profiles 0 and 1 get the battery icon, 3 to 5 the rocket, and everything else becomes 2 with
     * the atom icon. The label and the "profile" preference are set on the calling thread, and the
     * property write runs on a new thread.
     */
    private void applyProfile(int val, Tile tile)
    {
        switch (val)
        {
            case 1:
                tile.setIcon(Icon.createWithResource(this, R.drawable.vector_battery));
                tile.setLabel(getResources().getString(R.string.prof1));
                pref.saveInt("profile", 1);
                break;
            case 0:
                tile.setIcon(Icon.createWithResource(this, R.drawable.vector_battery));
                tile.setLabel(getResources().getString(R.string.prof0));
                pref.saveInt("profile", 0);
                break;
            case 3:
                tile.setIcon(Icon.createWithResource(this, R.drawable.vector_rocket));
                tile.setLabel(getResources().getString(R.string.prof3));
                pref.saveInt("profile", 3);
                break;
            case 4:
                tile.setIcon(Icon.createWithResource(this, R.drawable.vector_rocket));
                tile.setLabel(getResources().getString(R.string.prof4));
                pref.saveInt("profile", 4);
                break;
            case 5:
                tile.setIcon(Icon.createWithResource(this, R.drawable.vector_rocket));
                tile.setLabel(getResources().getString(R.string.prof5));
                pref.saveInt("profile", 5);
                break;
            default:
                // val is reassigned so the property gets 2, matching the saved preference; for
                // example 7 or −1 both write 2.
                val = 2;
                tile.setIcon(Icon.createWithResource(this, R.drawable.vector_atom));
                tile.setLabel(getResources().getString(R.string.prof2));
                pref.saveInt("profile", 2);
                break;
        }
        // A lambda may capture only effectively final locals, and val can change in the default
        // branch, so it is copied.
        int finalVal = val;
        // One shell line sets the property, kills every dftd process with signal 9, then starts
        // /system/bin/dftd in the background.
        Thread applyThread = new Thread(() -> SU.exec(outSh, "setprop persist.dft.profile " + finalVal + ";killall -9 dftd; /system/bin/dftd &"));
        applyThread.setPriority(Thread.NORM_PRIORITY + 2);
        applyThread.start();
    }

    @Override
    public void onStopListening()
    {
        super.onStopListening();
        // onStartListening opens them again.
        if (inSh != null) SU.closeShell(inSh);
        if (outSh != null) SU.closeShell(outSh);
    }
}
