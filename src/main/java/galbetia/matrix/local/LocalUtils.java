/*
 * Byte helpers for LAN frames: slice a ByteBuffer, read big-endian bytes as a long, and address a
 * UDP packet to broadcastAddress.
 */
package galbetia.matrix.local;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class LocalUtils {
    // 广播目标, 回环测试时可改为127.x地址(回环没有广播)
    public static String broadcastAddress = "255.255.255.255";

    static byte[] iterateBytes(ByteBuffer buffer, int length) {
        byte[] bytes = new byte[length];
        // Throws BufferUnderflowException if fewer than length bytes remain; SecuritySession turns
        // that into a MatrixError.
        buffer.get(bytes);
        return bytes;
    }

    // 大端
    static long parseLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            // Example: {0x01, 0xff} gives 0x01ff = 511. The mask stops 0xff from sign-extending to
            // -1.
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    static DatagramPacket formatBroadcast(byte[] data, int port) throws IOException {
        return new DatagramPacket(data, data.length, InetAddress.getByName(broadcastAddress), port);
    }
}
