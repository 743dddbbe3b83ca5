/*
 * Shows and adjusts three kcal display values (saturation, contrast and brightness) through
 * sliders, step buttons and resettable labels. When the view is created, a background thread reads
 * the current values from sysfs via App.Sh2 and posts them to dispHndl. The handler sets the
 * sliders and only then attaches the seek-bar listener. Each tap, long press, label tap or slider
 * release writes a new value back through App.Sh1 with an echo command, turning slider progress
 * into a kcal value by adding 128. Labels are refreshed from onProgressChanged, and the active
 * flag stops handler work once the fragment has detached.
 */
package com.oblalix.dft.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.oblalix.dft.App;
import com.oblalix.dft.R;
import com.oblalix.dft.util.ColorUtil;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.Utils;

import java.util.Objects;

/**
 * One instance is the click, long-click and seek-bar listener for every button, label and slider
 * wired up in onCreateView, and each callback picks its action from the view id.
 */
public class DisplayFragment extends Fragment implements View.OnClickListener,
		View.OnLongClickListener, SeekBar.OnSeekBarChangeListener
{
	/**
	 * Captured in onCreateView and later used only for toasts.
	 */
	Context context;
	/**
	 * Set true on each view creation and false on detach; the handler checks it before touching
	 * views or resources, because getResources throws once the fragment is no longer attached.
	 */
	public boolean active = true;
	/**
	 * Built without a Looper argument, so it binds to the looper of the thread that constructs the
	 * fragment; messages from the updateUI thread are handled there, where the views can be
	 * updated.
	 */
	Handler dispHndl = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			// These keys must match the ones put into the bundle in updateUI.
			int sat = bundle.getInt("sat");
			int cont = bundle.getInt("cont");
			int bri = bundle.getInt("bri");
			if (!active) return;
			// kcal values are stored with an offset of 128 relative to the seek bar progress
			sbDispSat.setProgress(sat - 128);
			String tmp = getResources().getString(R.string.disp_sat);
			// For example, a read kcal_sat of 256 puts the slider at 128 and the label at ":
			// 128/255".
			tvDispSat.setText(tmp + ": " + (sat - 128) + "/255");
			sbDispCont.setProgress(cont - 128);
			tmp = getResources().getString(R.string.disp_cont);
			tvDispCont.setText(tmp + ": " + (cont - 128) + "/255");
			sbDispBri.setProgress(bri - 128);
			tmp = getResources().getString(R.string.disp_bri);
			tvDispBri.setText(tmp + ": " + (bri - 128) + "/255");
			// Listeners are attached only after the sliders hold the read values, so a slider
			// release cannot write anything before the real values are known.
			sbDispBri.setOnSeekBarChangeListener(DisplayFragment.this);
			sbDispCont.setOnSeekBarChangeListener(DisplayFragment.this);
			sbDispSat.setOnSeekBarChangeListener(DisplayFragment.this);
		}
	};
	private Button btnDispSatMinus;
	private Button btnDispSatPlus;
	private TextView tvDispSat;
	private SeekBar sbDispSat;

	private Button btnDispContMinus;
	private Button btnDispContPlus;
	private TextView tvDispCont;
	private SeekBar sbDispCont;

	private Button btnDispBriMinus;
	private Button btnDispBriPlus;
	private TextView tvDispBri;
	private SeekBar sbDispBri;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_display, container, false);
		context = getContext();
		int accentColor = ColorUtil.getAttrColor(context, R.attr.colorPrimary);
		tvDispSat = view.findViewById(R.id.tvDispSat);
		sbDispSat = view.findViewById(R.id.sbDispSat);
		// SRC_ATOP tints only the pixels the drawable already draws, keeping its transparent
		// parts.
		sbDispSat.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
		sbDispSat.getThumb().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
		btnDispSatMinus = view.findViewById(R.id.btnDispSatMinus);
		btnDispSatMinus.setOnClickListener(this);
		btnDispSatMinus.setOnLongClickListener(this);
		btnDispSatPlus = view.findViewById(R.id.btnDispSatPlus);
		btnDispSatPlus.setOnClickListener(this);
		btnDispSatPlus.setOnLongClickListener(this);

		tvDispCont = view.findViewById(R.id.tvDispCont);
		sbDispCont = view.findViewById(R.id.sbDispCont);
		sbDispCont.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
		sbDispCont.getThumb().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
		btnDispContMinus = view.findViewById(R.id.btnDispContMinus);
		btnDispContMinus.setOnClickListener(this);
		btnDispContMinus.setOnLongClickListener(this);
		btnDispContPlus = view.findViewById(R.id.btnDispContPlus);
		btnDispContPlus.setOnClickListener(this);
		btnDispContPlus.setOnLongClickListener(this);

		tvDispBri = view.findViewById(R.id.tvDispBri);
		sbDispBri = view.findViewById(R.id.sbDispBri);
		sbDispBri.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
		sbDispBri.getThumb().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
		btnDispBriMinus = view.findViewById(R.id.btnDispBriMinus);
		btnDispBriMinus.setOnClickListener(this);
		btnDispBriMinus.setOnLongClickListener(this);
		btnDispBriPlus = view.findViewById(R.id.btnDispBriPlus);
		btnDispBriPlus.setOnClickListener(this);
		btnDispBriPlus.setOnLongClickListener(this);

		// Tapping a label resets that value to its default in onClick.
		tvDispSat.setOnClickListener(this);
		tvDispCont.setOnClickListener(this);
		tvDispBri.setOnClickListener(this);

		// Must come before updateUI, whose background thread returns without reading when
		// App.visible() is false.
		App.setVisible(true);
		active = true;
		updateUI();
		return view;
	}

	@Override
	public void onDetach()
	{
		active = false;
		super.onDetach();
	}

	void updateUI()
	{
		// The three sysfs reads run off the calling thread; results reach the views only through
		// dispHndl.
		Thread bg = new Thread(() ->
		{
			if (!App.visible()) return;
			Message msg = dispHndl.obtainMessage();
			Bundle bundle = new Bundle();
			// If a read returns null or non-numeric text, no message is sent. The sliders then stay
			// unset and their listeners are never attached.
			int sat, cont, bri;
			try
			{
				sat = Integer.parseInt(Objects.requireNonNull(SU.exec(App.Sh2, "cat /sys/devices/platform/kcal_ctrl.0/kcal_sat")));
				cont = Integer.parseInt(Objects.requireNonNull(SU.exec(App.Sh2, "cat /sys/devices/platform/kcal_ctrl.0/kcal_cont")));
				// Brightness is read from kcal_val, the same file the brightness controls write.
				bri = Integer.parseInt(Objects.requireNonNull(SU.exec(App.Sh2, "cat /sys/devices/platform/kcal_ctrl.0/kcal_val")));
			}
			catch (Exception e)
			{
				return;
			}
			bundle.putInt("sat", sat);
			bundle.putInt("bri", bri);
			bundle.putInt("cont", cont);
			msg.setData(bundle);
			dispHndl.sendMessage(msg);
		});
		// NORM_PRIORITY + 4 is 9, one below MAX_PRIORITY.
		bg.setPriority(Thread.NORM_PRIORITY + 4);
		bg.start();
	}

	@Override
	public boolean onLongClick(View v)
	{
		// A long press steps by 5 instead of 1, and each branch writes the new slider value plus
		// 128.
		switch (v.getId())
		{
			case R.id.btnDispSatPlus:
				int tmp = sbDispSat.getProgress();
				// Example: progress 100 becomes 105 and 233 is written. At 251 or above, the
				// slider is set to 128 and 256 is written, which matches the 128 offset.
				if (tmp < 256 - 5)
				{
					sbDispSat.setProgress(tmp + 5);
					SU.execAsync(App.Sh1, "echo " + (tmp + 5 + 128) + " >/sys/devices/platform/kcal_ctrl.0/kcal_sat");
				} else
				{
					sbDispSat.setProgress(128);
					SU.execAsync(App.Sh1, "echo 256 >/sys/devices/platform/kcal_ctrl.0/kcal_sat");
				}
				// Returning true consumes the long press, so the same press does not also reach
				// onClick.
				return true;
			case R.id.btnDispSatMinus:
				tmp = sbDispSat.getProgress();
				// Example: progress 20 becomes 15 and 143 is written; at 5 or below, the slider
				// goes to 0 and 128 is written.
				if (tmp > 5)
				{
					sbDispSat.setProgress(tmp - 5);
					SU.execAsync(App.Sh1, "echo " + (tmp - 5 + 128) + " >/sys/devices/platform/kcal_ctrl.0/kcal_sat");
				} else
				{
					sbDispSat.setProgress(0);
					SU.execAsync(App.Sh1, "echo 128 >/sys/devices/platform/kcal_ctrl.0/kcal_sat");
				}
				return true;
			case R.id.btnDispContPlus:
				tmp = sbDispCont.getProgress();
				if (tmp < 256 - 5)
				{
					sbDispCont.setProgress(tmp + 5);
					SU.execAsync(App.Sh1, "echo " + (tmp + 5 + 128) + " >/sys/devices/platform/kcal_ctrl.0/kcal_cont");
				} else
				{
					sbDispCont.setProgress(128);
					SU.execAsync(App.Sh1, "echo 256 >/sys/devices/platform/kcal_ctrl.0/kcal_cont");
				}
				return true;
			case R.id.btnDispContMinus:
				tmp = sbDispCont.getProgress();
				if (tmp > 5)
				{
					sbDispCont.setProgress(tmp - 5);
					SU.execAsync(App.Sh1, "echo " + (tmp - 5 + 128) + " >/sys/devices/platform/kcal_ctrl.0/kcal_cont");
				} else
				{
					sbDispCont.setProgress(0);
					SU.execAsync(App.Sh1, "echo 128 >/sys/devices/platform/kcal_ctrl.0/kcal_cont");
				}
				return true;
			case R.id.btnDispBriPlus:
				tmp = sbDispBri.getProgress();
				if (tmp < 256 - 5)
				{
					sbDispBri.setProgress(tmp + 5);
					SU.execAsync(App.Sh1, "echo " + (tmp + 5 + 128) + " >/sys/devices/platform/kcal_ctrl.0/kcal_val");
				} else
				{
					sbDispBri.setProgress(128);
					SU.execAsync(App.Sh1, "echo 256 >/sys/devices/platform/kcal_ctrl.0/kcal_val");
				}
				return true;
			case R.id.btnDispBriMinus:
				tmp = sbDispBri.getProgress();
				if (tmp > 5)
				{
					sbDispBri.setProgress(tmp - 5);
					SU.execAsync(App.Sh1, "echo " + (tmp - 5 + 128) + " >/sys/devices/platform/kcal_ctrl.0/kcal_val");
				} else
				{
					sbDispBri.setProgress(0);
					SU.execAsync(App.Sh1, "echo 128 >/sys/devices/platform/kcal_ctrl.0/kcal_val");
				}
				return true;
			// Returning false leaves long presses on any other view unhandled.
			default:
				return false;
		}
	}

	@Override
	public void onClick(View v)
	{
		// Single taps step by 1 and write progress plus 128; the bounds checks stop the minus side
		// below 0.
		int tmp;
		switch (v.getId())
		{
			case R.id.btnDispSatPlus:
				tmp = sbDispSat.getProgress();
				if (tmp < 256)
				{
					// Example: progress 10 becomes 11 and 139 is written. Once the listener is
					// attached, setProgress also fires onProgressChanged, which updates the label.
					sbDispSat.setProgress(tmp + 1);
					SU.execAsync(App.Sh1, "echo " + (tmp + 1 + 128) + " >/sys/devices/platform/kcal_ctrl.0/kcal_sat");
				}
				break;
			case R.id.btnDispSatMinus:
				tmp = sbDispSat.getProgress();
				if (tmp > 0)
				{
					sbDispSat.setProgress(tmp - 1);
					SU.execAsync(App.Sh1, "echo " + (tmp - 1 + 128) + " >/sys/devices/platform/kcal_ctrl.0/kcal_sat");
				}
				break;
			case R.id.btnDispContPlus:
				tmp = sbDispCont.getProgress();
				if (tmp < 256)
				{
					sbDispCont.setProgress(tmp + 1);
					SU.execAsync(App.Sh1, "echo " + (tmp + 1 + 128) + " >/sys/devices/platform/kcal_ctrl.0/kcal_cont");
				}
				break;
			case R.id.btnDispContMinus:
				tmp = sbDispCont.getProgress();
				if (tmp > 0)
				{
					sbDispCont.setProgress(tmp - 1);
					SU.execAsync(App.Sh1, "echo " + (tmp - 1 + 128) + " >/sys/devices/platform/kcal_ctrl.0/kcal_cont");
				}
				break;
			case R.id.btnDispBriPlus:
				tmp = sbDispBri.getProgress();
				if (tmp < 256)
				{
					sbDispBri.setProgress(tmp + 1);
					SU.execAsync(App.Sh1, "echo " + (tmp + 1 + 128) + " >/sys/devices/platform/kcal_ctrl.0/kcal_val");
				}
				break;
			case R.id.btnDispBriMinus:
				tmp = sbDispBri.getProgress();
				if (tmp > 0)
				{
					sbDispBri.setProgress(tmp - 1);
					SU.execAsync(App.Sh1, "echo " + (tmp - 1 + 128) + " >/sys/devices/platform/kcal_ctrl.0/kcal_val");
				}
				break;
			case R.id.tvDispSat:
				// The slider and the file take separate constants: the _TEXT one is passed as a
				// slider position, and the other is written to the file as it stands.
				sbDispSat.setProgress(Const.DEFAULT_DISPLAY_SATURATION_TEXT);
				SU.execAsync(App.Sh1, "echo " + Const.DEFAULT_DISPLAY_SATURATION + " >/sys/devices/platform/kcal_ctrl.0/kcal_sat");
				Utils.showToast(getResources().getString(R.string.reset_success), context);
				break;
			case R.id.tvDispCont:
				sbDispCont.setProgress(Const.DEFAULT_DISPLAY_CONTRAST_TEXT);
				SU.execAsync(App.Sh1, "echo " + Const.DEFAULT_DISPLAY_CONTRAST + " >/sys/devices/platform/kcal_ctrl.0/kcal_cont");
				Utils.showToast(getResources().getString(R.string.reset_success), context);
				break;
			case R.id.tvDispBri:
				sbDispBri.setProgress(Const.DEFAULT_DISPLAY_BRIGHTNESS_TEXT);
				SU.execAsync(App.Sh1, "echo " + Const.DEFAULT_DISPLAY_BRIGHTNESS + " >/sys/devices/platform/kcal_ctrl.0/kcal_val");
				Utils.showToast(getResources().getString(R.string.reset_success), context);
				break;
		}
	}

	/**
	 * Labels show raw slider progress, not the kcal value. This runs for button steps and resets
	 * as well as drags, because setProgress calls the listener when the value changes.
	 */
	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
	{
		String tmp;
		switch (sb.getId())
		{
			case R.id.sbDispBri:
				tmp = getResources().getString(R.string.disp_bri);
				tvDispBri.setText(tmp + ": " + progress + "/255");
				break;
			case R.id.sbDispCont:
				tmp = getResources().getString(R.string.disp_cont);
				tvDispCont.setText(tmp + ": " + progress + "/255");
				break;
			case R.id.sbDispSat:
				tmp = getResources().getString(R.string.disp_sat);
				tvDispSat.setText(tmp + ": " + progress + "/255");
				break;
		}
	}

	/**
	 * Nothing happens at drag start; the value is written only when the drag ends.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar sb)
	{

	}

	@Override
	public void onStopTrackingTouch(SeekBar sb)
	{
		// Writing once on release avoids a shell command for every intermediate position. Example:
		// releasing brightness at 100 writes 228 to kcal_val and shows the apply toast.
		int progress = sb.getProgress();
		switch (sb.getId())
		{
			case R.id.sbDispBri:
				SU.execAsync(App.Sh1, "echo " + (progress + 128) + " >/sys/devices/platform/kcal_ctrl.0/kcal_val");
				Utils.showToast(getResources().getString(R.string.apply_success), context);
				break;
			case R.id.sbDispCont:
				SU.execAsync(App.Sh1, "echo " + (progress + 128) + " >/sys/devices/platform/kcal_ctrl.0/kcal_cont");
				Utils.showToast(getResources().getString(R.string.apply_success), context);
				break;
			case R.id.sbDispSat:
				SU.execAsync(App.Sh1, "echo " + (progress + 128) + " >/sys/devices/platform/kcal_ctrl.0/kcal_sat");
				Utils.showToast(getResources().getString(R.string.apply_success), context);
				break;
		}
	}

}
