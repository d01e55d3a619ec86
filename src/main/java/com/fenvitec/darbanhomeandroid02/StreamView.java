/*
 * Shows a live camera stream from a network node and lets the user trigger a door unlock from it.
 * onCreate starts two background threads that share the synchronized bmpBuffer. The fetch loop
 * connects over TCP, asks for the stream, reads length-prefixed frames in bursts and appends
 * decoded bitmaps to the buffer. The preview loop drains the buffer at a rate set by how full it
 * is and hands frames to the host through EventListener. The open button stops the fetch thread,
 * sends the unlock command, then restarts fetching unless onDetach has run; volatile flags tell
 * the loops to stop.
 */
package com.fenvitec.darbanhomeandroid02;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StreamView extends Fragment {
    /**
     * Bundle keys used by newInstance to store the arguments and by onCreate to read them back.
     */
    private static final String ARG_NODE_ID = "mNodeID";
    private static final String ARG_INET_ADDRESS = "IP";
    private static final String ARG_INET_PORT = "mPort";
    private static final String ARG_SESSION_ID = "mSessionID";

    private int mNodeID;
    private String mInetAddressStr;
    private int mInetPort;
    private int mSessionID;
    /**
     * Written by the fetch loop once it has resolved the host, and read by the unlock thread
     * through getInetAddress; it is null before that or when resolution fails.
     */
    InetAddress mInetAddress;
    Thread streamFetchThread;
    Thread streamPreviewThread;
    /**
     * The loops poll these flags between steps; interrupt() only wakes a sleeping or waiting
     * thread, and the flag decides whether it exits.
     */
    volatile boolean streamPreviewThreadInterrupted = false;
    volatile boolean streamFetchThreadInterrupted = false;
    /**
     * The fetch thread appends and trims this list and the preview thread consumes it; it never
     * holds more than 60 frames.
     */
    List<Bitmap> bmpBuffer = Collections.synchronizedList(new ArrayList<Bitmap>());
    /**
     * Moving average, in milliseconds, of the gap between decoded frames; the preview loop sleeps
     * this long while waiting for frames.
     */
    double avgFetchPeriod = 0;
    /**
     * Set by onDetach so that an unlock thread still running afterwards does not start a new fetch
     * thread.
     */
    volatile boolean dontResumeThreads = false;

    /**
     * An empty message hides the progress bar and text and shows the open button; any other text
     * shows the progress bar and message and hides the button.
     */
    public void showError(String message){
        if("".equals(message)){
            getActivity().findViewById(R.id.stream_view_progress_pb).setVisibility(View.GONE);
            getActivity().findViewById(R.id.stream_view_message_tv).setVisibility(View.GONE);
            getActivity().findViewById(R.id.stream_view_open_b).setVisibility(View.VISIBLE);
        }
        else{
            getActivity().findViewById(R.id.stream_view_progress_pb).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.stream_view_message_tv).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.stream_view_open_b).setVisibility(View.GONE);
            TextView tv = getActivity().findViewById(R.id.stream_view_message_tv);
            tv.setText(message);
        }
    }

    public StreamView() {
        // Required empty public constructor
    }

    /**
     * The values go into the argument Bundle rather than fields, so the fragment can be recreated
     * with them.
     */
    public static StreamView newInstance(int nodeID, String inetAddressStr, int inetPort, int sessionID) {
        StreamView fragment = new StreamView();
        Bundle args = new Bundle();
        args.putInt(ARG_NODE_ID, nodeID);
        args.putString(ARG_INET_ADDRESS, inetAddressStr);
        args.putInt(ARG_INET_PORT, inetPort);
        args.putInt(ARG_SESSION_ID, sessionID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults of 0 and null.
        if (getArguments() != null) {
            mNodeID = getArguments().getInt(ARG_NODE_ID);
            mInetAddressStr = getArguments().getString(ARG_INET_ADDRESS);
            mInetPort = getArguments().getInt(ARG_INET_PORT);
            mSessionID = getArguments().getInt(ARG_SESSION_ID);
        }
        // Copied into finals so the anonymous Runnable can capture them.
        final int nodeID = mNodeID;
        final String inetAddressStr = mInetAddressStr;
        final int sessionID = mSessionID;
        streamFetchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                streamFetchLoop(nodeID, inetAddressStr, sessionID);
            }
        });
        // Both threads start before any view exists and report only through mListener.
        streamFetchThread.start();
        streamPreviewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                streamPreviewLoop();
            }
        });
        streamPreviewThread.start();
    }
    InetAddress getInetAddress(){
        return mInetAddress;
    }
    /**
     * The host activity implements this; every call from this class except onOpeningDoorStarted is
     * made from a background thread.
     */
    public interface EventListener{
        public String onGetRole();
        public int onGetDeviceID();
        public void onOpeningDoorStarted();
        public void onOpeningDoorEnded(String response);
        public void newFrameAvailable(Bitmap bmp);
        public void onNewSessionID(int newSessionID);
        public void onStreamMessage(String msg);
        public int getSessionID();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root =  inflater.inflate(R.layout.fragment_stream_view, container, false);
        root.findViewById(R.id.stream_view_open_b).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onOpeningDoorStarted();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is set before interrupting so that each loop sees it as soon as
                        // it wakes.
                        streamFetchThreadInterrupted = true;
                        streamFetchThread.interrupt();
                        streamPreviewThread.interrupt();
                        Log.d("StreamView", "Thread interrupted");
                        int attemptCount = 0;
                        String resp = "";
                        // Up to three attempts; an empty reply, "Connection failed" or "timeout"
                        // is retried, and any other reply ends the loop.
                        while (attemptCount < 3){
                            attemptCount++;
                            resp = DarbaanCommandPacket.getLateStringResponse(getInetAddress(), mInetPort, "door unlock: role = "+ mListener.onGetRole(),mListener.getSessionID(),mListener.onGetDeviceID(),13000,null);
                            Log.d("StreamView", "resp = "+resp);
                            if( (!resp.equals("")) && (!resp.equals("Connection failed")) && (!resp.equals("timeout")) )
                                break;
                        }
                        // Known replies are turned into user messages, and any other reply is
                        // passed on unchanged.
                        if(resp.equals("opened"))
                            resp = "The door was unlocked!";
                        else if(resp.equals("denied"))
                            resp = "I'm sorry but you can't unlock the door right now.";
                        else if(resp.equals("no"))
                            resp = "I couldn't open the door. Please try again later";
                        // The preview thread was interrupted, but its flag was not set, so it
                        // keeps running and only the fetch thread is recreated here.
                        if(!dontResumeThreads){
                            // the old fetch loop ends before the flag lets a new one run
                            try {
                                streamFetchThread.join();
                            } catch (InterruptedException e) {
                            }
                            streamFetchThreadInterrupted = false;
                            // The restarted loop uses the session id from the arguments, not one
                            // later reported through onNewSessionID.
                            final int nodeID = StreamView.this.mNodeID;
                            final String inetAddressStr = mInetAddressStr;
                            final int sessionID = mSessionID;
                            streamFetchThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    streamFetchLoop(nodeID, inetAddressStr, sessionID);
                                }
                            });
                            streamFetchThread.start();
                        }
                        // Reached after every attempt, whatever the reply, and after the restart
                        // when one happens.
                        mListener.onOpeningDoorEnded(resp);
                    }
                }).start();
            }
        });
        return root;
    }
    void streamPreviewLoop(){
        while(!streamPreviewThreadInterrupted){
            // Waits until more than 5 frames are buffered; while avgFetchPeriod is still 0 the
            // sleep returns at once.
            while(bmpBuffer.size() <= 5){
                try {
                    Thread.sleep((int) avgFetchPeriod);
                } catch (InterruptedException e) {
                    if(streamPreviewThreadInterrupted)
                        return;
                }
            }
            // The delay shrinks as the buffer fills; integer division makes 6 frames give 333 ms
            // and 60 frames give 33 ms, which draws the stream down faster when it backs up.
            int waitTime = 1000 * 2 / bmpBuffer.size();
            Bitmap frame = bmpBuffer.get(0);
            // For node 1 the rate is drawn on the frame; with a wait of 333 ms, 1000 / 333 is 3 in
            // integer arithmetic.
            if(mNodeID == 1){
                frame = drawStringonBitmap(frame, "FPS = " + Math.round(1000 / waitTime), new Point(10,100), Color.BLACK, 255, 30, false);
            }
            // The oldest frame is shown first and then dropped.
            bmpBuffer.remove(0);
            mListener.newFrameAvailable(frame);

            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {

            }
        }
    }
    /**
     * Runs until the flag is set or an InterruptedException ends it; each pass of the outer loop
     * gets a session, connects, asks for the stream and reads bursts, and a failure closes the
     * socket and starts a new pass.
     */
    void streamFetchLoop(int nodeID, String inetAddressStr, int initialSessionID){
        mListener.onStreamMessage("starting stream...");
        InetAddress addr = null;
        if(inetAddressStr.startsWith("/"))
            inetAddressStr = inetAddressStr.substring(1);
        // A failed lookup leaves addr null, and that null is then passed to getNewClient.
        try {
            addr = InetAddress.getByName(inetAddressStr);
        } catch (UnknownHostException e) {
        }
        mInetAddress = addr;
        Socket streamSocket = null;
        int sessionID = initialSessionID;
        DarbaanCommandPacket dcp;
        mListener.onStreamMessage("Almost there...");
        while(true){
            try{
                if(streamFetchThreadInterrupted)
                    break;
                // A value of zero or below means there is no session; a new one is requested and
                // retried each second until it comes back positive, then reported to the host.
                if(sessionID <= 0){
                    sessionID = CommonFunctions.getNewSessionID(new InetEndPoint(mInetAddress, mInetPort), nodeID,1);
                    if(sessionID <= 0){
                        Thread.sleep(1000);
                        continue;
                    }
                    else
                        mListener.onNewSessionID(sessionID);
                }
                if(streamFetchThreadInterrupted)
                    break;
                streamSocket = CommonFunctions.getNewClient(addr, mInetPort);
                // No connection means waiting a second and starting the pass again.
                if(streamSocket == null){
                    Thread.sleep(1000);
                    continue;
                }
                streamSocket.setReceiveBufferSize(5000000);
                // Reads that block for more than 20 seconds throw, which is caught below and leads
                // to a retry.
                streamSocket.setSoTimeout(20 * 1000);
                dcp = new DarbaanCommandPacket("get stream", null, sessionID, nodeID);
                dcp.Send(streamSocket);
                dcp = DarbaanCommandPacket.Parse(streamSocket, 15000);
                // Any reply other than "ok" waits 2 seconds and starts a new pass.
                if(!dcp.getCom().equalsIgnoreCase("ok")){
                    Thread.sleep(2000);
                    continue;
                }
                int burstCount;
                // Falls back to 10 when there are no arguments or the value does not parse; a
                // missing key gives parseInt(null), which also throws NumberFormatException.
                if(!dcp.getArgs().isEmpty()){
                    try {
                        burstCount = Integer.parseInt(dcp.getArgs().get("burst count"));
                    } catch (NumberFormatException e) {
                        Log.e("StreamView", "Invalid burst count");
                        burstCount = 10;
                    }
                }
                else
                    burstCount = 10;
                InputStream is;
                boolean firstTime = true;
                is = streamSocket.getInputStream();
                // Each pass reads one burst of burstCount frames and then either asks for the next
                // burst or gives up on the session.
                while(true){
                    if(streamFetchThreadInterrupted)
                        break;
                    Log.d("StreamView", "starting burst");
                    boolean allReceived = false;
                    // startTime is reset after each decoded frame, so the average measures the gap
                    // between frames rather than the length of the burst.
                    long startTime = System.currentTimeMillis(), endTime, startOfBurstTime = System.currentTimeMillis();
                    for(int i = 0; i < burstCount; i++){
                        /*
                        Each frame is send as follows:
                            3 bytes representing the length of the frame
                            bytes of the frame
                        */
                        byte[] rawBytes = new byte[3];
                        // Fewer than 3 bytes within the timeout ends the burst early, which leaves
                        // allReceived false.
                        if(CommonFunctions.ReceiveBytesFromIS(is,rawBytes,3,15000) != 3){
                            is.available();
                            break;
                        }
                        if(streamFetchThreadInterrupted)
                            break;
                        int len = 0;
                        // The 3 bytes are an unsigned little-endian length, with 256 added to undo
                        // Java's signed bytes; for example bytes 16, 39, 0 give 16 + 39 × 256 =
                        // 10000, and -1 becomes 255.
                        len += ((rawBytes[0] < 0)?256:0 ) + rawBytes[0];
                        len += (((rawBytes[1] < 0)?256:0 ) + rawBytes[1]) * 256;
                        len += (((rawBytes[2] < 0)?256:0 ) + rawBytes[2]) * 256 * 256;
                        // An empty frame is skipped but still counts towards the burst
                        if(len > 0){
                            byte[] bmpBytes = new byte[len];
                            int count = CommonFunctions.ReceiveBytesFromIS(is,bmpBytes,len,10000);
                            // A short read stops the burst, and the code below treats it as
                            // incomplete.
                            if(count != len){
                                Log.e("StreamView", "Not all bytes were received: "+count);
                                break;
                            }
                            if(streamFetchThreadInterrupted)
                                break;
                            // Bytes that do not decode give null; that frame is dropped but still
                            // counts towards the burst.
                            Bitmap bmp = BitmapFactory.decodeByteArray(bmpBytes,0,len);
                            if(streamFetchThreadInterrupted)
                                break;
                            if(bmp != null){
                                long endTime2 = System.currentTimeMillis();
                                // With a weight of 0.02 the average starts at 0, so a 50 ms gap
                                // first gives 1.0 and a steady 50 ms gap slowly pulls it towards
                                // 50.
                                avgFetchPeriod = 0.98 * avgFetchPeriod + 0.02 * (endTime2 - startTime);
                                bmpBuffer.add(bmp);
                                // The buffer is capped at 60 frames by dropping the oldest ones.
                                while(bmpBuffer.size() > 60)
                                    bmpBuffer.remove(0);
                                startTime = System.currentTimeMillis();
                                // The first decoded frame of the connection clears the status
                                // message.
                                if(firstTime){
                                    mListener.onStreamMessage("");
                                    firstTime = false;
                                }
                            }
                        }
                        // True only when the loop reached the last index without breaking.
                        if(i == burstCount - 1)
                            allReceived = true;
                    }
                    if(allReceived){
                        // "next" asks the sender for the following burst on the same socket.
                        new DarbaanCommandPacket("next", null).Send(streamSocket);
                        endTime = System.currentTimeMillis();
                        Log.i("StreamView","Received: "+burstCount+ " in " + (endTime - startOfBurstTime) / 1000.0 + "s");
                    }
                    else{
                        Log.e("StreamView","Not all ended");
                        // An incomplete burst sends "stop stream" over a new connection and clears
                        // the session, so the next pass requests a fresh one.
                        dcp = new DarbaanCommandPacket("stop stream", null, sessionID, nodeID);
                        dcp.Send(CommonFunctions.getNewClient(addr, mInetPort));
                        sessionID = -1;
                        break;
                    }
                }
            } catch (SocketException e) {
                Log.e("StreamView", "Socket exception on stream thread");
            } catch (IOException e) {
                Log.e("StreamView", "IO exception on stream thread");
            } catch (InterruptedException e) {
                Log.e("StreamView", "Stream thread interrupted");
                break;
            } finally {
                // The socket is closed whichever way the pass ended.
                try {
                    if(streamSocket != null)
                        streamSocket.close();
                } catch (IOException e) {
                }
            }
            // Waits a second between passes unless a stop was requested, so that failures are not
            // retried in a tight loop.
            if(!streamFetchThreadInterrupted){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // On exit "stop stream" is sent with the last session id held, which may be -1.
        dcp = new DarbaanCommandPacket("stop stream", null, sessionID, nodeID);
        dcp.Send(CommonFunctions.getNewClient(addr, mInetPort));
        // The message is cleared only when the loop ended without the stop flag being set, as
        // after an InterruptedException.
        if(!streamFetchThreadInterrupted)
            mListener.onStreamMessage("");
    }
    private EventListener mListener;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement EventListener, or attaching fails at once.
        if (context instanceof EventListener) {
            mListener = (EventListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EventListener");
        }
    }
    @Override
    public void onDetach(){
        super.onDetach();
        if(!streamFetchThreadInterrupted){
            streamFetchThreadInterrupted = true;
            streamFetchThread.interrupt();
        }
        streamPreviewThreadInterrupted = true;
        streamPreviewThread.interrupt();
        dontResumeThreads = true;
    }
    /**
     * Touches a view of the activity, so it has to be called on the UI thread.
     */
    public void updateImage(Bitmap bmp){
        ((ImageView)getActivity().findViewById(R.id.stream_view_cam_iv)).setImageBitmap(bmp);
    }
    public static Bitmap drawStringonBitmap(Bitmap bitmap,String text, Point location,int color,int alpha,int size,boolean underline){
        // Works on a mutable ARGB_8888 copy, so the bitmap passed in is left unchanged.
        Bitmap alteredBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(alteredBitmap);
        canvas.drawBitmap(alteredBitmap,0f,0f,null);

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setTextSize(size);
        paint.setAntiAlias(true);
        paint.setUnderlineText(underline);
        // The y coordinate is the text baseline, so a y of 100 places the text above row 100.
        canvas.drawText(text,location.x,location.y,paint);

        return alteredBitmap;
    }

    /**
     * Stops only the fetch thread; the preview thread keeps waiting for frames.
     */
    public void StopStream() {
        streamFetchThreadInterrupted = true;
        streamFetchThread.interrupt();
    }
}
