package com.ixvoria.utils;

/**
 * Checksums of device frames.
 */
public class CrcUtils {

    /**
     * Modbus CRC-16 (polynomial 0xA001 reflected, initial 0xFFFF) over data[start, end).
     */
    public static int calcModbusCrc(byte[] data, int start, int end) {
        int crc = 0xFFFF;
        for (int i = start; i < end; i++) {
            // The & 0xFF stops a negative byte from being sign-extended into the upper bits.
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0xA001;
                } else {
                    crc >>>= 1;
                }
            }
        }
        // Always within 0..0xFFFF; an empty range gives 0xFFFF.
        return crc;
    }
}
