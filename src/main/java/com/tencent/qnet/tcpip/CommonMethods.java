package com.tencent.qnet.tcpip;

public class CommonMethods {
    public static String ipIntToString(int ip) { throw new UnsupportedOperationException("not done yet"); }
    public static short readShort(byte[] data, int offset) { throw new UnsupportedOperationException("not done yet"); }
    public static void writeShort(byte[] data, int offset, short value) { throw new UnsupportedOperationException("not done yet"); }
    public static void writeInt(byte[] data, int offset, int value) { throw new UnsupportedOperationException("not done yet"); }
    public static int hton(int value) { throw new UnsupportedOperationException("not done yet"); }
    public static short htons(short value) { throw new UnsupportedOperationException("not done yet"); }
}
