/*
 * Delays, drops and rate-limits packets before they are written back to the VPN interface. Send
 * asks NetworkConfig whether to drop a packet and how long to hold it, then queues a copy with its
 * due time on the upward or downward priority queue. Start launches two threads that both run
 * run() and pick their queue by thread name. Each thread sends due packets from the head of its
 * queue within a byte allowance that refills every 100 ms. The write_* helpers format one CSV line
 * per TCP or UDP packet into a NetLog.
 */
package com.tencent.qnet.net;

import android.util.Log;

import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.pcap.PcapDump;
import com.tencent.qnet.tcpip.CommonMethods;
import com.tencent.qnet.tcpip.IPHeader;
import com.tencent.qnet.tcpip.TCPHeader;
import com.tencent.qnet.tcpip.UDPHeader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.concurrent.PriorityBlockingQueue;

public class DelayThread implements Runnable
{
    /**
     * Single shared instance; the constructor is private, so Send, Start and Stop all act on the
     * same two queues.
     */
    public static DelayThread Instance = new DelayThread();

    /**
     * Filled by Send and drained by the worker thread of the same direction, in the order given by
     * DelayPacket's own comparison.
     */
    protected PriorityBlockingQueue<DelayPacket> m_upQueue;
    protected PriorityBlockingQueue<DelayPacket> m_downQueue;
    protected Thread m_upThread;
    protected Thread m_downThread;
    /**
     * Volatile so both worker threads see the flag written by Stop.
     */
    protected volatile boolean m_isRunning = true;

    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private DelayThread()
    {
        m_upQueue = new PriorityBlockingQueue<>();
        m_downQueue = new PriorityBlockingQueue<>();
    }

    private void write_log(NetLog log, byte[] buffer)
    {
        IPHeader ipHeader = new IPHeader(buffer, 0);
        if (ipHeader.getProtocol() == IPHeader.TCP) {
            // The transport header is read at a fixed offset of 20 bytes from the start of the
            // packet.
            TCPHeader tcpHeader = new TCPHeader(buffer, 20);
            write_tcp(log, ipHeader, tcpHeader);
        } else if (ipHeader.getProtocol() == IPHeader.UDP) {
            UDPHeader udpHeader = new UDPHeader(buffer, 20);
            write_udp(log, ipHeader, udpHeader);
        }
    }

    private void write_tcp(NetLog log, IPHeader i, TCPHeader r)
    {
        int len = i.getDataLength() - r.getHeaderLength();
        // Ports are masked to 16 bits, and seq and ack to 32 bits held as longs, so they print as
        // unsigned numbers.
        log.write(String.format("%s,TCP,%s,%s,%d,%d,%d,%s,%d,%d",
                dateformat.format(System.currentTimeMillis()),
                CommonMethods.ipIntToString(i.getSourceIP()),
                CommonMethods.ipIntToString(i.getDestinationIP()),
                r.getSourcePort()&0xFFFF,
                r.getDestinationPort()&0xFFFF,
                len,
                r.getTypeStr(),
                r.getSeqID() & 0xFFFFFFFFL,
                r.getAckID() & 0xFFFFFFFFL));
    }

    private void write_udp(NetLog log, IPHeader i, UDPHeader r)
    {
        // Payload is the UDP total length minus the 8-byte UDP header. The flags, seq and ack
        // columns get a blank and zeros so UDP rows have as many columns as TCP rows.
        int len = r.getTotalLength() - 8;
        log.write(String.format("%s,UDP,%s,%s,%d,%d,%d,%s,%d,%d",
                dateformat.format(System.currentTimeMillis()),
                CommonMethods.ipIntToString(i.getSourceIP()),
                CommonMethods.ipIntToString(i.getDestinationIP()),
                r.getSourcePort() & 0xFFFF,
                r.getDestinationPort() & 0xFFFF,
                len,
                "",
                0, 0));
    }

    public void Send(byte[] buffer, int offset, int count, boolean isUp, int ack) throws IOException
    {
        NetworkConfig config = NetworkConfig.Instance();
        // The drop test runs first, so a dropped packet is neither copied nor queued.
        if (config.needDrop(isUp)) {
            return ;
        }

        PriorityBlockingQueue<DelayPacket> queue = isUp?m_upQueue:m_downQueue;
        int delay = config.getDelay(isUp);
        int ping = LocalVpnService.Instance.getPing();
        // The measured ping is subtracted because the real network adds it anyway: 300 ms
        // configured with an 80 ms ping waits 220 ms, while 50 ms with an 80 ms ping waits 0.
        if (delay <= ping) {
            delay = 0;
        } else {
            delay -= ping;
        }

        // Copies the slice, so the queued packet does not refer to the caller's buffer.
        byte[] data = new byte[count];
        System.arraycopy(buffer, offset, data, 0, count);
        queue.add(new DelayPacket(data, System.currentTimeMillis() + delay));
    }

    /**
     * Each call creates two new threads. Both run this same object and tell their direction apart
     * only by the names set here.
     */
    public void Start()
    {
        m_isRunning = true;
        m_upThread = new Thread(this);
        m_upThread.setName("UpwardThread");
        m_upThread.start();

        m_downThread = new Thread(this);
        m_downThread.setName("DownwardThread");
        m_downThread.start();
    }

    public void Stop()
    {
        // Only clears the flag. Each worker leaves its loops at its next check, and packets still
        // queued stay in the queues.
        m_isRunning = false;
    }

    @Override
    public void run() {
        NetworkConfig config = NetworkConfig.Instance();
        // Must match the name set in Start; any other name makes the thread act as the downward
        // one.
        boolean isUp = "UpwardThread".equals(Thread.currentThread().getName());
        PriorityBlockingQueue<DelayPacket> queue = isUp?m_upQueue:m_downQueue;

        // limit is the byte allowance left for the current tick, and lastTickTime advances in
        // whole 100 ms steps.
        int limit = 0;
        int bandwidth = 0;
        long lastTickTime = System.currentTimeMillis();
        try {
            while (m_isRunning) {
                while (m_isRunning) {
                    // bytes allowed per 100 ms tick
                    if (isUp && config.OutBandwidth > 0)   {
                        // OutBandwidth 100 gives 100 * 128 * 100 / 1000 = 1280 bytes per tick; a
                        // value of zero or less turns limiting off.
                        bandwidth = config.OutBandwidth * 128 * 100 / 1000;
                    } else if (!isUp && config.InBandwidth > 0) {
                        bandwidth = config.InBandwidth * 128 * 100 / 1000;
                    } else {
                        bandwidth = 0;
                    }
                    long tickTime = System.currentTimeMillis();
                    // Runs once per elapsed 100 ms. A spent or negative allowance gets one tick's
                    // bandwidth added, so an overdraft is paid back (-500 + 1280 = 780). An
                    // unspent positive remainder is reset to one tick's worth instead of
                    // accumulating.
                    while (tickTime - lastTickTime > 100) {
                        lastTickTime += 100;
                        if (limit <= 0 && bandwidth > 0) {
                            limit += bandwidth;
                        } else {
                            limit = bandwidth;
                        }
                    }
                    if (bandwidth > 0 && limit <= 0) {
                        break;
                    }
                    // Only the head is examined; while it is not yet due, nothing behind it is
                    // sent.
                    DelayPacket packet = queue.peek();
                    if (null == packet) {
                        break;
                    }
                    int length = packet.Packet.length;
                    if (tickTime >= packet.SendTime) {
                        DelayPacket current = queue.poll();
                        try {
                            if (!isUp && PcapDump.DUMP) {
                                LocalVpnService.Instance.dumpIp(new IPHeader(current.Packet, 0));
                            }
                            // The whole packet is written even if it is larger than the remaining
                            // allowance, so limit can drop below zero and is repaid on later
                            // ticks.
                            LocalVpnService.Instance.getVPNOutputStream().write(current.Packet);
                            if (bandwidth > 0) {
                                limit -= length;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // Sleeps 1 ms between drain passes. An interrupt ends the thread.
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e(GlobalSettings.LOG_TAG, "DelayThread : " + e.getMessage());
        }
    }
}
