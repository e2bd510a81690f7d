package galbetia.matrix;

import galbetia.matrix.util.Crc16Util;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 局域网帧: SecHead{u16 len, u8 secType, u8 rsv} + MsgHead{u8 version, u8 msgId, u8 code, u8 optNum,
 * u16 payloadLen, u16 crc16(payload)} + payload, 均为大端; len为SecHead之后的字节数
 */
public class DeviceMessage extends MatrixMessage {
    public byte version;
    public byte msgId;

    public DeviceMessage(int code, byte[] content) {
        this((byte) 0, code, (byte) 0, null, content);
    }

    // options: 帧中不携带选项, optNum恒为0
    public DeviceMessage(byte version, int code, byte msgId, List<byte[]> options, byte[] content) {
        super(code, content == null ? new byte[0] : content);
        this.version = version;
        this.msgId = msgId;
    }

    // 明文帧 (secType 0)
    public byte[] toBytes() {
        byte[] content = getContent();
        return ByteBuffer.allocate(12 + content.length)
                .putShort((short) (8 + content.length)).put((byte) 0).put((byte) 0)
                .put(version).put(msgId).put((byte) code).put((byte) 0)
                .putShort((short) content.length).putShort((short) Crc16Util.GetCrc16(content, content.length))
                .put(content).array();
    }
}
