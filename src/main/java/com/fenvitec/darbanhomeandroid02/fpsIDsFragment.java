/*
 * Fetches the fingerprint IDs stored on a Darbaan node and lists them. onCreate reads the session,
 * node, address and port, then starts a worker that sends "fps get ids" until it gets a usable
 * reply. The worker parses the reply into name, role and ID lists and hands each entry to the
 * host's EventListener, which can add it back through addIdsList. onCreateView builds the adapter,
 * which must exist before addIdsList or idDeleted is called, and onDetach clears the listener,
 * interrupts the worker and sets its volatile stop flag.
 */
package com.fenvitec.darbanhomeandroid02;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class fpsIDsFragment extends Fragment {

    private static final String ARG_SESSION_ID = "param1";
    private static final String ARG_NODE_ID = "param2";
    private static final String ARG_INET_ADDRESS = "param3";
    private static final String ARG_INET_PORT = "param4";

    /**
     * This is only ever 1 here, so onCreateView always picks the linear layout manager.
     */
    private int mColumnCount = 1;
    private int mSessionID = -1;
    private int mNodeID = -1;
    private String mInetAddressStr = null;
    private int mInetPort;

    fpsIDsRecyclerViewAdapter mAdapter;

    /**
     * Started once per onCreate and stopped through the flag and the interrupt in onDetach.
     */
    Thread idsRefreshThread;
    volatile boolean idsRefreshThreadInterrupted = false;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public fpsIDsFragment() {
    }

    public static fpsIDsFragment newInstance(int sessionid, int nodeid, String inetaddstr, int inetport) {
        fpsIDsFragment fragment = new fpsIDsFragment();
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
            mColumnCount = 1;
            mSessionID = getArguments().getInt(ARG_SESSION_ID);
            mNodeID = getArguments().getInt(ARG_NODE_ID);
            mInetAddressStr = getArguments().getString(ARG_INET_ADDRESS);
            mInetPort = getArguments().getInt(ARG_INET_PORT);
        }
        // Started once the arguments are read: the loop connects to mInetAddressStr.
        idsRefreshThreadInterrupted = false;
        idsRefreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                idsFetchLoop();
            }
        });
        idsRefreshThread.start();
    }

    /**
     * Called by the host for each delivered entry; mAdapter must already have been created by
     * onCreateView.
     */
    public void addIdsList(String name, String role, int id) {
        mAdapter.addItem(new FpsID(name, role, id));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Retries until a parsed list is delivered or the fragment is detached. An empty reply waits
     * one second, and an interrupt during that wait ends the loop. A non-empty reply without "end"
     * is retried at once, with no wait.
     */
    void idsFetchLoop() {
        String fp_ids_str = "";
        List<String> p_names = new ArrayList<String>();
        List<String> p_roles = new ArrayList<String>();
        List<String> p_ids = new ArrayList<String>();

        // Read here without a capture, so the first message goes to whatever listener is attached
        // when the thread runs.
        mListener.onFpsIdsMessage("Please wait a moment while I connect to your Darbaan...");
        while (true) {
            if (idsRefreshThreadInterrupted) break;
            // The Runnable captures mListener when the request is made, so it keeps a listener
            // even if onDetach later clears the field.
            fp_ids_str = DarbaanCommandPacket.getLateStringResponse(mInetAddressStr, mInetPort, "fps get ids", mSessionID, mNodeID, 16000, new Runnable() {
                final EventListener listener = mListener;

                @Override
                public void run() {
                    listener.onFpsIdsMessage("Please wait a moment while I connect to your Darbaan...");
                }
            });

            // Each reply is parsed from scratch, so the lists are cleared first.
            if (!fp_ids_str.equals("")) {
                p_names.clear();
                p_roles.clear();
                p_ids.clear();

                if (fp_ids_str.contains("end")) {
                    // entries look like "<role letter><id>><name>", separated by ';' and closed by "end"
                    while (true) {
                        if (!(fp_ids_str.length() > 0)) break;
                        String entry;
                        if (fp_ids_str.contains(";")) {
                            entry = fp_ids_str.substring(0, fp_ids_str.indexOf(";"));
                            fp_ids_str = fp_ids_str.substring(fp_ids_str.indexOf(";") + 1);
                        } else {
                            entry = fp_ids_str;
                            fp_ids_str = "";
                        }

                        // Parts after "end" are never read. For "a3>Ann;u7>Bob;x9>Eve;end", the
                        // first entry gives admin, id "3", name "Ann", and the second gives user,
                        // "7", "Bob". "x9>Eve" is skipped because its first letter is neither 'a'
                        // nor 'u'.
                        if (entry.equals("end")) break;

                        String role = "__null__";
                        if (entry.charAt(0) == 'a') role = "admin";
                        else if (entry.charAt(0) == 'u') role = "user";

                        String fp_id = entry.substring(1, entry.indexOf(">"));
                        String name = entry.substring(entry.indexOf(">") + 1);
                        // Entries whose name is "__null__" or whose role letter is unknown are
                        // skipped, which keeps the three lists the same length and in step by
                        // index.
                        if (!name.equals("__null__")) {
                            if (!role.equals("__null__")) {
                                p_roles.add(role);
                                p_names.add(name);
                                p_ids.add(fp_id);
                            }
                        }

                    }


                    // read once: onDetach may clear mListener while the items are delivered
                    final EventListener listener = mListener;
                    // When the listener is null the loop does not break; it goes around again and
                    // stops on the flag that onDetach set.
                    if (listener != null) {
                        // An empty result shows a hint to add prints; otherwise the message is
                        // cleared.
                        if (p_names.size() == 0) {
                            listener.onFpsIdsMessage("Use the add button to start adding new finger prints to your Darbaan.");
                        }
                        else {
                            listener.onFpsIdsMessage("");
                        }
                        for (int i = 0; i < p_names.size(); i++) {
                            // Each ID is parsed from the text between the role letter and '>'. An
                            // interrupt during the 50 ms pause between entries ends the method
                            // without calling onFPListComplete.
                            listener.onFPSIdsAdd(p_names.get(i), p_roles.get(i), Integer.parseInt(p_ids.get(i)));
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException ie) {
                                return;
                            }
                        }
                        listener.onFPListComplete();
                        break;
                    }
                } else {
                    continue;
                }
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fpsids_list, container, false);

        // onAttach runs before this, so the adapter gets the attached host as the listener for its
        // delete buttons.
        mAdapter = new fpsIDsRecyclerViewAdapter(mListener);
        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            recyclerView.setAdapter(mAdapter);
        }
        return view;
    }

    private EventListener mListener;

    public interface EventListener {
        void onFPSIdsAdd(String name, String role, int id);

        void onFpsIdsMessage(String message);

        void onFPListComplete();

        void deleteFPSID(FpsID fpsID);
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

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        idsRefreshThread.interrupt();
        idsRefreshThreadInterrupted = true;
    }

    /**
     * Removes the first list element equal to fpsID by equals and refreshes the list.
     */
    public void idDeleted(FpsID fpsID) {
        mAdapter.removeItem(fpsID);
    }
}
