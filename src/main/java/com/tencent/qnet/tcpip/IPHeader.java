package com.tencent.qnet.tcpip;

public class IPHeader {
    public IPHeader(byte[] data, int offset) { }
    public byte getProtocol() { throw new UnsupportedOperationException("not done yet"); }
    public int getSourceIP() { throw new UnsupportedOperationException("not done yet"); }
    public int getDestinationIP() { throw new UnsupportedOperationException("not done yet"); }
    public int getDataLength() { throw new UnsupportedOperationException("not done yet"); }
}
