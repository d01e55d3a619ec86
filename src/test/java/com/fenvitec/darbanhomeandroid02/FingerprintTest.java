/*
 * Checks the fingerprint screens: the admin-finger check that NoAccess asks of User devices, the
 * id list, deleting ids and enrolling new ones. found starts the unit with ids 1 "Owner" and 2
 * "Guest", so lists begin with two rows. Work runs on background threads, so helpers wait for rows
 * and for the NoAccess poller to end, and tests join the threads they leave running.
 */
package com.fenvitec.darbanhomeandroid02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Jobs 6 to 9: the fingerprint check, the id list, deleting and adding ids. */
public class FingerprintTest extends AppTest {

    List<String> rows() {
        // Each row as "name role"; with no list view the result is empty rather than an error.
        List<String> rows = new ArrayList<>();
        RecyclerView list = (RecyclerView) activity.mFpsIDsFrag.getView();
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.fps_id_name)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.fps_id_role)).getText());
        return rows;
    }

    void openList(int count) throws Exception {
        click(R.id.enroll_tab_button);
        // Waiting on the add button too keeps tests from tapping it before it shows.
        waitFor(() -> activity.currentFrag == activity.mFpsIDsFrag && rows().size() == count
                && activity.findViewById(R.id.fps_add_new_id_fab).getVisibility() == View.VISIBLE);
    }

    void tapNoAccess(String message) throws Exception {
        activity.mNoAccessFrag.getView().performClick();
        // A null pollerThread means the poll has ended, so the message is final before the next
        // tap.
        waitFor(() -> text(R.id.no_access_message_tv).equals(message) && activity.mNoAccessFrag.pollerThread == null);
    }

    /**
     * Static so that DevicesTest confirms its removal dialogs the same way.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aUserDeviceOpensTheAskedTabAfterAnAdminFinger() throws Exception {
        found("User");
        unit.auth = null;
        click(R.id.enroll_tab_button);
        activity.mNoAccessFrag.getView().performClick();
        Thread poller = activity.mNoAccessFrag.pollerThread;
        // Leaving for the home tab abandons the poll; joining it then shows that its end does not
        // pull the app off the stream.
        click(R.id.darbaan_home_tab_button);
        poller.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFrag instanceof StreamView);

        unit.auth = "admin";
        click(R.id.settings_tab_button);
        assertTrue(activity.currentFrag instanceof NoAccess);
        activity.mNoAccessFrag.getView().performClick();
        waitFor(() -> activity.currentFrag instanceof DeviceSettings);
        // An admin finger raises the stored role to Admin, so the enroll tab then opens the list
        // without another check.
        assertEquals("Admin", activity.devices.getCurrent().getAccessType());
        openList(2);
    }

    @Test
    public void theListShowsTheUnitsIdsOrTheHintWhenItHasNone() throws Exception {
        found("Admin");
        openList(2);
        // "a1>Owner;u2>Guest" yields "Owner admin" and "Guest user": the letter before each id
        // gives its role.
        assertEquals(List.of("Owner admin", "Guest user"), rows());
        unit.ids.clear();
        // Leaving the tab first makes the next visit reload the list from the unit.
        click(R.id.darbaan_home_tab_button);
        openList(0);
        assertEquals("Use the add button to start adding new finger prints to your Darbaan.", text(R.id.fps_ids_message_tv));
    }

    @Test
    public void deleteRemovesTheRowOrShowsTheErrorForAnIdTheUnitLacks() throws Exception {
        found("Admin");
        openList(2);
        ((RecyclerView) activity.mFpsIDsFrag.getView()).getChildAt(1).findViewById(R.id.fps_remove_b).performClick();
        assertTrue(dialogText().contains("\"Guest\""));
        confirm();
        waitFor(() -> rows().equals(List.of("Owner admin")));
        assertFalse(unit.ids.containsKey(2));

        // Id 1 is dropped from the unit only, so the app still lists it, the delete fails and the
        // row stays.
        unit.ids.remove(1);
        ((RecyclerView) activity.mFpsIDsFrag.getView()).getChildAt(0).findViewById(R.id.fps_remove_b).performClick();
        confirm();
        waitFor(() -> dialogText().equals("There was a problem deleting the id, please try again."));
        assertEquals(List.of("Owner admin"), rows());
    }

    @Test
    public void addEnrollsANewIdAndEndsWhenTheUnitIsFull() throws Exception {
        found("Admin");
        openList(2);
        click(R.id.fps_add_new_id_fab);
        assertTrue(activity.currentFrag instanceof addNewFpId);
        assertEquals(View.GONE, activity.findViewById(R.id.nav_view).getVisibility());
        ((TextView) activity.findViewById(R.id.new_id_name_et)).setText("Sara");
        // Ticking this box gives the new id the admin role, seen below as "Sara admin" and
        // "a>Sara".
        click(R.id.new_id_roll_cb);
        click(R.id.new_id_next_b);
        waitFor(() -> activity.<android.widget.ProgressBar>findViewById(R.id.new_id_progress).getProgress() > 20);
        waitFor(() -> dialogText().equals(activity.getString(R.string.new_id_success)));
        waitFor(() -> rows().contains("Sara admin"));
        // The new id is 3, following the unit's ids 1 and 2.
        assertEquals("a>Sara", unit.ids.get(3));
        // The bottom bar, hidden while adding, returns with the list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_view).getVisibility());

        // With capacity 3 and three ids held, the next enroll is refused and the app returns to
        // the list.
        unit.capacity = 3;
        click(R.id.fps_add_new_id_fab);
        ((TextView) activity.findViewById(R.id.new_id_name_et)).setText("Ali");
        click(R.id.new_id_next_b);
        waitFor(() -> dialogText().equals(activity.getString(R.string.new_id_no_memory)));
        waitFor(() -> activity.currentFrag == activity.mFpsIDsFrag);
        assertEquals(3, unit.ids.size());
    }

    @Test
    public void backOrCancelFromTheAddScreenReturnsToTheList() throws Exception {
        found("Admin");
        openList(2);
        click(R.id.fps_add_new_id_fab);
        activity.onBackPressed();
        waitFor(() -> activity.currentFrag == activity.mFpsIDsFrag && rows().size() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_view).getVisibility());

        for (boolean back : new boolean[]{true, false}) {
            click(R.id.fps_add_new_id_fab);
            ((TextView) activity.findViewById(R.id.new_id_name_et)).setText("Sara");
            click(R.id.new_id_next_b);
            Thread worker = activity.mAddNewFpsFrag.addNewIdThread;
            // Back and cancel are each tried while the enroll thread runs; joining the thread
            // first means its end has been handled before the wait.
            if (back) activity.onBackPressed();
            else activity.findViewById(R.id.new_id_cancel_b).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            worker.join();
            waitFor(() -> activity.currentFrag == activity.mFpsIDsFrag && rows().size() == 2);
        }
        // Neither cancelled enroll added an id.
        assertEquals(2, unit.ids.size());
    }

    @Test
    public void aRefusedNameSendsNothingAndANonAdminFingerIsTold() throws Exception {
        found("User");
        click(R.id.enroll_tab_button);
        unit.auth = "user";
        // Each refusal keeps the app on NoAccess with its own message.
        tapNoAccess("You are not authorized to access this section. Tap to scan another fingerprint.");
        unit.auth = "no match";
        tapNoAccess("The finger print could not be recognized. Tap to retry.");
        unit.auth = "no finger";
        tapNoAccess("No finger print was detected. Tap to retry.");
        assertTrue(activity.currentFrag instanceof NoAccess);

        unit.auth = "admin";
        activity.mNoAccessFrag.getView().performClick();
        waitFor(() -> activity.currentFrag == activity.mFpsIDsFrag && rows().size() == 2);
        click(R.id.fps_add_new_id_fab);
        // Each name is refused before enrolling starts: the next button stays and the thread is
        // never started, so it is still NEW.
        for (String name : new String[]{"", "Sara;K", "my fps"}) {
            ((TextView) activity.findViewById(R.id.new_id_name_et)).setText(name);
            click(R.id.new_id_next_b);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.new_id_next_b).getVisibility());
            assertEquals(Thread.State.NEW, activity.mAddNewFpsFrag.addNewIdThread.getState());
        }
    }
}
