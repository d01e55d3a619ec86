/*
 * Static helpers for talking to devices: finding the phone's IPv4 address, AES-128 encryption and
 * decryption of byte blocks with the global key and IV from gConstants, polling input streams,
 * opening TCP sockets and fetching a session ID. Encrypt pads data to whole 16-byte blocks, and
 * Decrypt strips that padding using the last plaintext byte. MinCipherLength predicts the size
 * Encrypt produces, so stream readers know how many bytes to take. Failures come back as null,
 * false or short counts rather than exceptions, except from Decrypt.
 */
package com.fenvitec.darbanhomeandroid02;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.util.Enumeration;

public class CommonFunctions {

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
     * none exists or enumeration fails.
     */
    public static InetAddress GetLocalIPAddress() {

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() &&
                            inetAddress instanceof Inet4Address) {
                        String ip = inetAddress.getHostAddress();
                        Log.e("IP address", "" + ip);
                        return InetAddress.getByName(ip);
                    }
                }
            }
        } catch (SocketException ex) {

            Log.e("Exception: GetIPAddress", ex.toString());
        } catch (UnknownHostException ex) {
            Log.e("Exception: GetIPAddress", ex.toString());

        }
        return null;
    }


    public static byte[] Encrypt(byte[] d) {
        byte[] MyKey = gConstants.DarbanGlobalKey;
        int N = d.length;

        AES_128 a = new AES_128();
        a.set_IV(gConstants.DarbanGlobalIV);
        // l is the length past the last whole block, and a full extra block is added when l is 0,
        // so 12 bytes give 16 and 16 bytes give 32; there is always room for padding.
        int l = d.length % 16;
        // round the length up to be multiples of 16s.
        int[] EncText = new int[(l == 0) ? N + 16 : N + (16 - l)];
        try {


            a.do_aes_encrypt(AES_128.toIntArray(d), N, EncText, AES_128.toIntArray(MyKey), 128);

            Decrypt(AES_128.toByteArray(EncText));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return AES_128.toByteArray(EncText);
    }

    /**
     * Matches the size Encrypt produces: one block below 16, otherwise the next multiple of 16
     * strictly above l, so 16 and 20 both give 32.
     */
    public static int MinCipherLength(int l) {
        if (l < 16) return 16;
        else return ((l / 16) + 1) * 16;
    }

    public static byte[] Decrypt(byte[] E) throws InvalidKeyException {
        byte[] MyKey = gConstants.DarbanGlobalKey;
        int E_l = E.length;
        AES_128 a = new AES_128();
        a.set_IV(gConstants.DarbanGlobalIV);
        int[] DecText = new int[E_l];
        a.do_aes_decrypt(AES_128.toIntArray(E), E_l, DecText, AES_128.toIntArray(MyKey), 128);
        for (int i = 0; i < DecText.length; i++) {
            if (DecText[i] < 0) DecText[i] += 256;
        }
        // A padding count outside 1..16 is invalid and is reported as InvalidKeyException, which
        // Parse turns into an empty packet.
        if (DecText[DecText.length - 1] > 16 || DecText[DecText.length - 1] < 1) throw new InvalidKeyException();
        // the last byte holds the padding length
        byte[] V = new byte[DecText.length - DecText[DecText.length - 1]];
        // With 16 decrypted bytes ending in 4, V keeps the first 12.
        for (int i = 0; i < V.length; i++) {
            V[i] = (byte) DecText[i];
        }
        return V;
    }


    /**
     * The timeout is in milliseconds, but only the 10 ms sleeps taken while nothing is buffered
     * count toward it, and each read asks only for bytes that available() reports. Returns the
     * bytes read, which are fewer than expected after a timeout, an IOException or an
     * interruption.
     */
    public static int ReceiveBytesFromIS(InputStream is, byte[] b, int expected, int timeout) {
        int i;
        int n = 0;
        int t = 0;
        while (n < expected && t < timeout) {
            try {
                if (is.available() > 0) {
                    i = (is.available() > expected - n) ? expected - n : is.available();
                    n += is.read(b, n, i);
                } else {
                    Thread.sleep(10);
                    t += 10;
                }
            } catch (IOException e) {
                break;
            } catch (InterruptedException e) {
                break;
            }
        }
        return n;
    }

    /**
     * Polls every 30 ms and then checks once more; with timeout 100 it sleeps at t = 100, 70, 40
     * and 10 before the final check.
     */
    public static boolean waitForBytes(InputStream is, int nbytes, int timeout) {
        int t = timeout;
        try {
            while (t > 0 && is.available() < nbytes) {
                Thread.sleep(30);

                t -= 30;
            }
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            return false;
        }

        try {
            return is.available() >= nbytes;
        } catch (IOException e) {
            return false;
        }
    }

    public static Socket getNewClient(String hostname, int port) {
        InetAddress addr;
        Socket s;
        // Drops the leading slash that InetAddress.toString() puts before a bare literal address.
        if (hostname.startsWith("/")) {
            hostname = hostname.substring(1);
        }
        try {
            addr = InetAddress.getByName(hostname);
        } catch (UnknownHostException x) {
            return null;
        }
        s = new Socket();
        try {
            s.setSoTimeout(2000);
        } catch (SocketException e) {
            return null;
        }
        try {
            s.connect(new InetSocketAddress(addr, port));
            return s;
        } catch (IOException e) {
            return null;
        }
    }

    public static Socket getNewClient(InetAddress addr, int port) {
        Socket s;
        s = new Socket();
        try {
            s.setSoTimeout(2000);
        } catch (SocketException e) {
            return null;
        }
        try {
            s.connect(new InetSocketAddress(addr, port));
            return s;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Repeats the request once a second until a positive ID arrives, and each round makes up to
     * retries attempts. An interrupt during the wait returns the last value, which is -1 if no
     * reply was parsed.
     */
    public static int getNewSessionID(InetEndPoint e, int NodeID, int retries) {

        int Res = -1;
        String RawRes = "";
        while (Res <= 0) {
            RawRes = DarbaanCommandPacket.getStringResponse(e.address, e.port, "get var: var=session id", 0, NodeID, retries);
            if (!RawRes.equalsIgnoreCase("")) Res = Integer.parseInt(RawRes);
            if (Res <= 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }

        return Res;
    }

}
