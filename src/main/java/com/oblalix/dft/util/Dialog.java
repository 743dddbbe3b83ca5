/*
 * Wraps one android.app.Dialog built from the app's own layouts: createProgressDialog makes a
 * non-cancelable dialog holding only a message, while createSimpleDialog fills a title, text, an
 * optional icon, an OK button and an optional Cancel button. Each create call replaces the held
 * dialog, so one of them must run before show, showWithBackground or close, which act on whichever
 * dialog was built last.
 */
package com.oblalix.dft.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblalix.dft.R;

import java.util.Objects;

public class Dialog {
    private final Context context;
    /**
     * Null until a create method runs, and overwritten by each later one.
     */
    private android.app.Dialog dialog;

    public Dialog(Context context) {
        this.context = context;
    }

    public void createProgressDialog(String text) {
        dialog = new android.app.Dialog(context);
        // The no-title feature has to be requested before setContentView adds content to the
        // window.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_dialog_layout);
        dialog.setCancelable(false);
        TextView dialogText = dialog.findViewById(R.id.lDialogText);
        dialogText.setText(text);
    }

    public void createSimpleDialog(Drawable dialogIcon, String title, String text, String dialogOkText, final View.OnClickListener dialogOkListener, String dialogCancelText, final View.OnClickListener dialogCancelListener) {
        dialog = new android.app.Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.simple_dialog_layout);
        ImageView dialogStatusIcon = dialog.findViewById(R.id.sd_statusIcon);
        TextView dialogTitle = dialog.findViewById(R.id.sd_title);
        TextView dialogText = dialog.findViewById(R.id.sd_dialogText);
        Button dialogCancel = dialog.findViewById(R.id.sd_dialogCancel);
        Button dialogOK = dialog.findViewById(R.id.sd_dialogOk);

        // A null cancel listener hides the Cancel button, leaving only OK.
        if (null == dialogCancelListener) {
            dialogCancel.setVisibility(View.GONE);
        } else {
            dialogCancel.setText(dialogCancelText);
            dialogCancel.setOnClickListener(dialogCancelListener);
        }

        dialogOK.setText(dialogOkText);
        dialogOK.setOnClickListener(dialogOkListener);

        // A null icon leaves the layout's own image in place.
        if (null != dialogIcon)
            dialogStatusIcon.setImageDrawable(dialogIcon);
        dialogTitle.setText(title);
        dialogText.setText(text);
    }

    public void show() {
        dialog.show();
        // The window is fetched after show, and its background is made transparent so that only
        // the layout's own drawing shows; requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
    }

    public void showWithBackground() {
        dialog.show();
    }

    public void close() {
        dialog.cancel();
    }
}
