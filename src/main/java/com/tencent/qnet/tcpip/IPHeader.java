package com.tencent.qnet.tcpip;

/**
 * View over an IPv4 header starting at m_offset; setters write straight into the caller's buffer.
 */
public class IPHeader {
	public static final byte TCP = 6;
	public static final byte UDP = 17;

	static final short offset_ver_ihl = 0;
	static final short offset_tlen = 2;
	static final short offset_proto = 9;
	static final short offset_crc = 10;
	static final short offset_src_ip = 12;
	static final short offset_dest_ip = 16;
	public byte[] m_data;
	public int m_offset;

	public IPHeader(byte[] data, int offset) {
		this.m_data = data;
		this.m_offset = offset;
	}

	/**
	 * IHL counts 4-byte words: 20 bytes without options.
	 */
	public int getHeaderLength() {
		return (m_data[m_offset + offset_ver_ihl] & 0x0F) * 4;
	}

	public int getTotalLength() {
		return CommonMethods.readShort(m_data, m_offset + offset_tlen) & 0xFFFF;
	}

	/**
	 * The TCP or UDP segment's length: total length minus the IP header.
	 */
	public int getDataLength() {
		return getTotalLength() - getHeaderLength();
	}

	public byte getProtocol() {
		return m_data[m_offset + offset_proto];
	}

	public int getSourceIP() {
		return CommonMethods.readInt(m_data, m_offset + offset_src_ip);
	}

	public void setSourceIP(int ip) {
		CommonMethods.writeInt(m_data, m_offset + offset_src_ip, ip);
	}

	public int getDestinationIP() {
		return CommonMethods.readInt(m_data, m_offset + offset_dest_ip);
	}

	public void setDestinationIP(int ip) {
		CommonMethods.writeInt(m_data, m_offset + offset_dest_ip, ip);
	}

	public void setCrc(short crc) {
		CommonMethods.writeShort(m_data, m_offset + offset_crc, crc);
	}
}
