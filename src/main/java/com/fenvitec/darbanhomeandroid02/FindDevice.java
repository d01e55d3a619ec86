/*
 * Searches the local network for the device in a background loop and reports the first address
 * that answers. onCreate starts run() on finderThread; each round reads the phone's IPv4 address,
 * creates a LocalModuleFinder for up to 250 neighbouring hosts sharing its first three octets plus
 * a few fixed and server-published addresses, and runs every finder on its own thread. The round
 * polls the finders every 500 ms; the first that has finished and found the device gets a session
 * ID through CommonFunctions.getNewSessionID and goes to the host via onDeviceFound, ending the
 * search. Otherwise unfinished finders are stopped, a retry message is posted and a new round
 * starts, until onDetach raises finderThreadInterrupted.
 */
package com.fenvitec.darbanhomeandroid02;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FindDevice#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FindDevice extends Fragment implements BackAbleFragment, Runnable {
    // the fragment initialization parameters
    private static final String ARG_ACCESS_TYPE = "AccessType";
    private static final String ARG_DEVICE_ID = "DeviceID";
    Thread finderThread;
    private String mAccessType;
    private int mDeviceID;
    private EventsListener mListener;
    /**
     * Volatile so the finder thread sees onDetach's write; it is checked at each loop step, while
     * Thread.interrupt wakes the thread from sleep.
     */
    volatile boolean finderThreadInterrupted = false;

    public FindDevice() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param AccessType access code type
     * @param DeviceID   the node id
     * @return A new instance of fragment FindDevice.
     */

    public static FindDevice newInstance(String AccessType, int DeviceID) {
        FindDevice fragment = new FindDevice();
        Bundle args = new Bundle();
        args.putString(ARG_ACCESS_TYPE, AccessType);
        args.putInt(ARG_DEVICE_ID, DeviceID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mAccessType = getArguments().getString(ARG_ACCESS_TYPE);
            mDeviceID = getArguments().getInt(ARG_DEVICE_ID);
        }

        // The search begins before any view exists; mListener and mDeviceID are already set,
        // because onAttach runs before onCreate and the arguments are read first.
        finderThread = new Thread(this);
        finderThread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_find_device, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EventsListener) {
            mListener = (EventsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EventListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The flag is set before the interrupt, so when the interrupt wakes the thread from a
        // sleep, the catch falls through to a check that already sees the flag and returns.
        finderThreadInterrupted = true;
        finderThread.interrupt();
    }

    @Override
    public void run() {

        int sleepInterval = 500;
        int millisToWaitForFindersToFinish = 5000; // the max time to wait for the threads to finish

        LocalModuleFinder[] finders = null;
        Thread[] threads = null;

        int myAddr[] = new int[4];
        InetAddress inetAddress;
        // kept for the messages: getContext() is null once the fragment has detached
        Context context = getContext();

        while (!finderThreadInterrupted) {
            try {
                inetAddress = CommonFunctions.GetLocalIPAddress();


                // With no local address, a no-connection message is posted and the round retries
                // after one second without scanning.
                if (inetAddress == null) {
                    mListener.onFindDeviceMessageChangeRequest(context.getString(R.string.noConnectionSuggestions), R.drawable.failed_search_for_device);
                    Thread.sleep(1000);
                    continue;
                }
                byte[] inetAddressBytes = inetAddress.getAddress();
                // Octets are stored unsigned: a byte of -64 becomes 192.
                for (int i = 0; i < 4; i++) {
                    myAddr[i] = inetAddressBytes[i];
                    if (myAddr[i] < 0)
                        myAddr[i] += 256;
                }

                // Example: a local last octet of 10 gives 0 to 250; 200 gives 75 to 255, only 181
                // addresses, because the end is capped at 255.
                int startSearchingBlock = Math.max(myAddr[3] - 125, 0); // search a block of 251 addresses around the local address
                int endSearchingBlock = Math.min(startSearchingBlock + 250, 255);
                int diffMillis = 0;
                boolean allFinished;

                if (startSearchingBlock < 0) startSearchingBlock = 1;
                if (endSearchingBlock > 255) endSearchingBlock = 255;

                List<LocalModuleFinder> lf = new ArrayList<>(); // creating a list of local module finders to search for available modules
                for (int j = startSearchingBlock; j <= endSearchingBlock; j++) {
                    // The phone's own address is not probed.
                    if (j == myAddr[3])
                        continue;
                    InetAddress adr = null;
                    try {
                        adr = InetAddress.getByAddress(new byte[]{(byte) myAddr[0], (byte) myAddr[1], (byte) myAddr[2], (byte) j});
                    } catch (UnknownHostException u) {
                        continue;
                    }
                    LocalModuleFinder lmf = new LocalModuleFinder();
                    lmf.inetAddress = adr;
                    lmf.nodeID = mDeviceID;

                    lf.add(lmf);
                }

                // fetching the dynamic device ip address published on the server
                String dynamicAddressIP = ""; // the dynamic device ip address gotten from server
                // Reads at most 100 bytes of the response body as the device address text; a read
                // of -1 gives a zero-length array, and any IOException keeps the initial value.
                // Connect and read limits are 10000 and 5000 ms.
                try {
                    URL url = new URL("http://device-address.example/app.htm");
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.setReadTimeout(5000 /* milliseconds */);
                    urlConnection.setConnectTimeout(10000 /* milliseconds */);
                    InputStream in = urlConnection.getInputStream();

                    int bufferSize = 1024 * 5;
                    byte[] buffer = new byte[1024];
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(in, bufferSize);
                    bufferedInputStream.available();
                    int amountOfBytesRead = bufferedInputStream.read(buffer, 0, 100);
                    bufferedInputStream.close();
                    byte[] ipAddrBytes = new byte[Math.max(amountOfBytesRead, 0)];
                    for (int i = 0; i < amountOfBytesRead; i++)
                        ipAddrBytes[i] = buffer[i];
                    dynamicAddressIP = new String(ipAddrBytes, "UTF-8");
                } catch (IOException i) { }

                /**
                 * manualIPAddresses are there in case the fetched device ip is wrong but the exact one is known
                 */
                String manualIPAddresses[] = new String[]{"", "", "10.0.2.2", dynamicAddressIP, ""}; // (ip 10.0.2.2 corresponds to debug with android studio emulators)
                int manualNodePorts[] = new int[]{5090, 5090, 5090, 5090, 5090};
                // Each fixed entry becomes a finder on port 5090; an entry equal to the fetched
                // address starts 3000 ms late, and a name that fails to resolve is skipped.
                for (int i = 0; i < manualIPAddresses.length; i++) {
                    try {
                        LocalModuleFinder lmf = new LocalModuleFinder();
                        if (manualIPAddresses[i].equals(dynamicAddressIP))
                            lmf.setDelayInLaunch(3000);
                        lmf.setInetAddress(InetAddress.getByName(manualIPAddresses[i]));
                        lmf.setNodeID(mDeviceID);
                        lmf.setPort(manualNodePorts[i]);
                        lf.add(lmf);
                        Log.d("FindDevice", "manual ip added: " + lmf.inetAddress.toString());
                    } catch (UnknownHostException unknown) {
                    }
                }

                // at this point the attainable finders are set from a mixture of manual and scanned ip addresses

                finders = new LocalModuleFinder[lf.size()];
                threads = new Thread[finders.length];

                for (int i = 0; i < lf.size(); i++)
                    finders[i] = lf.get(i);

                Log.i("FindDevice", "Starting threads");

                for (int i = 0; i < finders.length; i++) {
                    threads[i] = new Thread(finders[i]);
                    threads[i].start();
                }

                // Each pass checks the flag, scans all finders, then sleeps 500 ms; allFinished
                // stays true only when no finder is still running.
                do {
                    allFinished = true;
                    if (finderThreadInterrupted)
                        break;
                    // a finished finder that found the device is used right away, even while others are still running
                    for (int i = 0; i < finders.length; i++) {
                        if (!finders[i].hasFinished) {
                            allFinished = false;
                            continue;
                        }
                        // A finished finder that did not find the device is ignored and the scan
                        // moves on to the next.
                        if (!finders[i].WasFound)
                            continue;
                        Log.i("FindDevice", "Got found response");
                        int sID = -1;
                        // Retries without pause until a positive session ID arrives or the
                        // fragment detaches.
                        while (sID <= 0 && !finderThreadInterrupted)
                            sID = CommonFunctions.getNewSessionID(
                                    new InetEndPoint(finders[i].inetAddress, finders[i].port)
                                    , mDeviceID, 1);
                        if (!finderThreadInterrupted) {
                            // Returning ends run() and so the whole search; the listener is called
                            // on this finder thread.
                            mListener.onDeviceFound(finders[i].nodeID, new InetEndPoint(finders[i].inetAddress, finders[i].port), sID);
                            return;
                        }
                        // Reached only when detached mid-retry; the flag check below then ends the
                        // round.
                        break;
                    }
                    if (finderThreadInterrupted) // on second thought, checking again on if interrupted
                        break;
                    Thread.sleep(sleepInterval);
                    diffMillis += sleepInterval;
                    // Example: in the first round diffMillis passes 5000 after 11 sleeps (5500
                    // ms); the limit then rises to 10000 for later rounds, which wait 21 sleeps
                    // (10500 ms). diffMillis restarts at 0 each round.
                    if (diffMillis > millisToWaitForFindersToFinish) {
                        millisToWaitForFindersToFinish = 10000;
                        Log.e("FindDevice", "Force terminating threads");
                        for (int i = 0; i < finders.length; i++)
                            if (!finders[i].hasFinished) {
                                try {
                                    threads[i].stop();
                                } catch (Exception e) {
                                }
                                // Marked finished whether or not stop succeeded, so the poll can
                                // end this round.
                                finders[i].hasFinished = true;
                            }
                        allFinished = true;
                    }
                } while (!allFinished);
            } catch (InterruptedException ie) {
            }

            // A detach during the round ends the thread here; otherwise the next round waits 500
            // ms and posts the retry message.
            if (finderThreadInterrupted)
                return;
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {
                return;
            }

            // Posted on the finder thread after every round that ends without a match.
            mListener.onFindDeviceMessageChangeRequest(context.getString(R.string.retryingToConnect), R.drawable.failed_search_for_device);
        }

        // this part is for terminating the threads just in case they weren't terminated earlier
        if (threads != null)
            for (int i = 0; i < threads.length; i++)
                if (!finders[i].hasFinished) {
                    // Reached only when the while condition itself sees the flag, for example
                    // after the no-connection sleep; finder threads of the last round still
                    // running are stopped.
                    try {
                        threads[i].stop();
                    } catch (Exception e) {
                    }
                    finders[i].hasFinished = true;
                }
    }

    /**
     * Touches views through getActivity(), so it must run on the UI thread while the fragment is
     * attached.
     */
    public void changeMessage(String message, int imageResource) {
        ((TextView) getActivity().findViewById(R.id.find_device_message_tv)).setText(message);
        ((ImageView) getActivity().findViewById(R.id.find_device_logo_iv)).setBackgroundResource(imageResource);
    }

    /**
     * Implemented by the hosting context, which onAttach casts to it; both methods are called from
     * the finder thread.
     */
    public interface EventsListener {
        void onDeviceFound(int nodeID, InetEndPoint ie, int sessionID);

        void onFindDeviceMessageChangeRequest(String message, int resourceToUseAsImage);
    }
}
