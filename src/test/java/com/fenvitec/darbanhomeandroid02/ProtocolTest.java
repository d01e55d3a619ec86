/*
 * Tests the packet layer and the cipher without an activity. It covers packets sent and parsed
 * over loopback sockets, a packet whose bytes arrive in two writes, late answers from a unit or
 * from a one-request server, and the closing of each request's socket. It also checks the AES
 * block routine against a known vector and the padding check in Decrypt.
 */
package com.fenvitec.darbanhomeandroid02;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.Test;

import doorunit.DoorUnit;

public class ProtocolTest {

    @Test
    public void packetSentIsParsedOverASocketAndLateAnswerFollowsOk() throws Exception {
        // Port 0 lets the system choose a free port; the client connects before accept, which the
        // backlog of 1 allows.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket accepted = server.accept()) {
            byte[] data = {1, 2, 3, (byte) 200};
            // The command text is split at the colon into the command and comma-separated "key =
            // value" arguments, as the assertions below read it.
            new DarbaanCommandPacket("fps save: name = Sara Khan, role = admin", data, 4321, 7).Send(client);
            DarbaanCommandPacket received = DarbaanCommandPacket.Parse(accepted);
            assertEquals("fps save", received.getCom());
            assertEquals("Sara Khan", received.getArgs().get("name"));
            assertEquals("admin", received.getArgs().get("role"));
            assertEquals(4321, received.getSourceNodeID());
            assertEquals(7, received.getTargetNodeID());
            assertArrayEquals(data, received.getData());

            // the same packet again, its command arriving in two segments
            byte[] packet = new byte[16 + 48 + data.length];
            new DarbaanCommandPacket("fps save: name = Sara Khan, role = admin", data, 4321, 7).Send(client);
            // readFully takes the whole packet so that it can be sent back in two parts.
            new DataInputStream(accepted.getInputStream()).readFully(packet);
            // Only 40 bytes go first; Parse must keep reading until the rest, written 300 ms
            // later, arrives.
            accepted.getOutputStream().write(packet, 0, 40);
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                    accepted.getOutputStream().write(packet, 40, packet.length - 40);
                } catch (Exception e) {
                }
            }).start();
            received = DarbaanCommandPacket.Parse(client);
            assertEquals("Sara Khan", received.getArgs().get("name"));
            assertArrayEquals(data, received.getData());
        }

        DoorUnit unit = new DoorUnit("");
        unit.door = "denied";
        unit.start(5090);
        try {
            // The unit answers "denied" to an unlock, and getLateStringResponse returns that later
            // answer.
            assertEquals("denied", DarbaanCommandPacket.getLateStringResponse(
                    InetAddress.getByName("127.0.0.1"), 5090, "door unlock: role = User", 5, 1, 5000, null));
        } finally {
            unit.stop();
        }
    }

    @Test
    public void eachRequestClosesItsSocket() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            FutureTask<Boolean> plain = answer(server, "ok");
            // The helper's future tells whether the app closed the socket after taking the answer.
            assertEquals("ok", DarbaanCommandPacket.getStringResponse(
                    server.getInetAddress(), server.getLocalPort(), "check status: node id = 1", 0, 1));
            assertTrue(plain.get());
            FutureTask<Boolean> late = answer(server, "ok", "opened");
            // The server sends "ok" and then "opened"; the late request returns the second.
            assertEquals("opened", DarbaanCommandPacket.getLateStringResponse(
                    server.getInetAddress(), server.getLocalPort(), "door unlock: role = Admin", 5, 1, 5000, null));
            assertTrue(late.get());
        }
    }

    /** On its own thread: takes one request, sends the answers, then tells whether the app closed its end. */
    private static FutureTask<Boolean> answer(ServerSocket server, String... answers) {
        // read returns -1 once the client closes; if the client keeps it open, the 3000 ms timeout
        // throws, so get fails and the test with it.
        FutureTask<Boolean> task = new FutureTask<>(() -> {
            try (Socket socket = server.accept()) {
                DarbaanCommandPacket.Parse(socket);
                for (String answer : answers) new DarbaanCommandPacket(answer, null).Send(socket);
                socket.setSoTimeout(3000);
                return socket.getInputStream().read() == -1;
            }
        });
        new Thread(task).start();
        return task;
    }

    @Test
    public void aesMatchesTheFips197VectorAndDecryptRefusesAPaddingOutside1To16() throws Exception {
        int[] key = new int[16], plain = new int[16];
        for (int i = 0; i < 16; i++) {
            key[i] = i;
            plain[i] = i * 0x11;
        }
        AES_128 aes = new AES_128();
        aes.set_IV(0);
        int[] cipher = new int[32];
        // Sixteen bytes encrypt to 32, since a whole padding block of value 16 follows; only the
        // first block is compared.
        aes.do_aes_encrypt(plain, 16, cipher, key, 128);
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", hex(Arrays.copyOf(cipher, 16)));

        // "sixteen bytes: " plus one more space is exactly 16 bytes.
        byte[] text = "sixteen bytes: \u0020".getBytes("US-ASCII");
        assertArrayEquals(text, CommonFunctions.Decrypt(CommonFunctions.Encrypt(text)));
        for (byte last : new byte[]{0x20, 0}) {
            text[15] = last;
            // Under CBC the first ciphertext block decrypts on its own to text itself, so Decrypt
            // reads its last byte, 32 or 0, as the padding length and must refuse both.
            byte[] firstBlock = Arrays.copyOf(CommonFunctions.Encrypt(text), 16);
            try {
                CommonFunctions.Decrypt(firstBlock);
                throw new AssertionError("a block ending in " + last + " was accepted");
            } catch (InvalidKeyException expected) {
            }
        }
    }

    private static String hex(int[] values) {
        StringBuilder s = new StringBuilder();
        // Two lowercase hex digits per value.
        for (int v : values) s.append(String.format("%02x", v));
        return s.toString();
    }
}
