package com.tencent.qnet.tcpip;

public class UDPHeader {
    public UDPHeader(byte[] data, int offset) { }
    public int getTotalLength() { throw new UnsupportedOperationException("not done yet"); }
    public short getSourcePort() { throw new UnsupportedOperationException("not done yet"); }
    public short getDestinationPort() { throw new UnsupportedOperationException("not done yet"); }
}
