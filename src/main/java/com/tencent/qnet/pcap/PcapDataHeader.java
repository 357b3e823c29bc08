/*
 * Builds the 16-byte per-packet record header: timestamp seconds and microseconds at offsets 0 and
 * 4, then the captured and original lengths at offsets 8 and 12.
 */
package com.tencent.qnet.pcap;

import com.tencent.qnet.tcpip.CommonMethods;

public class PcapDataHeader {

    private byte[]                                           m_data;

    public PcapDataHeader() {
        m_data = new byte[16];
        init();
    }

    private void init() {

    }

    public byte[] getBuff() {
        return m_data;
    }
    
    public void writeLen(int len){
        // Both lengths include the link header, so a 40-byte packet records 56.
        int new_len = len + EthernetHeader.ETHERNET_HEADER_LEN;
        CommonMethods.writeInt(m_data, 8, CommonMethods.hton(new_len));
        CommonMethods.writeInt(m_data, 12, CommonMethods.hton(new_len));
    }
    
    public void writeTimestamp(){
        long systime_millisecond = System.currentTimeMillis();
        int tv_sec = (int)(systime_millisecond / 1000);
        // Leftover milliseconds become microseconds, so 1234567 ms gives 1234 s and 567000 us.
        int tv_usec = (int)(systime_millisecond % 1000) * 1000;
        CommonMethods.writeInt(m_data, 0, CommonMethods.hton(tv_sec));
        CommonMethods.writeInt(m_data, 4, CommonMethods.hton(tv_usec));
    }
    
}
