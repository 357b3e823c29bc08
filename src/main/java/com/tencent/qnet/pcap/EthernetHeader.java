/*
 * Builds a single fixed 16-byte link-layer header that callers share through getDefault, and init
 * fills it once with 2-byte fields at offsets 0 to 14. getBuff returns that same array, not a
 * copy, so any change a caller makes affects every later use.
 */
package com.tencent.qnet.pcap;

import com.tencent.qnet.tcpip.CommonMethods;

// Linux cooked-capture (SLL) link-layer header matching link type 113 in PcapHeader
public class EthernetHeader {

    /**
     * writeLen in PcapDataHeader adds this to every packet length, so it must match the size of
     * m_data.
     */
    public static int                                        ETHERNET_HEADER_LEN = 16;
    private static EthernetHeader                            s_instance = new EthernetHeader();

    private byte[]                                           m_data;

    public static EthernetHeader getDefault() {
        return s_instance;
    }

    private EthernetHeader() {
        m_data = new byte[ETHERNET_HEADER_LEN];
        init();
    }

    private void init() {
        writePackType();
        writeAddrType();
        writeAddrLen();
        writeMac();
        writeUnused();
        writeProtocol();
    }

    
    private void writeProtocol(){
        CommonMethods.writeShort(m_data, 12 + 2, (short)0x0800);
    }
    
    private void writeUnused(){
        CommonMethods.writeShort(m_data, 10 +2 , (short)0x0000);        
    }
    
    /**
     * The six address bytes go in as three 2-byte writes at offsets 6, 8 and 10. writeUnused then
     * zeroes offsets 12 and 13, the rest of the 8-byte address field.
     */
    private void writeMac(){
        CommonMethods.writeShort(m_data, 4 + 2, (short)0xAAAA);
        CommonMethods.writeShort(m_data, 6 + 2, (short)0xAAAA);
        CommonMethods.writeShort(m_data, 8 + 2, (short)0xAAAA);
        
    }
    
    
    private void writeAddrLen() {
        CommonMethods.writeShort(m_data, 2 + 2, (short)0x0006);
    }

    private void writeAddrType() {
        CommonMethods.writeShort(m_data, 0 + 2, (short)0x0001);
    }

    private void writePackType() {
        CommonMethods.writeShort(m_data, 0, (short)0x0);
    }

    public byte[] getBuff() {
        return m_data;
    }
}
