package com.tencent.qnet.net;

/**
 * A whole IP packet held by DelayThread until SendTime (ms); its queues order by that time.
 */
public class DelayPacket implements Comparable<DelayPacket> {
    public byte[] Packet;
    public long SendTime;

    public DelayPacket(byte[] packet, long sendTime) {
        Packet = packet;
        SendTime = sendTime;
    }

    @Override
    public int compareTo(DelayPacket other) {
        return Long.compare(SendTime, other.SendTime);
    }
}
