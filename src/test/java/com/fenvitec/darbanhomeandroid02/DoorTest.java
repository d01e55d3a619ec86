/*
 * Checks finding the stored unit, its camera stream and the door through MainActivity. Most tests
 * use found, which stores node 7, starts a unit with two ids and waits for StreamView. One test
 * instead makes the unit answer as another node and expects the app to keep retrying.
 */
package com.fenvitec.darbanhomeandroid02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

/** Jobs 3 to 5: find the stored unit, its camera stream, the door. */
public class DoorTest extends AppTest {

    @Test
    public void storedDeviceIsFoundAndTheHomeTabSelected() throws Exception {
        found("Admin");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_view).getVisibility());
        // A positive session id is expected once the unit is found.
        assertTrue(activity.mSessionID > 0);
        assertEquals(NODE, activity.devices.getCurrent().getId());

        click(R.id.enroll_tab_button);
        shadowOf(activity).clickMenuItem(R.id.manage_devices);
        // Back from the device list, after the enroll tab was chosen, must still reselect the home
        // tab once the stream returns.
        activity.onBackPressed();
        waitFor(() -> activity.currentFrag instanceof StreamView);
        assertEquals(R.id.darbaan_home_tab_button,
                ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getSelectedItemId());
    }

    @Test
    public void aUnitWithAnotherNodeIdIsNotFound() throws Exception {
        store("Admin", NODE);
        startUnit("");
        // Set after startUnit, this makes the unit answer as node 8 while the stored device is 7.
        unit.nodeId = NODE + 1;
        start();
        String retrying = activity.getString(R.string.retryingToConnect);
        waitFor(() -> retrying.equals(text(R.id.find_device_message_tv)));
        assertTrue(activity.currentFrag instanceof FindDevice);
        // The logo background is expected to be set while the app retries.
        assertTrue(activity.findViewById(R.id.find_device_logo_iv).getBackground() != null);
    }

    @Test
    public void framesReachTheCameraViewAndThenTheOpenButtonShows() throws Exception {
        found("Admin");
        ImageView cam = activity.findViewById(R.id.stream_view_cam_iv);
        waitFor(() -> cam.getDrawable() != null);
        // The test expects the open button only after a frame has reached the camera view.
        waitFor(() -> activity.findViewById(R.id.stream_view_open_b).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.stream_view_progress_pb).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stream_view_message_tv).getVisibility());
    }

    @Test
    public void openUnlocksTheDoorOrTellsItWasDeniedAndTheStreamResumes() throws Exception {
        found("Admin");
        waitFor(() -> activity.findViewById(R.id.stream_view_open_b).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.stream_view_open_b).performClick();
        assertTrue(activity.mDoorUnlockPB.isShowing());
        waitFor(() -> dialogText().equals("The door was unlocked!"));
        // The progress dialog closes once the unit's answer is shown.
        assertTrue(!activity.mDoorUnlockPB.isShowing());

        ImageView cam = activity.findViewById(R.id.stream_view_cam_iv);
        Drawable before = cam.getDrawable();
        // A new drawable after the unlock shows that frames are flowing again.
        waitFor(() -> cam.getDrawable() != before);

        // Later unlock requests are answered "denied", which the app must turn into the refusal
        // message.
        unit.door = "denied";
        waitFor(() -> activity.findViewById(R.id.stream_view_open_b).getVisibility() == View.VISIBLE);
        click(R.id.stream_view_open_b);
        waitFor(() -> dialogText().equals("I'm sorry but you can't unlock the door right now."));
    }
}
