/*
 * Builds, sends and parses command packets exchanged with devices over TCP, with request/response
 * helpers on top. On the wire a packet is a 12-byte header encrypted to 16 bytes, then the command
 * text, then the data. Mode bits in the header say which parts are encrypted, and Send encrypts
 * the command but not the data. Parse reverses this and on any failure returns an empty packet
 * whose command is "", which the response helpers pass up as their failure value. getCom and
 * getArgs split commands of the form "name: key=value, key=value".
 */
package com.fenvitec.darbanhomeandroid02;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Random;

public class DarbaanCommandPacket {
    byte[] Data = null;
    /**
     * Every constructor overwrites these initial values with -1 or the given IDs; Send writes -1
     * as the 16-bit value 65535.
     */
    int TargetNodeID = 65535;
    int SourceNodeID = 65535;
    String CommandRaw;

    /**
     * Failure result of Parse: empty command, no data, and both node IDs -1.
     */
    public DarbaanCommandPacket() {
        Data = new byte[0];
        this.CommandRaw = "";
        this.SourceNodeID = -1;
        this.TargetNodeID = -1;
    }

    public DarbaanCommandPacket(String Command, byte[] Data) {
        if (Data == null) Data = new byte[0];
        this.Data = new byte[Data.length];
        for (int i = 0; i < Data.length; i++) {
            this.Data[i] = Data[i];
        }
        this.CommandRaw = Command;
        this.SourceNodeID = -1;
        this.TargetNodeID = -1;
    }


    public DarbaanCommandPacket(String Command, byte[] Data, int SourceNodeID, int TargetNodeID) {
        if (Data == null) Data = new byte[0];
        this.Data = new byte[Data.length];
        for (int i = 0; i < Data.length; i++) {
            this.Data[i] = Data[i];
        }
        this.CommandRaw = Command;
        this.SourceNodeID = SourceNodeID;
        this.TargetNodeID = TargetNodeID;
    }

    public byte[] getData() {
        return Data;
    }

    public String getCommandRaw() {
        return CommandRaw;
    }

    public int getTargetNodeID() {
        return TargetNodeID;
    }

    public void setTargetNodeID(int targetNodeID) {
        TargetNodeID = targetNodeID;
    }

    public int getSourceNodeID() {
        return SourceNodeID;
    }

    public void setSourceNodeID(int sourceNodeID) {
        SourceNodeID = sourceNodeID;
    }

    /**
     * Does nothing for a null socket and ignores write errors, so a caller learns of a failure
     * only when the following Parse returns an empty packet.
     */
    public void Send(Socket s) {

        if (s == null) return;
        byte[] Header = new byte[12];
        // Fields are little-endian, so source 0x1234 gives bytes 0x34, 0x12; only the low 16 bits
        // of each ID and of the command length fit.
        Header[0] = (byte) ((SourceNodeID >> (8 * 0)) & 0xFF);
        Header[1] = (byte) ((SourceNodeID >> (8 * 1)) & 0xFF);
        Header[2] = (byte) ((TargetNodeID >> (8 * 0)) & 0xFF);
        Header[3] = (byte) ((TargetNodeID >> (8 * 1)) & 0xFF);

        byte[] comm = CommandRaw.getBytes();
        // The header carries the command's plaintext byte length, and the receiver derives the
        // encrypted size with MinCipherLength.
        Header[4] = (byte) ((comm.length >> (8 * 0)) & 0xFF);
        Header[5] = (byte) ((comm.length >> (8 * 1)) & 0xFF);
        Header[6] = (byte) ((Data.length >> (8 * 0)) & 0xFF);
        Header[7] = (byte) ((Data.length >> (8 * 1)) & 0xFF);
        Header[8] = (byte) ((Data.length >> (8 * 2)) & 0xFF);
        Header[9] = (byte) ((Data.length >> (8 * 3)) & 0xFF);
        // Mode 1 sets only bit 0: the command is encrypted and the data is sent plain.
        Header[10] = 1;
        Header[11] = (byte) (new Random()).nextInt();

        // The 12 header bytes encrypt to exactly 16, the size Parse reads first.
        Header = CommonFunctions.Encrypt(Header);

        comm = CommonFunctions.Encrypt(comm);


        try {
            s.getOutputStream().write(Header);
            s.getOutputStream().write(comm);
            s.getOutputStream().write(Data);
        } catch (IOException e) {
        }
    }

    public static DarbaanCommandPacket Parse(Socket s) {
        return Parse(s, 5000);
    }

    public static DarbaanCommandPacket Parse(Socket s, int timeout) {
        int COMMAND_SIZE_OFFSET = 4;
        int MODE_OFFSET = 10;
        InputStream inputStream;
        try {
            inputStream = s.getInputStream();
        } catch (IOException e) {
            return new DarbaanCommandPacket();

        }
        try {
            s.setSoTimeout(2000);
        } catch (SocketException e) {
            return new DarbaanCommandPacket();
        }

        int expectedReadBytes = 16;
        byte[] Header_enc = new byte[expectedReadBytes];
        // timeout only bounds the wait for the 16 header bytes to be buffered; they are then taken
        // in a single read, and a short read fails the packet.
        if (!CommonFunctions.waitForBytes(inputStream, expectedReadBytes, timeout))
            return new DarbaanCommandPacket();
        int readBytes = 0, r;
        try {
            readBytes = inputStream.read(Header_enc, 0, expectedReadBytes);
        } catch (IOException e) {
            return new DarbaanCommandPacket();
        }

        if (readBytes < expectedReadBytes) {
            return new DarbaanCommandPacket();
        }
        byte[] Header_dec;

        try {
            Header_dec = CommonFunctions.Decrypt(Header_enc);
        } catch (InvalidKeyException e) {
            return new DarbaanCommandPacket();
        }

        // Java bytes are signed, so 256 is added to negative ones to read them unsigned: 0xFF,
        // stored as -1, becomes 255, and ID bytes 0xFF 0xFF give 65535.
        int sourceNodeID = (Header_dec[0] < 0 ? 256 : 0) + Header_dec[0] + 256 * ((Header_dec[1] < 0 ? 256 : 0) + Header_dec[1]);
        int targetNodeID = (Header_dec[2] < 0 ? 256 : 0) + Header_dec[2] + 256 * ((Header_dec[3] < 0 ? 256 : 0) + Header_dec[3]);

        int CommandLength = (Header_dec[COMMAND_SIZE_OFFSET] < 0 ? 256 : 0) + Header_dec[COMMAND_SIZE_OFFSET] + 256 * ((Header_dec[COMMAND_SIZE_OFFSET + 1] < 0 ? 256 : 0) + Header_dec[COMMAND_SIZE_OFFSET + 1]);

        int DataLength = (Header_dec[6] < 0 ? 256 : 0) + Header_dec[6] + 256 * ((Header_dec[7] < 0 ? 256 : 0) + Header_dec[7]) + 256 * 256 * ((Header_dec[8] < 0 ? 256 : 0) + Header_dec[8]) + 256 * 256 * 256 * ((Header_dec[9] < 0 ? 256 : 0) + Header_dec[9]);

        // Bit 0 of the mode byte marks an encrypted command, and bit 1 marks encrypted data.
        boolean CommandEnc = (((Header_dec[MODE_OFFSET] >> 0) & 1) == 1);
        boolean DataEnc = (((Header_dec[MODE_OFFSET] >> 1) & 1) == 1);
        byte[] Command;
        byte[] Data;
        // Encrypted parts occupy whole cipher blocks on the wire, so a 20-byte encrypted command
        // reads 32 bytes and an empty one reads 16, while empty data reads nothing.
        Command = new byte[(CommandEnc) ? CommonFunctions.MinCipherLength(CommandLength) : CommandLength];
        Data = new byte[(DataEnc && DataLength > 0) ? CommonFunctions.MinCipherLength(DataLength) : DataLength];
        try {
            // The per-read timeout in milliseconds grows with the buffer, so 32 bytes allow 532
            // ms.
            s.setSoTimeout(Command.length + 500);
        } catch (SocketException e) {
            return new DarbaanCommandPacket();
        }
        if (Command.length > 0) {
            try {
                // the bytes may come in more than one segment
                readBytes = 0;
                while (readBytes < Command.length && (r = inputStream.read(Command, readBytes, Command.length - readBytes)) > 0)
                    readBytes += r;
            } catch (IOException e) {
                return new DarbaanCommandPacket();
            }

            // The stream ending before the buffer fills fails the packet, and a stall past the
            // timeout fails it through the IOException path.
            if (readBytes < Command.length) {
                return new DarbaanCommandPacket();
            }
        }

        try {
            s.setSoTimeout(Data.length + 500);
        } catch (SocketException e) {
            return new DarbaanCommandPacket();
        }
        if (DataLength > 0) {
            try {
                readBytes = 0;
                while (readBytes < Data.length && (r = inputStream.read(Data, readBytes, Data.length - readBytes)) > 0)
                    readBytes += r;
            } catch (IOException e) {
                return new DarbaanCommandPacket();
            }

            if (readBytes < Data.length) {
                return new DarbaanCommandPacket();
            }
        }

        String CommandRaw;
        if (CommandEnc) {
            try {
                Command = CommonFunctions.Decrypt(Command);
            } catch (InvalidKeyException e) {
                return new DarbaanCommandPacket();
            }
        }
        if (DataEnc && DataLength > 0) {
            try {
                Data = CommonFunctions.Decrypt(Data);
            } catch (InvalidKeyException e) {
                return new DarbaanCommandPacket();
            }

        }
        // Decodes with the platform default charset, then strips trailing NUL characters.
        CommandRaw = new String(Command);
        while (CommandRaw.endsWith("\0"))
            CommandRaw = CommandRaw.substring(0, CommandRaw.length() - 1);
        return new DarbaanCommandPacket(CommandRaw, Data, sourceNodeID, targetNodeID);
    }

    /**
     * Returns the text before the first colon with surrounding spaces removed, or the whole
     * command when there is no colon, so "get var: var=session id" gives "get var".
     */
    public String getCom() {
        String CommandRaw = getCommandRaw();

        String Result = (CommandRaw.contains(":")) ? CommandRaw.substring(0, CommandRaw.indexOf(":")) : CommandRaw;
        Result = trimStr(Result);


        return Result;
    }

    /**
     * Removes only space characters from both ends; tabs and other whitespace stay.
     */
    private static String trimStr(String S) {
        while (S.length() > 0 && S.charAt(0) == ' ') S = S.substring(1);
        while (S.length() > 0 && S.charAt(S.length() - 1) == ' ')
            S = S.substring(0, S.length() - 1);
        return S;
    }

    /**
     * Splits the text after the first colon at each comma, and each piece at its first equals
     * sign, trimming spaces. So " var=session id, x" maps var to "session id" and x to "". A
     * repeated key keeps its last value, an empty piece adds an empty key, and a command with no
     * colon gives an empty dictionary.
     */
    public Dictionary<String, String> getArgs() {
        String CommandRaw = getCommandRaw();
        String ArgsRaw = (CommandRaw.contains(":")) ? CommandRaw.substring(CommandRaw.indexOf(":") + 1) : "";
        Dictionary<String, String> Result = new Hashtable<String, String>();
        while (ArgsRaw.length() > 0) {
            int i = (ArgsRaw.contains(",")) ? ArgsRaw.indexOf(",") : ArgsRaw.length();
            String arg = ArgsRaw.substring(0, i);
            int e = (arg.contains("=")) ? arg.indexOf("=") : arg.length();
            String key = arg.substring(0, e);
            String value = arg.substring(Math.min(e + 1, arg.length()));
            Result.put(trimStr(key), trimStr(value));
            ArgsRaw = (ArgsRaw.contains(",")) ? ArgsRaw.substring(ArgsRaw.indexOf(",") + 1) : "";
        }
        return Result;
    }


    /**
     * Opens a new connection for one request and one reply, closes it, and returns the reply's
     * command text. Any failure returns "", because Parse's empty packet has an empty command.
     * serverNodeID becomes the packet's source and clientNodeID its target.
     */
    public static String getStringResponse(InetAddress addr, int port, String commandRaw, int serverNodeID, int clientNodeID) {
        String FailString = "";
        Socket s = CommonFunctions.getNewClient(addr, port);
        if (s == null) {
            return FailString;
        }
        DarbaanCommandPacket CommandToSend = new DarbaanCommandPacket(commandRaw, null, serverNodeID, clientNodeID);
        CommandToSend.Send(s);

        DarbaanCommandPacket CommandReceived = DarbaanCommandPacket.Parse(s);
        try {
            s.close();
        } catch (IOException e) {
        }
        return CommandReceived.getCommandRaw();
    }

    /**
     * Tries up to retries times, each on a fresh connection; retries of 0 or less returns ""
     * without trying.
     */
    public static String getStringResponse(InetAddress addr, int port, String commandRaw, int serverNodeID, int clientNodeID, int retries) {
        int n = 0;
        String Res;
        while (n < retries) {
            Res = getStringResponse(addr, port, commandRaw, serverNodeID, clientNodeID);
            if (!Res.equals("")) return Res;
            n++;
        }

        return "";
    }

    public static String getLateStringResponse(InetAddress addr, int port, String commandRaw, int serverNodeID, int clientNodeID, int timeout, Runnable runnable) {
        return getLateStringResponse(addr.getHostAddress(), port, commandRaw, serverNodeID, clientNodeID, timeout, runnable);
    }

    /**
     * Makes up to three connection attempts, then expects an "ok" packet before the answer, and
     * runnable runs on the calling thread between the two. Returns "Connection failed" when there
     * is no connection or no "ok". Returns "timeout" when the second Parse yields an empty
     * command, for example when no header arrives within timeout ms.
     */
    public static String getLateStringResponse(String host, int port, String commandRaw, int serverNodeID, int clientNodeID, int timeout, Runnable runnable) {
        Socket s = null;
        int t = 0;
        while (t < 3 && s == null) {
            s = CommonFunctions.getNewClient(host, port);
            t++;
        }
        if (s == null) {
            return "Connection failed";
        }
        try {
            DarbaanCommandPacket CommandToSend = new DarbaanCommandPacket(commandRaw, null, serverNodeID, clientNodeID);
            CommandToSend.Send(s);

            // the device first acknowledges with "ok", then sends the actual answer
            DarbaanCommandPacket OKPack = DarbaanCommandPacket.Parse(s);
            if (!OKPack.getCommandRaw().equals("ok")) return "Connection failed";
            if (runnable != null) runnable.run();
            DarbaanCommandPacket DataPack = DarbaanCommandPacket.Parse(s, timeout);
            return (DataPack.getCommandRaw().equals("")) ? "timeout" : DataPack.getCommandRaw();
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    public static String getStringResponse(String host, int port, String commandRaw, int serverNodeID, int clientNodeID, int retries) {
        int n = 0;
        String Res;
        while (n < retries) {
            Res = getStringResponse(host, port, commandRaw, serverNodeID, clientNodeID);
            if (!Res.equals("")) return Res;
            n++;
        }

        return "";
    }

    public static String getStringResponse(String host, int port, String commandRaw, int serverNodeID, int clientNodeID) {
        InetAddress addr;
        if (host.startsWith("/"))
            host = host.substring(1);
        try {
            addr = InetAddress.getByName(host);
        } catch (UnknownHostException x) {
            return "";
        }

        return getStringResponse(addr, port, commandRaw, serverNodeID, clientNodeID);
    }


}
