/*
 * Binds a list of ProfileHolder entries to cards that each have a switch, and treats the switches
 * as a single-choice group. A click updates the enabled flags in the shared list. setSystemProfile
 * then saves the chosen number in preferences and sends a shell command that records it and
 * restarts dftd. A progress dialog stays up until a short delay after that background work
 * returns.
 */
package com.oblalix.dft.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.oblalix.dft.App;
import com.oblalix.dft.R;
import com.oblalix.dft.util.Dialog;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.SU;

import java.util.List;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ViewHolder> {

    /**
     * Held by reference from the caller and changed in place by the click listener, so the
     * caller's list sees every flag change.
     */
    private final List<ProfileHolder> profileList;
    private final PreferenceManager preferenceManager;
    private final Context context;

    public ProfileAdapter(List<ProfileHolder> list, Context context) {
        this.profileList = list;
        this.context = context;
        preferenceManager = PreferenceManager.getInstance(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_card_layout, parent, false);
        return new ProfileAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ProfileHolder item = profileList.get(position);

        holder.profileTitle.setText(item.getProfileTitle());
        holder.profileText.setText(item.getProfileDesc());
        holder.profileIcon.setImageDrawable(item.getProfileIcon());
        // Sets the switch from the model on every bind, so a recycled view does not keep a
        // previous row's checked state.
        holder.profileSwitch.setChecked(item.isEnabled());

        // Uses a click listener rather than a check-change listener, so the setChecked call above
        // does not trigger it while binding.
        holder.profileSwitch.setOnClickListener(view -> {
            // Turning a card on clears every flag first, so only this item stays enabled. Turning
            // it off leaves no card enabled and applies BALANCE, without marking a BALANCE card as
            // on.
            if (!item.isEnabled()) {
                for (ProfileHolder holderItem: profileList) {
                    holderItem.setEnabled(false);
                }
                item.setEnabled(true);
                holder.profileSwitch.setChecked(true);
                setSystemProfile(item.getProfileType());
            } else {
                for (ProfileHolder holderItem: profileList) {
                    holderItem.setEnabled(false);
                }
                holder.profileSwitch.setChecked(false);
                setSystemProfile(ProfileHolder.TYPE.BALANCE);
            }
            // Redraws all rows so the other cards' switches show their cleared flags.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return profileList.size();
    }

    /**
     * Shows the dialog on the UI thread, maps and applies the type on a background thread, then
     * closes the dialog back on the UI thread.
     */
    private void setSystemProfile(ProfileHolder.TYPE type) {
        Dialog progressDialog = new Dialog(context);
        progressDialog.createProgressDialog(context.getString(R.string.applying_profile));
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                int prof;

                // The numbers follow the declaration order of TYPE; for example, GAMING gives 4.
                switch (type) {
                    case BATTERY:
                        prof = 0;
                        break;
                    case BATTBALANCE:
                        prof = 1;
                        break;
                    case BALANCE:
                        prof = 2;
                        break;
                    case PERFORMANCE:
                        prof = 3;
                        break;
                    case GAMING:
                        prof = 4;
                        break;
                    case SUPERGAMING:
                        prof = 5;
                        break;
                    default:
                        prof = 99;
                        break;
                }
                // Saved before the shell command is issued and not tied to its outcome.
                preferenceManager.saveInt("profile", prof);
                // For GAMING the command becomes "setprop persist.dft.profile 4;echo 4
                // >/dev/dftd/cur_profile; killall -9 dftd; /system/bin/dftd &". It persists the
                // value, writes it to that path, then kills dftd and relaunches it in the
                // background.
                SU.execAsync(App.Sh1, String.format("setprop persist.dft.profile %d;" +
                        "echo %d >/dev/dftd/cur_profile; killall -9 dftd; /system/bin/dftd &", prof, prof));

                return prof;
            }

            @Override
            protected void onPostExecute(Integer prof) {
                super.onPostExecute(prof);
                // onPostExecute runs on the UI thread, so this Handler posts to the main looper.
                // The list refreshes and the dialog closes 250 ms later.
                new Handler().postDelayed(() -> {
                    notifyDataSetChanged();
                    progressDialog.close();
                    if (prof == 99)
                        context.sendBroadcast(new Intent().setAction("android.dft.action.RESTART_APP"));
                }, 250);
            }
        }.execute();
    }

    /**
     * Looks up the card's child views once at creation, so binding does not repeat findViewById
     * calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final CardView profileCard;
        final ImageView profileIcon;
        final TextView profileTitle;
        final TextView profileText;
        final Switch profileSwitch;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            profileCard = itemView.findViewById(R.id.cardHolder);
            profileIcon = itemView.findViewById(R.id.profileIcon);
            profileTitle = itemView.findViewById(R.id.profileName);
            profileText = itemView.findViewById(R.id.profileDesc);
            profileSwitch = itemView.findViewById(R.id.profileSwitch);
        }
    }

}
