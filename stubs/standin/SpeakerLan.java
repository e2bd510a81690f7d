// Stand-in for a speaker's local-network side (its firmware's LAN service, as galbetia.matrix.local calls it). On its
// address (127.0.0.1 in the tests: the phone side binds none of the speaker's ports) it answers the find
// broadcast (code 30 to UDP 7689) with code 31 to the phone's UDP 8689 {ip[4], Wi-Fi MAC[6], domain[2], physical id},
// and SoundBox's commands over TCP 9689 from the Speaker's state, in plain frames: {u16 len, u8 0, u8 0} then
// {version, msgId, code, 0, u16 content length, u16 CRC-16/XMODEM of content} and content. Closing it stops it.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class SpeakerLan implements Closeable {
    private final Speaker speaker;
    private final InetAddress ip;
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final Thread finder = new Thread(this::find), server = new Thread(this::serve);

    /** The speaker on the local network at ip. */
    public SpeakerLan(Speaker speaker, String ip) throws IOException {
        this.speaker = speaker;
        this.ip = InetAddress.getByName(ip);
        udp = new DatagramSocket(new InetSocketAddress(this.ip, 7689));
        try {
            tcp = new ServerSocket(9689, 5, this.ip);
        } catch (IOException e) {
            udp.close();
            throw e;
        }
        finder.start();
        server.start();
    }

    private void find() {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] req = read(new ByteArrayInputStream(buf, 0, p.getLength()));
                if (req[2] == 30) {
                    ByteBuffer out = ByteBuffer.allocate(12 + speaker.physicalId.length()).put(ip.getAddress());
                    for (String b : speaker.wifiMac.split(":")) {
                        out.put((byte) Integer.parseInt(b, 16));
                    }
                    out.putShort((short) (ByteBuffer.wrap(req, 8, 8).getLong() >>> 16)).put(speaker.physicalId.getBytes(StandardCharsets.UTF_8));
                    byte[] reply = frame(req[1], 31, out.array());
                    udp.send(new DatagramPacket(reply, reply.length, p.getAddress(), 8689));
                }
            } catch (IOException | RuntimeException e) { // 关闭, 或不是查找帧
            }
        }
    }

    private void serve() {
        while (!tcp.isClosed()) {
            try (Socket s = tcp.accept()) {
                byte[] req = read(s.getInputStream());
                JsonObject answer = speaker.answer(new JsonParser().parse(new String(req, 8, req.length - 8, StandardCharsets.UTF_8)).getAsJsonObject());
                if (answer != null) {
                    s.getOutputStream().write(frame(req[1], req[2] & 0xff, answer.toString().getBytes(StandardCharsets.UTF_8)));
                }
            } catch (IOException | RuntimeException e) { // 关闭, 或不认识的命令: 不回答
            }
        }
    }

    /** The part of a plain frame after its 4-byte head. */
    private static byte[] read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] body = new byte[data.readUnsignedShort()];
        data.readShort();
        data.readFully(body);
        return body;
    }

    private static byte[] frame(byte msgId, int code, byte[] content) {
        int crc = 0; // CRC-16/XMODEM
        for (byte b : content) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
        }
        return ByteBuffer.allocate(12 + content.length).putShort((short) (8 + content.length)).putShort((short) 0).put((byte) 0)
                .put(msgId).put((byte) code).put((byte) 0).putShort((short) content.length).putShort((short) crc).put(content).array();
    }

    /** Stops it: its ports are free when this returns (a socket that a thread waits on closes as that thread leaves). */
    @Override
    public void close() throws IOException {
        udp.close();
        tcp.close();
        try {
            finder.join();
            server.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
