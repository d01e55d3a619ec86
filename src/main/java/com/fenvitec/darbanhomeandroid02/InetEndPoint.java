/*
 * Pairs an IP address with a port so one value carries a device endpoint.
 */
package com.fenvitec.darbanhomeandroid02;

import java.net.InetAddress;

public class InetEndPoint {
    public InetAddress address;
    public int port;

    public InetEndPoint(InetAddress address, int port)
    {
        this.address = address;
        this.port = port;
    }
}
