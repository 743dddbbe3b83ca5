/*
 * Checks the auto-debloat question shown on the first visit to home. firstHome clears the asked
 * flag so that the dialog appears, checks that the flag is set again once the dialog is shown, and
 * checks that the title and both buttons fit their text. Each test then taps one button.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.oblalix.dft.activities.TiledLinksActivity;
import com.oblalix.dft.services.DebloatService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FirstLaunchDialogTest extends AppTest {
    Dialog firstHome() {
        pastFirstRun(0);
        // Forcing the flag to false is what makes the dialog show on this launch.
        pref.saveBoolean("debloat_do_not_confirm_asked_on_first_launch", false);
        launch(null);
        followNext(TiledLinksActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(pref.getBool("debloat_do_not_confirm_asked_on_first_launch", false));
        for (int id : new int[]{R.id.sd_title, R.id.sd_dialogCancel, R.id.sd_dialogOk}) {
            TextView text = dialog.findViewById(id);
            // The first line's width must fit inside the view's width less its paddings, so none
            // of these texts is cut off.
            assertTrue("shown whole: " + text.getText(), text.getLayout().getLineWidth(0)
                    <= text.getWidth() - text.getTotalPaddingLeft() - text.getTotalPaddingRight());
        }
        return dialog;
    }

    @Test
    public void firstLaunchConfirmTurnsOnAutoDebloatAndChecks() {
        firstHome().findViewById(R.id.sd_dialogOk).performClick();
        assertTrue(pref.getBool("debloat_do_not_confirm", false));
        // Confirming must also start a debloat check.
        startedServiceEventually(DebloatService.class, "debloat_check");
    }

    @Test
    public void firstLaunchCancelOnlySaysSo() {
        Dialog dialog = firstHome();
        dialog.findViewById(R.id.sd_dialogCancel).performClick();
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        // Cancel must leave auto-debloat off and close the dialog after the toast.
        assertFalse(pref.getBool("debloat_do_not_confirm", false));
        assertFalse(dialog.isShowing());
    }
}
