/*
 * Probes one network address to see whether a given node answers there, meant to run on its own
 * thread. Callers set the address, port, node ID and an optional start delay, then run it; run()
 * sends a status query naming the node ID and sets WasFound when the reply is "ok". Callers read
 * WasFound and hasFinished afterwards to collect the result.
 */
package com.fenvitec.darbanhomeandroid02;

import android.util.Log;

import java.net.InetAddress;

public class LocalModuleFinder implements Runnable {
    InetAddress inetAddress;
    /**
     * Default port used unless setPort is called before run().
     */
    int port = 5090;
    int nodeID = -1;
    boolean WasFound = false;
    boolean hasFinished = false;
    int delayInLaunch = 0;  // Milliseconds to wait before probing.

    public LocalModuleFinder() {
    }
    public void setDelayInLaunch(int delayInMS) {
        delayInLaunch = delayInMS;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public void setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }
    public void setNodeID(int nodeID) {
        this.nodeID = nodeID;
    }

    @Override
    public void run() {
        // Wait the launch delay, then ask the address for the node's status.
        try {
            Thread.sleep(delayInLaunch);
        } catch (InterruptedException e) {
            // An interrupt during the delay ends the probe early, so hasFinished stays false and
            // WasFound stays false.
            return;
        }
        if (inetAddress.toString().equals("/192.168.10.21")) {
            Log.i("LocalModuleFinder", inetAddress.toString());
        }
        String resp = DarbaanCommandPacket.getStringResponse(inetAddress, port, "check status: node id = " + nodeID, 0,0);
        // The match ignores case, so "OK" also counts as found; every other reply leaves WasFound
        // false.
        if (resp.equalsIgnoreCase("ok")) {
            WasFound = true;
            Log.i("LocalModuleFinder", "Found at: " + inetAddress.toString());
        } else {
            if (inetAddress.toString().equals("/192.168.10.21"))
            Log.i("LocalModuleFinder", inetAddress.toString() + " Not Found!!!");
        }
        hasFinished = true;
    }
}
