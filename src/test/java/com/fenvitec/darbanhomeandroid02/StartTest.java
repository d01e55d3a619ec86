/*
 * Starts MainActivity with nothing stored and walks the first-run path: the no-device screen, then
 * the access-code screen, which refuses a malformed code. It then tries both ways back, cancel and
 * the back key. The bottom navigation stays hidden while no device exists.
 */
package com.fenvitec.darbanhomeandroid02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void noDeviceScreenLeadsToAccessCodeWhichRefusesCodes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the fragment change posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFrag instanceof NoDevicePreview);
        assertEquals(View.GONE, activity.findViewById(R.id.nav_view).getVisibility());

        activity.findViewById(R.id.no_device_frag_add_new_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFrag instanceof NewAccessCodeFragment);

        ((TextView) activity.findViewById(R.id.access_code_given_code_et)).setText("ABCD-EFGH-JKLM-N");
        activity.findViewById(R.id.access_code_connect_b).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("not valid"));
        assertEquals(0, activity.devices.getCount());

        dialog.dismiss();
        activity.findViewById(R.id.access_code_cancel_b).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFrag instanceof NoDevicePreview);
        // Returning also shows the add image again.
        assertTrue(activity.findViewById(R.id.no_device_frag_add_new_iv).isShown());

        activity.findViewById(R.id.no_device_frag_add_new_iv).performClick();
        // Back from the access-code screen returns to the no-device screen, as cancel does.
        activity.onBackPressed();
        assertTrue(activity.currentFrag instanceof NoDevicePreview);
    }
}
