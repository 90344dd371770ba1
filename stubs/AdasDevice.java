// Stand-in for the ADAS camera device, to try the SDK on this machine; it is not the device.
// Listens on 127.0.0.1 port 9001 and, for each client, sends the frames that FILE lists for
// "connect", prints every frame it receives, and answers each request with the frames that FILE
// lists for the request's command id. FILE holds one frame a line: WHEN ID SUB DATAHEX, WHEN being
// "connect" or a command id; lines starting with # are comments. Frames are as the README gives them.
// Run: java stubs/AdasDevice.java stubs/replies.txt

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class AdasDevice {

    public static void main(String[] args) throws Exception {
        Map<String, List<byte[]>> replies = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 3 || f[0].startsWith("#")) {
                continue;
            }
            byte[] data = HexFormat.of().parseHex(f.length > 3 ? f[3] : "");
            replies.computeIfAbsent(f[0], k -> new ArrayList<>())
                    .add(frame(Integer.parseInt(f[1]), Integer.parseInt(f[2]), data));
        }
        try (ServerSocket server = new ServerSocket(9001, 5, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("device listening on 127.0.0.1:9001");
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client, replies)).start();
            }
        }
    }

    /** 1b, then id, sub, data and their XOR with 1b, 1e and 1c written 1c01, 1c02 and 1c03, then 1e. */
    static byte[] frame(int id, int sub, byte[] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(id);
        body.write(sub);
        body.writeBytes(data);
        int check = 0;
        for (byte b : body.toByteArray()) {
            check ^= b;
        }
        body.write(check);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1b);
        for (byte b : body.toByteArray()) {
            int i = List.of(0x1b, 0x1e, 0x1c).indexOf(b & 0xff);
            if (i >= 0) {
                out.write(0x1c);
            }
            out.write(i >= 0 ? i + 1 : b);
        }
        out.write(0x1e);
        return out.toByteArray();
    }

    static void serve(Socket client, Map<String, List<byte[]>> replies) {
        System.out.println("client connected");
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            send(out, replies.get("connect"));
            ByteArrayOutputStream body = null;
            for (int b; (b = in.read()) >= 0; ) {
                if (b == 0x1b) {
                    body = new ByteArrayOutputStream();
                } else if (body == null) {
                    continue;
                } else if (b == 0x1c) {
                    body.write(new int[]{0, 0x1b, 0x1e, 0x1c}[in.read() & 3]);
                } else if (b != 0x1e) {
                    body.write(b);
                } else if (body.size() >= 3) {
                    byte[] f = body.toByteArray();
                    String data = HexFormat.of().formatHex(f, 2, f.length - 1);
                    System.out.println("received " + (f[0] & 0xff) + " " + (f[1] & 0xff) + " " + data);
                    send(out, replies.get(String.valueOf(f[0] & 0xff)));
                    body = null;
                }
            }
        } catch (IOException e) {
            System.out.println("client: " + e.getMessage());
        }
        System.out.println("client gone");
    }

    static void send(OutputStream out, List<byte[]> frames) throws IOException {
        for (byte[] frame : frames == null ? List.<byte[]>of() : frames) {
            out.write(frame);
        }
    }
}
