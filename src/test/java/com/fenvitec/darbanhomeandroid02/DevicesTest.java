/*
 * Drives the device screens through MainActivity with stored devices and, for settings, a running
 * unit, checking both the screens and what was saved. stored() re-reads saved devices, so its
 * assertions cover persistence rather than the activity's memory. manage waits for the expected
 * row count before any row is touched.
 */
package com.fenvitec.darbanhomeandroid02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 10 to 13: device settings, managing stored devices, back navigation, persistence. */
public class DevicesTest extends AppTest {

    static DarbaanDeviceCollection stored() {
        DarbaanDeviceCollection devices = new DarbaanDeviceCollection();
        devices.recall(RuntimeEnvironment.getApplication());
        return devices;
    }

    View row(int index) {
        // The manage fragment's root view is the RecyclerView; getChildAt returns null past the
        // last row, which tests use to see that a row has gone.
        return ((RecyclerView) activity.mManageDarbaanDevicesFrag.getView()).getChildAt(index);
    }

    String rowText(int index) {
        // Name and code are joined by a space, so one comparison checks both.
        return ((TextView) row(index).findViewById(R.id.manage_access_codes_name)).getText() + " "
                + ((TextView) row(index).findViewById(R.id.manage_access_codes_code)).getText();
    }

    boolean isDefault(int index) {
        ImageButton box = row(index).findViewById(R.id.manage_access_codes_set_as_default_b);
        // The default row is recognised by the drawable its checkbox was created from.
        return shadowOf(box.getDrawable()).getCreatedFromResId() == R.drawable.ic_check_box_black_24dp;
    }

    void manage(int rows) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.manage_devices);
        waitFor(() -> activity.mManageDarbaanDevicesFrag.getView() != null
                && ((RecyclerView) activity.mManageDarbaanDevicesFrag.getView()).getChildCount() == rows);
    }

    void setSettings(String name, String ssid, String password) {
        ((TextView) activity.findViewById(R.id.device_settings_devicename_et)).setText(name);
        ((TextView) activity.findViewById(R.id.device_settings_wifi_ssid_et)).setText(ssid);
        ((TextView) activity.findViewById(R.id.device_settings_wifi_password_et)).setText(password);
    }

    @Test
    public void settingsAreReadSavedAndAFailedSaveIsTold() throws Exception {
        found("Admin");
        // Working mode 1, name Gate, network HomeNet and password secret123, expected in the
        // spinner and the three fields below.
        unit.settings = "settings;1;Gate;HomeNet;secret123;";
        click(R.id.settings_tab_button);
        waitFor(() -> text(R.id.device_settings_wifi_password_et).equals("secret123"));
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertEquals(1, ((Spinner) activity.findViewById(R.id.device_setttings_working_modes_s)).getSelectedItemPosition());
        assertEquals("Gate", text(R.id.device_settings_devicename_et));
        assertEquals("HomeNet", text(R.id.device_settings_wifi_ssid_et));
        // Reading the settings also renames the stored default device.
        assertEquals("Gate", stored().getCurrent().getName());
        waitFor(() -> activity.mDeviceSettingsPB == null);

        setSettings("Front Door", "Net_2", "pass.word");
        click(R.id.device_settings_save_all_b);
        waitFor(() -> activity.mDeviceSettingsPB == null);
        // The save sends the fields back in the same order, with the mode still 1.
        assertEquals("settings;1;Front Door;Net_2;pass.word;", unit.settings);
        assertEquals("Front Door", text(R.id.device_settings_devicename_et));
        assertEquals("Front Door", stored().getCurrent().getName());

        // With the unit stopped the save gets no answer, which must end in the general error
        // dialog.
        unit.stop();
        click(R.id.device_settings_save_all_b);
        waitFor(() -> dialogText().equals("An unexpected error has occurred. Please retry."));
    }

    @Test
    public void aRefusedFieldIsToldAndNothingIsSent() throws Exception {
        found("Admin");
        click(R.id.settings_tab_button);
        // Waiting for the name keeps the read from overwriting the values typed next.
        waitFor(() -> activity.mDeviceSettingsPB == null && !text(R.id.device_settings_devicename_et).isEmpty());
        setSettings("Front-Door", "Net_2", "pass.word");
        click(R.id.device_settings_save_all_b);
        assertEquals("Kindly correct the value you entered for Device Name", dialogText());
        // The hyphenated name is refused before sending, so the unit keeps its initial settings.
        assertEquals("settings;0;Darbaan;HomeWiFi;secret123;", unit.settings);
    }

    @Test
    public void theDeviceListSetsTheDefaultDeletesAndAddsDevices() throws Exception {
        store("Admin", 7, 9);
        start();
        manage(2);
        assertEquals("Unnamed Darbaan 7 Admin", rowText(0));
        assertTrue(isDefault(0) && !isDefault(1));
        row(1).findViewById(R.id.manage_access_codes_set_as_default_b).performClick();
        // The box moves the default to row 1 and saves it, as id 9 in storage confirms.
        waitFor(() -> isDefault(1) && !isDefault(0));
        assertEquals(9, stored().getCurrent().getId());

        click(R.id.manage_devices_add_new_fab);
        assertTrue(activity.currentFrag instanceof NewAccessCodeFragment);
        click(R.id.access_code_cancel_b);
        // Cancelling a new code returns to the list.
        waitFor(() -> activity.mManageDarbaanDevicesFrag.getView() != null && row(1) != null);

        row(1).findViewById(R.id.manage_access_codes_remove_b).performClick();
        assertTrue(dialogText().contains("\"Unnamed Darbaan 9\""));
        FingerprintTest.confirm();
        // Removing default device 9 leaves 7 as the only row and as the stored current device.
        waitFor(() -> row(1) == null && rowText(0).equals("Unnamed Darbaan 7 Admin"));
        assertEquals(1, stored().getCount());
        assertEquals(7, stored().getCurrent().getId());
        row(0).findViewById(R.id.manage_access_codes_remove_b).performClick();
        FingerprintTest.confirm();
        // With no device left the app shows the no-device screen, and cancelling a new code later
        // returns there.
        waitFor(() -> activity.currentFrag instanceof NoDevicePreview);
        assertEquals(0, stored().getCount());
        click(R.id.no_device_frag_add_new_iv);
        click(R.id.access_code_cancel_b);
        assertTrue(activity.currentFrag instanceof NoDevicePreview);
    }

    @Test
    public void backGoesUpOneLevelAndFinishesFromTheStream() throws Exception {
        found("Admin");
        manage(1);
        activity.onBackPressed();
        // Back from the list goes to FindDevice, which reaches the stream once the unit answers.
        assertTrue(activity.currentFrag instanceof FindDevice);
        manage(1);
        click(R.id.manage_devices_add_new_fab);
        activity.onBackPressed();
        // Back from the new-code screen returns to the same list fragment instance.
        assertTrue(activity.currentFrag == activity.mManageDarbaanDevicesFrag);
        activity.onBackPressed();
        waitFor(() -> activity.currentFrag instanceof StreamView);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedDevicesAndTheirDefaultOutliveTheActivity() throws Exception {
        store("User", 7, 9);
        start();
        manage(2);
        row(1).findViewById(R.id.manage_access_codes_set_as_default_b).performClick();
        // start() destroys the first activity, so what follows comes only from storage; with no
        // unit started the app stays on FindDevice.
        start();
        assertEquals(2, activity.devices.getCount());
        assertEquals(9, activity.devices.getCurrent().getId());
        assertEquals("User", activity.devices.getCurrent().getAccessType());
        assertTrue(activity.currentFrag instanceof FindDevice);
    }
}
