/*
 * Computes a 16-bit CRC bit by bit, most significant bit first, with polynomial 0x1021 and start
 * value 0; a null array gives 0.
 */
package galbetia.matrix.util;

public class Crc16Util {
    public static int GetCrc16(byte[] data, int length) {
        int crc = 0;

        if (data == null) {
            return 0;
        }

        // length must not exceed data.length, and a length of 0 returns 0.
        for (int i = 0; length != 0; length--, i++) {
            for (int data_mask = 0x80; data_mask != 0; data_mask /= 2) {
                crc *= 2;
                crc &= 0xffffffff;
                // Carry out of bit 15: drop it and apply the polynomial
                if ((crc & 0x10000) != 0)
                    crc ^= 0x11021;
                if ((data[i] & data_mask) != 0)
                    crc ^= 0x1021;
            }
        }

        return crc;
    }
}
