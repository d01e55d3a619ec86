/*
 * Blocks a section of the app until the device reports an admin fingerprint. newInstance stores
 * the section name, session ID, node ID, address and port in the arguments, and onCreate copies
 * them into fields. A tap on the screen tells the host and starts a background thread that runs
 * run(), which sends "fps get auth" to the device and maps the reply either to a status message
 * through onChangeAuthMessage or, for "admin", to onAuthenticated with the section name.
 * pollerThread is set while a request is in progress, so extra taps do nothing; run() clears it at
 * the end, and onDetach interrupts it.
 */
package com.fenvitec.darbanhomeandroid02;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

// Use the {@link NoAccess#newInstance} factory method to
// create an instance of this fragment.
public class NoAccess extends Fragment implements Runnable {
    // the fragment initialization parameters
    private static final String ARG_AUTH_FOR = "param1";
    private static final String ARG_SESSION_ID = "param2";
    private static final String ARG_NODE_ID = "param3";
    private static final String ARG_INET_ADDRESS = "param4";
    private static final String ARG_INET_PORT = "param5";

    private String mAuthFor;
    /**
     * Stays -1 when the fragment is created without arguments.
     */
    private int mSessionID = -1;
    private int mNodeID = -1;
    private String mInetAddressStr = null;
    private int mInetPort;

    /**
     * Non-null while a fingerprint request is in progress; a tap checks it, so only one request
     * runs at a time.
     */
    Thread pollerThread;

    private EventListener mListener;

    public NoAccess() {
        // Required empty public constructor
    }

    public String getAuthFor() {
        return mAuthFor;
    }

    public static NoAccess newInstance(String authFor, int sessionID, int nodeID,
                                       String inetAdd, int inetPort) {
        NoAccess fragment = new NoAccess();
        Bundle args = new Bundle();
        args.putString(ARG_AUTH_FOR, authFor);
        args.putInt(ARG_SESSION_ID, sessionID);
        args.putInt(ARG_NODE_ID, nodeID);
        args.putString(ARG_INET_ADDRESS, inetAdd);
        args.putInt(ARG_INET_PORT, inetPort);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mAuthFor = getArguments().getString(ARG_AUTH_FOR);
            mSessionID = getArguments().getInt(ARG_SESSION_ID);
            mNodeID = getArguments().getInt(ARG_NODE_ID);
            mInetAddressStr = getArguments().getString(ARG_INET_ADDRESS);
            mInetPort = getArguments().getInt(ARG_INET_PORT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_no_access, container, false);
        // Inside the click listener "this" is the listener, so the fragment is captured here to
        // hand to the new Thread.
        final Runnable thisRunnable = this;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get a poller thread started (if not already running) and inform parent app
                if (pollerThread == null) {
                    // The host is told before the thread starts, so it gets the request before any
                    // status message.
                    mListener.onGetFPSAuthRequest();
                    pollerThread = new Thread(thisRunnable);
                    pollerThread.start();
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EventListener) {
            mListener = (EventListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EventListener");
        }
    }

    /**
     * Looks the views up in the whole activity rather than in this fragment's own view, and
     * because it changes views it has to run on the Android main thread.
     */
    public void changeMessage(String message, int resID) {
        ((TextView)getActivity().findViewById(R.id.no_access_message_tv)).setText(message);
        ((ImageView)getActivity().findViewById(R.id.no_access_logo_iv)).setBackgroundResource(resID);
    }

    @Override
    public void run() {
        mListener.onChangeAuthMessage("Please wait while I connect to your Darbaan",
                R.drawable.no_access_lock);
        final EventListener listener = mListener;   // Captured for the callback below and the answer: onDetach clears mListener.
        String resp = DarbaanCommandPacket.getLateStringResponse(mInetAddressStr, mInetPort, "fps get auth",
                mSessionID, mNodeID, 16000,
                new Runnable() { public void run() {
                    listener.onChangeAuthMessage("Kindly place your finger on Darbaan fingerprint sensor",
                            R.drawable.put_finger_on_fps); }
                });
        // Replies are compared exactly and case-sensitively; for example "No Match" falls through
        // to the final else branch.
        if (resp.equals("no match")) {
            listener.onChangeAuthMessage("The finger print could not be recognized. Tap to retry.",
                    R.drawable.fps_not_recognized);
        } else if (resp.equals("no finger")) {
            listener.onChangeAuthMessage("No finger print was detected. Tap to retry.",
                    R.drawable.bad_fps);
        } else if (resp.equals("user")) {
            listener.onChangeAuthMessage("You are not authorized to access this section. " +
                            "Tap to scan another fingerprint.",
                    R.drawable.no_access_lock);
        } else if (resp.equals("admin")) {
            // Only "admin" grants access; "user" is a recognised fingerprint that is still
            // refused.
            listener.onAuthenticated(mAuthFor);
        } else if (resp.equals("timeout")) {
            listener.onChangeAuthMessage("I'm having trouble connecting to your Darbaan," +
                    " tap to retry",
                    R.drawable.no_access_lock);
        } else {
            listener.onChangeAuthMessage("You cannot access this section. Tap to try biometric authentication.",
                    R.drawable.no_access_lock);
        }
        // Reached after every branch, so the next tap can start a new request.
        pollerThread = null;
    }

    /**
     * Implemented by the host activity, which shows the status messages and opens the section
     * after authentication.
     */
    public interface EventListener {
        public void onAuthenticated(String authFor);
        public void onGetFPSAuthRequest();
        public void onChangeAuthMessage(String message, int resID);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Interrupting the thread lets a request still waiting on the device end early.
        if( pollerThread != null)
            pollerThread.interrupt();
    }
}
