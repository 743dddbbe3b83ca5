/*
 * Cycles a network mode by reading the current one with SU.netControl(inSh, NET_MODE_GET_CURRENT)
 * and then passing a new mode to SU.netControl on outSh. The read runs on a background thread, and
 * its integer result reaches a main-thread Handler as msg.what. That handler picks the next mode,
 * sets the icon and label, stores "net_profile" and tints the tile. onStartListening opens both
 * shells and then calls updateTile, which re-applies whatever mode it reads; onStopListening
 * closes them. The time field, shared between clicks, decides whether NET_MODE_PERF leads to
 * NET_MODE_NORM or NET_MODE_STAB.
 */
package com.oblalix.dft.tiles;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Icon;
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

public class CycleNetModesTileService extends TileService
{

    /**
     * Epoch second of the last handled click, starting at 0, so the first click always takes the
     * slow branch because the difference is far above 7.
     */
    Long time = 0l;
    /**
     * inSh is used for mode reads and outSh for mode writes; both are reopened in onStartListening
     * when null or dead.
     */
    Shell outSh, inSh;
    private PreferenceManager pref;

    @Override
    public void onClick()
    {
        super.onClick();
        // Without "root_granted" the tile is marked unavailable and a toast shown; no mode is read
        // or written.
        if (!pref.getBool("root_granted", false))
        {
            getQsTile().setState(Tile.STATE_UNAVAILABLE);
            Utils.showToast(getResources().getString(R.string.root_denied), Toast.LENGTH_LONG, getApplicationContext());
            return;
        }

        final Tile tile = getQsTile();
        Intent appRestartIntent = new Intent().setAction("android.dft.action.RESTART_APP");
        sendBroadcast(appRestartIntent);

        // Whole seconds, taken when the click arrives, not when the read finishes; the handler
        // compares it with time.
        final Long clickTime = System.currentTimeMillis() / 1000;

        // Runs on the main thread after the background read; cur starts as the mode returned by
        // that read.
        final Handler threadHndl = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                int cur = msg.what;
                switch (cur)
                {
                    // NORM steps to PERF, PERF steps to NORM or STAB depending on timing, and STAB
                    // or any other value falls to NORM. For example, a read of PERF at second 100
                    // after a click at 95 gives 5 < 7, so STAB.
                    case Const.NET_MODE_PERF:
                        // A repeated click within 7 seconds switches to mode 3 instead of mode 2
                        if (clickTime - time >= 7)
                        {
                            cur = Const.NET_MODE_NORM;
                            tile.setIcon(Icon.createWithResource(CycleNetModesTileService.this, R.drawable.vector_atom));
                            tile.setLabel(getResources().getString(R.string.net_prof1));
                            SU.netControl(outSh, Const.NET_MODE_NORM);
                            pref.saveInt("net_profile", Const.NET_MODE_NORM);
                        } else
                        {
                            cur = Const.NET_MODE_STAB;
                            tile.setIcon(Icon.createWithResource(CycleNetModesTileService.this, android.R.drawable.ic_popup_sync));
                            tile.setLabel(getResources().getString(R.string.net_prof2));
                            SU.netControl(outSh, Const.NET_MODE_STAB);
                            pref.saveInt("net_profile", Const.NET_MODE_STAB);
                        }
                        break;
                    // Java matches switch labels by value, so placing default between the cases
                    // changes nothing; the last case needs no break.
                    default:
                        cur = Const.NET_MODE_NORM;
                        tile.setIcon(Icon.createWithResource(CycleNetModesTileService.this, R.drawable.vector_atom));
                        tile.setLabel(getResources().getString(R.string.net_prof1));
                        SU.netControl(outSh, Const.NET_MODE_NORM);
                        pref.saveInt("net_profile", Const.NET_MODE_NORM);
                        break;
                    case Const.NET_MODE_NORM:
                        cur = Const.NET_MODE_PERF;
                        tile.setIcon(Icon.createWithResource(CycleNetModesTileService.this, R.drawable.vector_rocket));
                        tile.setLabel(getResources().getString(R.string.net_prof0));
                        SU.netControl(outSh, Const.NET_MODE_PERF);
                        pref.saveInt("net_profile", Const.NET_MODE_PERF);
                }
                // Updated after every click whatever the branch. For example, a click at second 10
                // reading NORM gives PERF, and one at 13 reading PERF gives 3 < 7, so STAB.
                time = clickTime;
                pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_NET.ordinal());
                // PERF and STAB are shown active with a white tint; NORM is shown inactive with a
                // gray tint.
                updateTileState(cur == Const.NET_MODE_PERF || cur == Const.NET_MODE_STAB ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            }
        };

        // The blocking read stays off the main thread; its int return value becomes msg.what.
        Thread th = new Thread(() -> threadHndl.obtainMessage(SU.netControl(inSh, Const.NET_MODE_GET_CURRENT)).sendToTarget());
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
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

    private void updateTile()
    {
        // Because this runs on every onStartListening, a missing root flag shows the toast each
        // time the tile starts listening, and the tile is left unchanged.
        if (!pref.getBool("root_granted", false))
        {
            Utils.showToast(getResources().getString(R.string.root_denied), Toast.LENGTH_LONG, getApplicationContext());
            return;
        }

        final Tile tile = getQsTile();
        final Handler threadHndl = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // The mode read back is passed to SU.netControl again, not only displayed. Unknown
                // values are displayed and written as NORM, and "net_profile" is not updated here.
                switch (msg.what)
                {
                    case Const.NET_MODE_PERF:
                        tile.setIcon(Icon.createWithResource(CycleNetModesTileService.this, R.drawable.vector_rocket));
                        tile.setLabel(getResources().getString(R.string.net_prof0));
                        SU.netControl(outSh, Const.NET_MODE_PERF);
                        break;
                    case Const.NET_MODE_STAB:
                        tile.setIcon(Icon.createWithResource(CycleNetModesTileService.this, android.R.drawable.ic_popup_sync));
                        tile.setLabel(getResources().getString(R.string.net_prof2));
                        SU.netControl(outSh, Const.NET_MODE_STAB);
                        break;
                    default:
                        tile.setIcon(Icon.createWithResource(CycleNetModesTileService.this, R.drawable.vector_atom));
                        tile.setLabel(getResources().getString(R.string.net_prof1));
                        SU.netControl(outSh, Const.NET_MODE_NORM);
                        break;
                }
                updateTileState(msg.what == Const.NET_MODE_PERF || msg.what == Const.NET_MODE_STAB ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            }
        };
        Thread th = new Thread(() -> threadHndl.obtainMessage(SU.netControl(inSh, Const.NET_MODE_GET_CURRENT)).sendToTarget());
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }

    /**
     * Only state and tint change here; the label and icon were already set by the caller.
     */
    private void updateTileState(int state)
    {
        Tile tile = getQsTile();
        if (tile != null)
        {
            if (pref == null) pref = PreferenceManager.getInstance(this);
            tile.setState(state);
            Icon icon = tile.getIcon();
            if (state != Tile.STATE_ACTIVE) icon.setTint(Color.GRAY);
            else icon.setTint(Color.WHITE);

            tile.updateTile();
        }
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
