/*
 * Static helpers that parse hexadecimal text into ints, bytes and byte arrays; hexToByteArr builds
 * on HexToByte and isOdd.
 */
package android_serialport_api.util;

public class ByteUtils {
    public static int HexToInt(String s) {
        return Integer.parseInt(s, 16);
    }

    /**
     * The int is narrowed to a byte, so "FF" gives 255 and then -1.
     */
    public static byte HexToByte(String s) {
        return (byte) Integer.parseInt(s, 16);
    }

    /**
     * Odd-length input is left-padded with "0", so "ABC" becomes "0ABC" and gives {0x0A, 0xBC}; an
     * empty string gives an empty array, and non-hex characters throw NumberFormatException.
     */
    public static byte[] hexToByteArr(String hexString) {
        int len = hexString.length();
        byte[] bytes;
        if (isOdd(len) == 1) {// 奇数
            len++;
            bytes = new byte[len / 2];// 每两个十六进制字符为一个字节，所以数组的大小为len/2
            hexString = "0" + hexString;
        } else {
            bytes = new byte[len / 2];
        }
        int j = 0;
        for (int i = 0; i < len; i += 2) {
            bytes[j] = HexToByte(hexString.substring(i, i + 2));
            j++;
        }
        return bytes;
    }

    /**
     * Returns the low bit: 1 for odd numbers, including negative ones, and 0 for even.
     */
    public static int isOdd(int num) {
        return num & 1;
    }
}
