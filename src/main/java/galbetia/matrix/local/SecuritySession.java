/*
 * Wraps DeviceMessage frames for the LAN with optional AES. The outer frame is a 4-byte header
 * (unsigned big-endian body length, security type, one skipped byte) followed by the body. With no
 * key, encrypt returns toBytes() as is; otherwise it encrypts toBytes() minus its first four bytes
 * and puts a type-2 header in front. The decrypt methods read that frame and decrypt the body when
 * the type is 2. They then parse an inner header of version, message id, code, a skipped byte,
 * content length and CRC-16 ahead of the content, and reject a CRC mismatch with code 1999.
 */
package galbetia.matrix.local;

import galbetia.matrix.DeviceMessage;
import galbetia.matrix.MatrixError;
import galbetia.matrix.util.AesUtil;
import galbetia.matrix.util.Crc16Util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * 局域网帧的加解密 (帧格式见DeviceMessage), secType 0 = 明文, 2 = AES
 */
class SecuritySession {

    private final String aesKey;

    public SecuritySession(String aesKey) {
        this.aesKey = aesKey;
    }

    public byte[] encrypt(DeviceMessage deviceMessage) throws GeneralSecurityException {
        byte[] plain = deviceMessage.toBytes();
        if (aesKey == null) {
            return plain;
        }
        byte[] body = AesUtil.encrypt(Arrays.copyOfRange(plain, 4, plain.length), aesKey.getBytes());
        return ByteBuffer.allocate(body.length + 4).putShort((short) body.length).put((byte) 2).put((byte) 0).put(body).array();
    }

    public DeviceMessage decrypt(InputStream inputStream) throws IOException, GeneralSecurityException, MatrixError {
        DataInputStream in = new DataInputStream(inputStream);
        byte[] head = new byte[4];
        in.readFully(head);
        // Sizes the array to header plus body, e.g. a length field of 0x0010 gives 20 bytes. It
        // keeps the header at the front so decrypt(byte[]) can parse the frame from its start.
        byte[] data = Arrays.copyOf(head, 4 + (ByteBuffer.wrap(head).getShort() & 0xffff));
        in.readFully(data, 4, data.length - 4);
        return decrypt(data);
    }

    public DeviceMessage decrypt(byte[] data) throws GeneralSecurityException, MatrixError {
        return decrypt(data, aesKey);
    }

    public static DeviceMessage decrypt(byte[] data, String aesKey) throws GeneralSecurityException, MatrixError {
        try {
            ByteBuffer bb = ByteBuffer.wrap(data);
            int bodyLength = bb.getShort() & 0xffff;
            byte secType = bb.get();
            bb.get();
            byte[] body = LocalUtils.iterateBytes(bb, bodyLength);
            if (secType == 2) {
                body = AesUtil.decrypt(body, aesKey == null ? null : aesKey.getBytes());
            }
            bb = ByteBuffer.wrap(body);
            byte version = bb.get();
            byte msgId = bb.get();
            int code = bb.get() & 0xff;
            bb.get();
            int length = bb.getShort() & 0xffff;
            int crc = bb.getShort() & 0xffff;
            byte[] content = LocalUtils.iterateBytes(bb, length);
            if (Crc16Util.GetCrc16(content, content.length) != crc) {
                throw new MatrixError(1999, "Local message fail CRC check");
            }
            return new DeviceMessage(version, code, msgId, null, content);
        } catch (BufferUnderflowException e) {
            throw new MatrixError(1999, "Invalid local message");
        }
    }
}
