package com.tencent.qnet.tcpip;

public class TCPHeader {
    public TCPHeader(byte[] data, int offset) { }
    public int getHeaderLength() { throw new UnsupportedOperationException("not done yet"); }
    public short getSourcePort() { throw new UnsupportedOperationException("not done yet"); }
    public short getDestinationPort() { throw new UnsupportedOperationException("not done yet"); }
    public String getTypeStr() { throw new UnsupportedOperationException("not done yet"); }
    public int getSeqID() { throw new UnsupportedOperationException("not done yet"); }
    public int getAckID() { throw new UnsupportedOperationException("not done yet"); }
}
