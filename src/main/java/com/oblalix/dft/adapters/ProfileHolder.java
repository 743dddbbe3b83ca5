/*
 * Mutable data for one profile card: the icon, title, description, enabled flag and TYPE.
 * ProfileAdapter reads these fields to bind each card and rewrites the enabled flag to keep a
 * single selection.
 */
package com.oblalix.dft.adapters;

import android.graphics.drawable.Drawable;

public class ProfileHolder {

    private TYPE profileType;
    private Drawable profileIcon;
    private String profileTitle;
    private String profileDesc;
    /**
     * ProfileAdapter's switch listener flips this flag, and after any click at most one item in
     * the list is true.
     */
    private boolean isEnabled;

    public ProfileHolder(Drawable profileIcon, String profileTitle, String profileDesc, boolean isEnabled, TYPE type) {
        this.profileIcon = profileIcon;
        this.profileTitle = profileTitle;
        this.profileDesc = profileDesc;
        this.isEnabled = isEnabled;
        this.profileType = type;
    }

    public TYPE getProfileType() {
        return profileType;
    }

    public void setProfileType(TYPE profileType) {
        this.profileType = profileType;
    }

    public Drawable getProfileIcon() {
        return profileIcon;
    }

    public void setProfileIcon(Drawable profileIcon) {
        this.profileIcon = profileIcon;
    }

    public String getProfileTitle() {
        return profileTitle;
    }

    public void setProfileTitle(String profileTitle) {
        this.profileTitle = profileTitle;
    }

    public String getProfileDesc() {
        return profileDesc;
    }

    public void setProfileDesc(String profileDesc) {
        this.profileDesc = profileDesc;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    /**
     * ProfileAdapter maps each constant to a fixed number by name in its switch. Reordering these
     * constants therefore does not change the values it saves or sends to the shell.
     */
    public enum TYPE {
        BATTERY,
        BATTBALANCE,
        BALANCE,
        PERFORMANCE,
        GAMING,
        SUPERGAMING

    }



}
