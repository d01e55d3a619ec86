/*
 * Stand-in for the Darbaan door unit, a device that can't be had here. It answers the commands the
 * app sends on TCP port 5090, reading and writing packets with the app's own DarbaanCommandPacket,
 * and keeps a small state: the enrolled fingerprint ids, the settings string and a stream of PNG
 * frames that it draws itself. Not part of the app.
 */
package doorunit;

import com.fenvitec.darbanhomeandroid02.DarbaanCommandPacket;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Dictionary;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class DoorUnit {
    /** Settings: the node id it answers for, what the sensor reads, what the door does, how many ids fit. */
    public volatile int nodeId = 1;
    public volatile String auth = "admin";
    public volatile String door = "opened";
    public volatile int capacity = 20;
    public volatile int burstCount = 10;
    public volatile String settings = "settings;0;Darbaan;HomeWiFi;secret123;";
    /** Enrolled ids: id to {@code a} (admin) or {@code u} (user), then {@code >} and the name. */
    public final Map<Integer, String> ids = new TreeMap<>();

    private int lastSession = 0;
    private int progress = 0;
    private int frame = 0;
    /** Open streams, each with the session that asked for it. */
    private final Map<Socket, Integer> streams = new ConcurrentHashMap<>();
    private ServerSocket server;

    /** startIds: entries {@code <a|u><id>><name>} joined by ';', as "fps get ids" answers them. */
    public DoorUnit(String startIds) {
        for (String entry : startIds.split(";")) {
            if (entry.isEmpty()) continue;
            int id = Integer.parseInt(entry.substring(1, entry.indexOf('>')));
            ids.put(id, entry.charAt(0) + entry.substring(entry.indexOf('>')));
        }
    }

    public void start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    public void stop() throws IOException {
        server.close();
        for (Socket s : streams.keySet()) s.close();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DarbaanCommandPacket request = DarbaanCommandPacket.Parse(socket);
            String command = request.getCom();
            Dictionary<String, String> args = request.getArgs();
            if (command.equals("check status")) {
                reply(socket, args.get("node id").equals(Integer.toString(nodeId)) ? "ok" : "not this node");
            } else if (command.equals("get var")) {
                reply(socket, Integer.toString(newSession()));
            } else if (command.equals("get stream")) {
                stream(socket, request.getSourceNodeID());
            } else if (command.equals("stop stream")) {
                for (Map.Entry<Socket, Integer> stream : streams.entrySet())
                    if (stream.getValue() == request.getSourceNodeID()) stream.getKey().close();
            } else {
                String answer = answer(command, args);
                if (answer != null) {
                    reply(socket, "ok");
                    reply(socket, answer);
                }
            }
        } catch (IOException | RuntimeException e) {
            // the app went away; nothing to answer
        }
    }

    private synchronized int newSession() {
        return ++lastSession;
    }

    /** The late answer to a command, or null for one that gets no answer. */
    private synchronized String answer(String command, Dictionary<String, String> args) {
        switch (command) {
            case "door unlock":
                return door;
            case "fps get auth":
                return auth;
            case "fps get ids":
                StringBuilder list = new StringBuilder();
                for (Map.Entry<Integer, String> id : ids.entrySet())
                    list.append(id.getValue().charAt(0)).append(id.getKey()).append(id.getValue().substring(1)).append(';');
                return list.append("end").toString();
            case "fps make":
                if (ids.size() >= capacity) return "full";
                progress = progress >= 60 ? 20 : progress + 20;
                return "yes " + progress;
            case "fps save":
                if (ids.size() >= capacity) return "full";
                int free = 1;
                while (ids.containsKey(free)) free++;
                ids.put(free, (args.get("role").equals("admin") ? "a" : "u") + ">" + args.get("name"));
                progress = 0;
                return "saved";
            case "fps cancel":
                progress = 0;
                return null;
            case "fps delete id":
                return ids.remove(Integer.parseInt(args.get("id"))) != null ? "deleted" : "no such id";
            case "get device settings":
                return settings;
            case "save device settings":
                settings = "settings;" + args.get("concatinated");
                return "saved";
            default:
                return null;
        }
    }

    /** Bursts of frames, each after a "next", until the app stops asking or sends "stop stream". */
    private void stream(Socket socket, int session) throws IOException {
        reply(socket, "ok: burst count = " + burstCount);
        streams.put(socket, session);
        try {
            OutputStream out = socket.getOutputStream();
            do {
                for (int i = 0; i < burstCount; i++) {
                    byte[] png = nextFrame();
                    out.write(new byte[]{(byte) png.length, (byte) (png.length >> 8), (byte) (png.length >> 16)});
                    out.write(png);
                }
                out.flush();
            } while (DarbaanCommandPacket.Parse(socket, 20000).getCom().equals("next"));
        } finally {
            streams.remove(socket);
        }
    }

    /** A 64x48 PNG whose bar moves one step on each frame. */
    private synchronized byte[] nextFrame() throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.ORANGE);
        g.fillRect(frame++ % 64, 0, 8, 48);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void reply(Socket socket, String text) {
        new DarbaanCommandPacket(text, null).Send(socket);
    }

    /**
     * Starts the stand-in on port 5090. Settings as system properties: node (1), auth (admin),
     * door (opened), capacity (20), ids ("a1>Owner").
     */
    public static void main(String[] args) throws IOException {
        DoorUnit unit = new DoorUnit(System.getProperty("ids", "a1>Owner"));
        unit.nodeId = Integer.getInteger("node", 1);
        unit.auth = System.getProperty("auth", unit.auth);
        unit.door = System.getProperty("door", unit.door);
        unit.capacity = Integer.getInteger("capacity", unit.capacity);
        unit.start(5090);
        System.out.println("Door unit stand-in for node " + unit.nodeId + " listening on port 5090");
    }
}
