/*
 * Runs the screen for enrolling a new fingerprint on a Darbaan node. The user types a name, picks
 * admin or user, and presses Next, which starts one worker thread. That thread repeats "fps make"
 * requests and reports progress through the host's EventListener. It then sends "fps save" with
 * the name and role, or "fps cancel" after a cancel, and finishes with newFpsIdCompleteOrCancel.
 * The UI thread and the worker share the volatile cancel flag and the name and role fields, which
 * are written before the thread starts; changeStyle needs onCreateView to have run first.
 */
package com.fenvitec.darbanhomeandroid02;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.Socket;

public class addNewFpId extends Fragment {

    /**
     * Bundle keys that newInstance uses to store the session, node, address and port, and that
     * onCreate uses to read them back.
     */
    private static final String ARG_SESSION_ID = "param1";
    private static final String ARG_NODE_ID = "param2";
    private static final String ARG_INET_ADDRESS = "param3";
    private static final String ARG_INET_PORT = "param4";

    /**
     * These stay at -1 and null when the fragment is created without arguments.
     */
    private int mSessionID = -1;
    private int mNodeID = -1;
    private String mInetAddressStr = null;
    private int mInetPort;

    /**
     * Built once in onCreate. A Thread can be started only once, so every start below is guarded
     * by a check for state NEW, and the fragment runs at most one enrollment.
     */
    Thread addNewIdThread;
    /**
     * Set from the UI thread by Cancel and onDetach and polled by the worker at the top of each
     * round; it is volatile so the worker sees the change.
     */
    volatile boolean addNewIdThreadInterrupted = false;

    View thisView;

    /**
     * Written by the Next handler before the thread starts, so the worker reads the values chosen
     * at that moment.
     */
    String name = "";
    String role = "user";

    private String blockCharacterSet = ":=,";
    /**
     * Returns "" to drop the inserted text and null to keep it. The whole inserted text is tested
     * as one substring of blockCharacterSet, so a single typed ':', '=' or ',' is dropped.
     */
    private InputFilter blockedCharsFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source != null && blockCharacterSet.contains(("" + source))) {
                return "";
            }
            return null;
        }
    };

    public addNewFpId() {
        // Required empty public constructor
    }

    /**
     * Passes the values through the arguments bundle, so they survive re-creation of the fragment.
     */
    public static addNewFpId newInstance(int sessionid, int nodeid, String inetaddstr, int inetport) {
        addNewFpId fragment = new addNewFpId();
        Bundle args = new Bundle();
        args.putInt(ARG_SESSION_ID, sessionid);
        args.putInt(ARG_NODE_ID, nodeid);
        args.putString(ARG_INET_ADDRESS, inetaddstr);
        args.putInt(ARG_INET_PORT, inetport);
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
        // The thread is only created here, not started; Next or Cancel starts it.
        addNewIdThread = new Thread(new Runnable() {
            @Override
            public void run() {
                addNewIdFunc();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_new_fp_id, container, false);
        thisView = view;
        // Progress 0 with affects_controls true gives the starting layout: controls shown and
        // progress bar hidden.
        mListener.onChangeAddFpsMessage(getActivity().getResources().getString(R.string.enter_fpid), R.drawable.fps_id_logo, 0, true);
        Button nextButton = view.findViewById(R.id.new_id_next_b);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText nameText = getActivity().findViewById(R.id.new_id_name_et);
                name = nameText.getText().toString();

                CheckBox role_cb = getActivity().findViewById(R.id.new_id_roll_cb);
                if (role_cb.isChecked()) {
                    role = "admin";
                } else {
                    role = "user";
                }

                // Accepts a name that is not empty and holds none of '=', ',', ':', ';', "__" or
                // "fps", and only when the thread has not started, so presses after a start do
                // nothing. The input filter also blocks ':', '=' and ','; the others are only
                // rejected here. Progress 1 then shows the bar and hides the controls.
                if (!(name.equals("") || name.contains("=") || name.contains(",") || name.contains(":") || name.contains("__") || name.contains(";") || name.contains("fps"))
                        && addNewIdThread.getState() == Thread.State.NEW) {
                    addNewIdThread.start();
                    mListener.onChangeAddFpsMessage(getActivity().getResources().getString(R.string.put_finger_on_sensor_for_reg), R.drawable.fps_id_logo, 1, false);
                }

            }
        });
        // This is the same EditText the Next handler reads the name from.
        EditText blocked_et = view.findViewById(R.id.new_id_name_et);
        blocked_et.setFilters(new InputFilter[]{blockedCharsFilter});

        Button cancelButton = view.findViewById(R.id.new_id_cancel_b);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If pressed before Next, the started thread sees this flag before its first
                // request, so no cancel packet is sent and the failure message is reported.
                addNewIdThreadInterrupted = true;
                // After Next the thread already runs and ends at its next round.
                if (addNewIdThread.getState() == Thread.State.NEW) addNewIdThread.start();
            }
        });

        return view;
    }

    /**
     * Each round sends "fps make" and then waits about a second. A reply "yes 25" gives
     * fp_progress 25 (the digits after index 4) and shows progress 28; at 60 or more the loop ends
     * and the save request goes out. "full" ends with the no-memory message, and ten other replies
     * in a row end with the failure message; any "yes" resets that count.
     */
    void addNewIdFunc() {
        // Kept for the whole run: onDetach clears mListener and getActivity() is null after it.
        final EventListener listener = mListener;
        // Read once here, while the activity is still attached.
        final Resources resources = getActivity().getResources();
        int fp_progress = 0;
        int fp_fail_counter = 0;
        // On cancel this takes the value of make_attempted: 0 means no round had finished, 1 means
        // the node may be mid-enrollment and must be told to cancel.
        int result_of_send = 1;
        // becomes 1 once the first make request round has finished
        int make_attempted = 0;
        while (true) {
            if (addNewIdThreadInterrupted) {
                result_of_send = make_attempted;
                break;
            }

            String make_id_result = DarbaanCommandPacket.getLateStringResponse(mInetAddressStr, mInetPort, "fps make", mSessionID, mNodeID, 21000, null);
            if (make_id_result.startsWith("yes")) {
                fp_fail_counter = 0;
                fp_progress = Integer.parseInt(make_id_result.substring(4));
                listener.onChangeAddFpsMessage(resources.getString(R.string.put_finger_on_sensor_for_reg), R.drawable.fps_id_logo, 3 + fp_progress, false);
                if (fp_progress >= 60) break;
            } else {
                if (make_id_result.equals("full")) {
                    // Marks the run as ended; the method returns right after reporting.
                    addNewIdThreadInterrupted = true;
                    listener.newFpsIdCompleteOrCancel(resources.getString(R.string.new_id_no_memory));
                    return;
                } else {
                    fp_fail_counter++;
                    if (fp_fail_counter >= 10) {
                        addNewIdThreadInterrupted = true;
                        listener.newFpsIdCompleteOrCancel(resources.getString(R.string.new_id_failed));
                        return;
                    }
                }
            }

            // An interrupt from onDetach only cuts the sleep short; the loop ends when it next
            // reads the flag.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
            make_attempted = 1;
        }

        if (!addNewIdThreadInterrupted) {
            // Sent only when the loop ended on progress 60 or more. The name and role go into the
            // command text as entered, and the name check above keeps the separators ':', '=' and
            // ',' out of it.
            String save_result = DarbaanCommandPacket.getLateStringResponse(mInetAddressStr, mInetPort, "fps save: name = " + name + ", role = " + role, mSessionID, mNodeID, 5000, null);
            if (save_result.equals("saved")) {
                listener.newFpsIdCompleteOrCancel(resources.getString(R.string.new_id_success));
            } else {
                listener.newFpsIdCompleteOrCancel(resources.getString(R.string.new_id_failed));
            }
        } else {
            // After at least one finished round, a fresh socket carries "fps cancel" and an empty
            // message is reported; a cancel before any round reports the failure text instead.
            if (result_of_send != 0) {
                Socket sock = CommonFunctions.getNewClient(mInetAddressStr, mInetPort);
                if (sock != null) {
                    DarbaanCommandPacket reply_message = new DarbaanCommandPacket("fps cancel", null, mSessionID, mNodeID);
                    reply_message.Send(sock);
                }
            }
            listener.newFpsIdCompleteOrCancel((result_of_send == 0 ? resources.getString(R.string.new_id_failed) : ""));
        }
    }


    private EventListener mListener;

    public interface EventListener {
        void newFpsIdCompleteOrCancel(String message);

        void onChangeAddFpsMessage(String new_message, int new_logo, int new_progress, boolean affects_controls);
    }

    /**
     * The host activity must implement EventListener; any other host throws here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EventListener) {
            mListener = (EventListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement EventListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        addNewIdThread.interrupt();
        addNewIdThreadInterrupted = true;
    }

    /**
     * Touches views, so it must be called on the main thread after onCreateView. affects_controls
     * true shows the Next button, name field and role checkbox, and false hides them. The bar
     * shows for any progress above 0 and turns indeterminate at exactly 100; 28, for example,
     * shows a determinate bar at 28.
     */
    public void changeStyle(String new_message, int new_logo, int new_progress, boolean affects_controls) {
        TextView message_tv = thisView.findViewById(R.id.new_id_message_tv);
        message_tv.setText(new_message);
        View logo_i = thisView.findViewById(R.id.new_id_logo_iv);
        logo_i.setBackgroundResource(new_logo);
        if (affects_controls) {
            View next_i = thisView.findViewById(R.id.new_id_next_b);
            next_i.setVisibility(View.VISIBLE);
            EditText name_et = thisView.findViewById(R.id.new_id_name_et);
            name_et.setVisibility(View.VISIBLE);
            CheckBox role_cb = thisView.findViewById(R.id.new_id_roll_cb);
            role_cb.setVisibility(View.VISIBLE);
        } else {
            View next_i = thisView.findViewById(R.id.new_id_next_b);
            next_i.setVisibility(View.GONE);
            EditText name_et = thisView.findViewById(R.id.new_id_name_et);
            name_et.setVisibility(View.GONE);
            CheckBox role_cb = thisView.findViewById(R.id.new_id_roll_cb);
            role_cb.setVisibility(View.GONE);
        }
        thisView.findViewById(R.id.new_id_progress).setVisibility(new_progress > 0 ? View.VISIBLE : View.GONE);
        ((ProgressBar) thisView.findViewById(R.id.new_id_progress)).setProgress(new_progress);
        ((ProgressBar) thisView.findViewById(R.id.new_id_progress)).setIndeterminate(new_progress == 100);
    }

}
