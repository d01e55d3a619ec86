/*
 * Edits a device's working mode, name, Wi-Fi SSID and Wi-Fi password, and exchanges them with the
 * device as one semicolon-separated string. The three text fields drop typed ':', '=' or ','
 * through blockedCharsFilter. The save button checks each field with stringIsRight before handing
 * "<mode id>;<name>;<ssid>;<password>;" to the host through EventListener. onAttach must bind the
 * host as listener first, since every later callback goes through mListener, and it then asks the
 * host on a background thread to fetch settings. fetchSettings and saveSettings query the device
 * through DarbaanCommandPacket.getLateStringResponse and report through the listener, while
 * settingsUpdate writes a received string back into the views.
 */
package com.fenvitec.darbanhomeandroid02;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DeviceSettings#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DeviceSettings extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_SESSION_ID = "param1";
    private static final String ARG_NODE_ID = "param2";
    private static final String ARG_INET_ADDRESS = "param3";
    private static final String ARG_INET_PORT = "param4";

    /**
     * Session and node IDs stay -1 and the address null until onCreate finds arguments; all four
     * values go with every device command below.
     */
    private int mSessionID = -1;
    private int mNodeID = -1;
    private String mInetAddressStr = null;
    private int mInetPort;
    private EventListener mListener;

    /**
     * Characters the input filter rejects, matched as a substring (see blockedCharsFilter).
     */
    private String blockCharacterSet = ":=,";

    private InputFilter blockedCharsFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start,
                                   int end, Spanned dest, int dstart, int dend) {

            // contains tests whether the whole inserted text is a substring of ":=,", so typing
            // ':' is replaced by nothing, but pasting "a:b" is not a substring and passes
            // unchanged; stringIsRight still rejects it on save. Returning null keeps the input as
            // typed.
            if (source != null && blockCharacterSet.contains(("" + source))) {
                return "";
            }
            return null;
        }
    };

    public DeviceSettings() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DeviceSettings.
     */

    public static DeviceSettings newInstance(int sessionID, int nodeID, String inetAddressStr, int inetPort) {
        DeviceSettings fragment = new DeviceSettings();
        Bundle args = new Bundle();
        args.putInt(ARG_SESSION_ID, sessionID);
        args.putInt(ARG_NODE_ID, nodeID);
        args.putString(ARG_INET_ADDRESS, inetAddressStr);
        args.putInt(ARG_INET_PORT, inetPort);
        // Fragment arguments are kept when the system re-creates the fragment, which is why
        // onCreate reads the values back from the Bundle instead of this method setting fields.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSessionID = getArguments().getInt(ARG_SESSION_ID);
            mNodeID = getArguments().getInt(ARG_NODE_ID);
            mInetAddressStr = getArguments().getString(ARG_INET_ADDRESS);
            mInetPort = getArguments().getInt(ARG_INET_PORT);
        }
    }

    /**
     * Accepts only ASCII letters, digits, '_', ' ' and '.', so "My Home_1.2" passes while "café"
     * or "a:b" fails; an empty string passes because the loop never runs.
     */
    boolean stringIsRight(String s) {
        for (int i = 0; i < s.length(); i++)
            if (!(
                    (s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') ||
                            (s.charAt(i) >= 'a' && s.charAt(i) <= 'z')
                            || (s.charAt(i) >= '0' && s.charAt(i) <= '9') || (s.charAt(i) == '_' || s.charAt(i) == ' ' || s.charAt(i) == '.')
            ))
                return false;
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_settings, container, false);

        view.findViewById(R.id.device_settings_save_all_b).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checks run name, SSID, password in that order and stop at the first
                        // failure, reporting only that field's label; the save request goes out
                        // only when all three pass, e.g. "2;Hall;MyNet;pass123;" for mode id 2,
                        // with a trailing ';'.
                        if (!stringIsRight(((EditText) getActivity().findViewById(R.id.device_settings_devicename_et))
                                .getText().toString()))
                            mListener.onWrongString("Device Name");
                        else if (!stringIsRight(((EditText) getActivity().findViewById(R.id.device_settings_wifi_ssid_et))
                                .getText().toString()))
                            mListener.onWrongString("WiFi SSID");
                        else if (!stringIsRight(((EditText) getActivity().findViewById(R.id.device_settings_wifi_password_et))
                                .getText().toString()))
                            mListener.onWrongString("WiFi password");
                        else
                            mListener.onDeviceSettingsSaveRequest(Long.toString(((Spinner) getActivity().findViewById(R.id.device_setttings_working_modes_s)).getSelectedItemId())
                                    + ";" + ((EditText) getActivity().findViewById(R.id.device_settings_devicename_et))
                                    .getText().toString() + ";" + ((EditText) getActivity().findViewById(R.id.device_settings_wifi_ssid_et))
                                    .getText().toString() + ";" + ((EditText) getActivity().findViewById(R.id.device_settings_wifi_password_et))
                                    .getText().toString() + ";");
                    }
                }
        );

        ((EditText) view.findViewById(R.id.device_settings_devicename_et))
                .setFilters(new InputFilter[]{blockedCharsFilter});

        ((EditText) view.findViewById(R.id.device_settings_wifi_ssid_et))
                .setFilters(new InputFilter[]{blockedCharsFilter});

        ((EditText) view.findViewById(R.id.device_settings_wifi_password_et))
                .setFilters(new InputFilter[]{blockedCharsFilter});


        return view;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time if the host doesn't implement EventListener, so mListener is
        // non-null from here until onDetach.
        if (context instanceof EventListener) {
            mListener = (EventListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EventListener");
        }

        // Because the request runs on this worker, the host receives onFetchSettingsRequest off
        // the main thread.
        Thread fetchSettingsThread = new Thread( // a thread asking the listener to fetch the settings
                new Runnable() {
                    @Override
                    public void run() {
                        requestSettingsFetch();
                    }
                }
        );

        fetchSettingsThread.start();

    }

    private void requestSettingsFetch() {
        mListener.onFetchSettingsRequest();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // settingsUpdate and requestSettingsFetch read mListener directly, so they are only valid
        // between onAttach and onDetach.
        mListener = null;
    }

    public void settingsUpdate(String s) {
        // The -1 limit keeps trailing empty fields, so "2;Hall;MyNet;;" still has an entry at
        // index 4. Index 0 is skipped: ";2;Hall;MyNet;pw;" (a fetched reply with "settings" cut
        // off) splits into "", "2", "Hall", "MyNet", "pw", "" and the spinner goes to position 2;
        // fields[1] must parse as an int.
        String fields[] = s.split(";", -1);

        ((Spinner) getActivity().findViewById(R.id.device_setttings_working_modes_s)).setSelection(Integer.parseInt(fields[1]), true);
        ((EditText) getActivity().findViewById(R.id.device_settings_devicename_et)).setText(fields[2]);
        ((EditText) getActivity().findViewById(R.id.device_settings_wifi_ssid_et)).setText(fields[3]);
        ((EditText) getActivity().findViewById(R.id.device_settings_wifi_password_et)).setText(fields[4]);
        // The host learns the new name only after all views are filled.
        mListener.nameUpdated(fields[2]);
    }

    public void saveSettings(String concatinatedSettings) {
        // read once, before the wait: onDetach clears mListener
        final EventListener listener = mListener;

        // Runs on the calling thread with a 15000 ms limit and no thread of its own. Only the
        // exact reply "saved" counts as success; the listener then gets "settings;" plus the sent
        // string, which keeps the mode at index 1 after splitting, as settingsUpdate expects.
        String responseStr = DarbaanCommandPacket.getLateStringResponse(mInetAddressStr, mInetPort,
                "save device settings: concatinated = " + concatinatedSettings, mSessionID, mNodeID, 15000, null);
        if (!responseStr.equals("saved"))
            listener.onError();
        else
            listener.onDeviceSettingsReceived("settings;" + concatinatedSettings);

    }

    public void fetchSettings() {
        // read here, on the UI thread: onDetach clears mListener while the thread waits
        final EventListener listener = mListener;

        Thread settingsFetchingThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Six attempts (i from 0 to 5) of up to 10000 ms each; the first reply
                        // starting with "settings" wins and loses that 8-character prefix, so
                        // "settings;2;Hall;MyNet;pw;" is delivered as ";2;Hall;MyNet;pw;". onError
                        // fires only after all six miss, and both callbacks run on this worker
                        // thread.
                        for (int i = 0; i <= 5; i++) {
                            String responseStr = DarbaanCommandPacket.getLateStringResponse(mInetAddressStr, mInetPort,
                                    "get device settings", mSessionID, mNodeID, 10000, null);
                            if (responseStr.startsWith("settings"))
                            {
                                listener.onDeviceSettingsReceived(responseStr.substring(8));
                                return;
                            }
                        }
                        listener.onError();
                    }
                }
        );

        settingsFetchingThread.start();
    }

    /**
     * Implemented by the hosting context, which onAttach casts to it; onFetchSettingsRequest,
     * onDeviceSettingsReceived and onError are called from worker threads.
     */
    public interface EventListener {
        void onDeviceSettingsSaveRequest(String concatinatedSettings);

        void onFetchSettingsRequest();

        void onDeviceSettingsReceived(String s);

        void onError();

        void nameUpdated(String name);

        void onWrongString(String field);
    }
}
