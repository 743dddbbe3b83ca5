package com.oblalix.dft.fragments;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Holds the values given at construction and passes them, with the clicked view, to
 * StatusFragment.onUpdateTopClicked. All fields are final, so every click forwards the same
 * values.
 */
public final class StatusFragmentClickListener implements View.OnClickListener {
    public final AppCompatTextView textView;
    public final StatusFragment statusFragment;
    public final boolean flag;
    public final Drawable drawable;
    public final Resources resources;
    public final String firstString;
    public final String secondString;

    public StatusFragmentClickListener(StatusFragment statusFragment, Resources resources,
                                       String firstString, boolean flag, String secondString,
                                       AppCompatTextView textView, Drawable drawable) {
        this.textView = textView;
        this.statusFragment = statusFragment;
        this.flag = flag;
        this.drawable = drawable;
        this.resources = resources;
        this.firstString = firstString;
        this.secondString = secondString;
    }

    @Override
    public final void onClick(View view) {
        // Reads the field once into a local; the call behaves the same as using the field
        // directly.
        StatusFragment statusFragment = this.statusFragment;
        statusFragment.onUpdateTopClicked(this.resources, this.firstString, this.flag, this.secondString, this.textView,
                this.drawable, view);
    }
}
