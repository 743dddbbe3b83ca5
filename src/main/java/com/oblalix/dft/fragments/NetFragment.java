/*
 * Shows and changes a network profile chosen with a seek bar. onCreateView tints the bar and calls
 * updateUI, which asks SU.netControl for the current profile on a background thread and posts the
 * result to netHndl. On the UI thread, updateUiFinish sets the bar and texts and only then
 * attaches the listener that applies and saves a new choice. The active flag, cleared in onDetach,
 * keeps a late result from touching the views.
 */
package com.oblalix.dft.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.oblalix.dft.App;
import com.oblalix.dft.R;
import com.oblalix.dft.util.ColorUtil;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.Utils;

import java.util.Objects;

public class NetFragment extends Fragment {

	private TextView tvNetProfile;
	private TextView tvNetProfDesc;
	private SeekBar sbNetProfile;
	public boolean active = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_netw, container, false);
		final int accent_color = ColorUtil.getAttrColor(getContext(), R.attr.colorPrimary);
		tvNetProfile    = v.findViewById(R.id.tvNetProfile);
		tvNetProfDesc   = v.findViewById(R.id.tvNetProfDesc);
		sbNetProfile    = v.findViewById(R.id.sbNetProfile);
		sbNetProfile.getProgressDrawable().setColorFilter(accent_color, PorterDuff.Mode.SRC_ATOP);
		sbNetProfile.getThumb().setColorFilter(accent_color, PorterDuff.Mode.SRC_ATOP);

		App.setVisible(true);
		active = true;
		updateUI();

		return v;
	}

	@Override
	public void onDetach() {
		active = false;
		super.onDetach();
	}

	/**
	 * Positions are 0-based: 0 to 3 each pick a title and a description string, and any other
	 * value moves the bar but leaves both texts as they were.
	 */
	private void updateNetProfiles(int profile) {

		sbNetProfile.setProgress(profile);
		switch (profile) {
			case 0:
				tvNetProfile.setText(R.string.net_prof0);
				tvNetProfDesc.setText(R.string.net_prof0desc);
				break;
			case 1:
				tvNetProfile.setText(R.string.net_prof1);
				tvNetProfDesc.setText(R.string.net_prof1desc);
				break;
			case 2:
				tvNetProfile.setText(R.string.net_prof2);
				tvNetProfDesc.setText(R.string.net_prof2desc);
				break;
			case 3:
				tvNetProfile.setText(R.string.net_prof3);
				tvNetProfDesc.setText(R.string.net_prof3desc);
				break;
		}
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the fragment, normally the main thread; that is what lets handleMessage touch views.
	 * The profile arrives in the bundle under the key request.
	 */
	Handler netHndl = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			int netProf = data.getInt("request");
			updateUiFinish(netProf);
		}
	};

	void updateUI() {
		Thread getNetStatus = (new Thread(() -> {
			// If the app is not marked visible the thread quits without posting, and the views
			// keep their layout defaults.
			if (!App.visible()) return;
			Message msg = netHndl.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("request", SU.netControl(Const.NET_MODE_GET_CURRENT));
            msg.setData(bundle);
            netHndl.sendMessage(msg);
		}));
        // 5 + 4 gives priority 9, one step under Thread.MAX_PRIORITY.
        getNetStatus.setPriority(Thread.NORM_PRIORITY + 4);
        getNetStatus.start();
	}

	void updateUiFinish(int curProfile) {
		if (!active) return;
		// The value from SU.netControl is 1-based while the bar is 0-based: a reading of 3 sets
		// progress 2 and the net_prof2 texts.
		updateNetProfiles(curProfile - 1);
        // Attached after the initial setProgress, so setting the starting position neither fires
        // onProgressChanged nor applies anything.
        sbNetProfile.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateNetProfiles(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Applying only when the drag ends avoids a call per step; the progress is shifted
				// back to 1-based, so position 0 is sent and saved as 1.
				SU.netControl(seekBar.getProgress() + 1);
				PreferenceManager.getInstance(getContext()).saveInt("net_profile", seekBar.getProgress()+1);
				Utils.showToast(Objects.requireNonNull(getView()).getResources().getString(R.string.apply_success), getContext());
			}
		});
	}
}
