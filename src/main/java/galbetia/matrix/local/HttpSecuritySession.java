/*
 * Frames a DeviceMessage as a version byte of 1, a code byte, a 16-bit CRC of the content, and
 * then the content. encrypt AES-encrypts that frame when a key is set, and decrypt reverses the
 * steps and checks the CRC. With a null key, frames are sent and read as plain bytes.
 */
package galbetia.matrix.local;

import galbetia.matrix.DeviceMessage;
import galbetia.matrix.MatrixError;
import galbetia.matrix.util.AesUtil;
import galbetia.matrix.util.Crc16Util;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

class HttpSecuritySession {

    private final String aesKey;

    public HttpSecuritySession(String aesKey) {
        this.aesKey = aesKey;
    }

    public byte[] encrypt(DeviceMessage deviceMessage) throws GeneralSecurityException {
        byte[] content = deviceMessage.getContent();

        ByteBuffer bb = ByteBuffer.allocate(content.length + 4);
        bb.put((byte) 1);
        // The code is cut to one byte; decrypt reads it back unsigned, so codes 0 to 255
        // round-trip.
        bb.put((byte) deviceMessage.code);
        bb.putShort((short) Crc16Util.GetCrc16(content, content.length));
        bb.put(content);

        byte[] encrypt = bb.array();
        if (aesKey != null) {
            // The key string is turned into bytes with the platform default charset.
            encrypt = AesUtil.encrypt(encrypt, aesKey.getBytes());
        }
        return encrypt;
    }

    public DeviceMessage decrypt(byte[] data) throws GeneralSecurityException,
            MatrixError {
        byte[] decrypt = data;

        if (aesKey != null) {
            decrypt = AesUtil.decrypt(data, aesKey.getBytes());
        }

        ByteBuffer bb = ByteBuffer.wrap(decrypt);

        // The version byte is skipped without being checked.
        bb.get();
        int code = bb.get() & 0xff;
        int crc = bb.getShort() & 0xffff;

        // Data shorter than 4 bytes has already thrown BufferUnderflowException from getShort
        // above.
        int msgLen = decrypt.length - 4;

        byte[] msgData = ByteBuffer.allocate(msgLen).put(decrypt, 4, msgLen).array();

        // The CRC is computed over the content only, matching encrypt, so corrupted or wrongly
        // decrypted content throws MatrixError.
        if (Crc16Util.GetCrc16(msgData, msgData.length) != crc) {
            throw new MatrixError(1999, "Local message fail CRC check");
        }

        return new DeviceMessage(code, msgData);
    }
}
