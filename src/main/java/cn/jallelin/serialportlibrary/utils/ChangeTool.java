package cn.jallelin.serialportlibrary.utils;

public class ChangeTool {
    /**
     * Two upper-case hex digits a byte with no separator, the form ByteUtils.hexToByteArr reads.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
