/*
 * Click listener that forwards each click, together with values fixed when it was built, to
 * StatusFragment.onUpdateTopClicked. Its fields are final and set once in the constructor, so an
 * instance always passes the same resources, list string, flag, package name, text view and icon,
 * and only the clicked view varies between calls.
 */
package com.oblalix.dft.fragments;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public final class StatusFragmentClickListener implements View.OnClickListener {
    public final AppCompatTextView tvBloatApp;
    public final StatusFragment statusFragment;
    public final boolean isActive;
    public final Drawable dwIcon;
    public final Resources resources;
    public final String bloatList;
    public final String pkg;

    public StatusFragmentClickListener(StatusFragment statusFragment, Resources resources,
                                       String bloatList, boolean isActive, String pkg,
                                       AppCompatTextView tvBloatApp, Drawable dwIcon) {
        this.tvBloatApp = tvBloatApp;
        this.statusFragment = statusFragment;
        this.isActive = isActive;
        this.dwIcon = dwIcon;
        this.resources = resources;
        this.bloatList = bloatList;
        this.pkg = pkg;
    }

    @Override
    public final void onClick(View view) {
        statusFragment.onUpdateTopClicked(this.resources, this.bloatList, this.isActive, this.pkg, this.tvBloatApp,
                this.dwIcon, view);
    }
}
