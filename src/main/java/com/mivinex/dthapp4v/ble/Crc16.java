/*
 * Computes a bitwise, MSB-first CRC-16 with polynomial 0x1021, start value 0xFFFF and no final
 * XOR.
 */
package com.mivinex.dthapp4v.ble;

public class Crc16 {

    public static int crc16(byte[] data)
    {
        int crc = 0xffff;
        final int polynomial = 0x1021;

        for (byte b : data)
        {
            // Sign extension of negative bytes sets only bits above 15, which never shift down and
            // are masked off at the end.
            crc ^= (b << 8);

            for (int i = 0; i < 8; i++)
            {
                if ((crc & 0x8000) != 0)
                {
                    crc = (crc << 1) ^ polynomial;
                }
                else
                {
                    crc <<= 1;
                }
            }
        }

        return crc & 0xffff;
    }
}
