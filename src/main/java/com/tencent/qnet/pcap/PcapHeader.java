/*
 * Builds the 24-byte global header that starts every capture file. It is filled once in the
 * constructor and shared through getDefault. init writes the magic, version 2.4, zero time zone
 * and accuracy, a 262144-byte snapshot length and link type 113, which names the 16-byte header
 * that EthernetHeader builds.
 */
package com.tencent.qnet.pcap;

import com.tencent.qnet.tcpip.CommonMethods;

public class PcapHeader {
    
    private static PcapHeader instance = new PcapHeader();
    
    public static PcapHeader getDefault()
    {
        return instance;
    }
    
    private byte[] m_data;
    
    private PcapHeader()
    {
        m_data = new byte[24];
        init();
    }

    private void init() {
        writeMagic();
        writeMajorVersion();
        writeMinorVersion();
        writeThisZone();
        writeSigFigs();
        writeSnapLen();
        writeLinkType();
    }
    
    private void writeLinkType(){
        CommonMethods.writeInt(m_data, 20, CommonMethods.hton(0x71));
    }
    
    private void writeMagic(){
        // Ints pass through hton and shorts through htons, just as this magic does, so a reader
        // that infers byte order from the magic decodes the other fields the same way.
        CommonMethods.writeInt(m_data, 0, CommonMethods.hton(0xA1B2C3D4));
    }
    
    private void writeMajorVersion(){
        CommonMethods.writeShort(m_data, 4, CommonMethods.htons((short)0x02));
    }
    
    private void writeMinorVersion(){
        CommonMethods.writeShort(m_data, 6, CommonMethods.htons((short)0x04));
    }
    
    private void writeThisZone(){
        CommonMethods.writeInt(m_data, 8,  CommonMethods.hton(0x00));
    }
    
    private void writeSigFigs(){
        CommonMethods.writeInt(m_data, 12, CommonMethods.hton(0x00));        
    }
    
    private void writeSnapLen(){
        CommonMethods.writeInt(m_data, 16, CommonMethods.hton(262144 ));
    }
    
    public byte[] getBuff()
    {
        return m_data;
    }
}
