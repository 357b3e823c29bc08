/*
 * Reads the ports and length of a UDP header in big-endian order from the buffer that IPHeader
 * also views. setCrc is how CommonMethods.computeUDPChecksum clears the field and then stores the
 * sum.
 */
package com.tencent.qnet.tcpip;

/**
 * View over a UDP header starting at m_offset.
 */
public class UDPHeader {
	static final short offset_src_port = 0;
	static final short offset_dest_port = 2;
	static final short offset_tlen = 4;
	static final short offset_crc = 6;
	public byte[] m_data;
	public int m_offset;

	public UDPHeader(byte[] data, int offset) {
		this.m_data = data;
		this.m_offset = offset;
	}

	/**
	 * Header and payload: 8 more than the payload.
	 */
	public int getTotalLength() {
		// The mask keeps lengths above 32767 positive; an 8-byte header with no payload reads 8.
		return CommonMethods.readShort(m_data, m_offset + offset_tlen) & 0xFFFF;
	}

	public short getSourcePort() {
		// This is a signed short, so ports above 32767 read as negative.
		return CommonMethods.readShort(m_data, m_offset + offset_src_port);
	}

	public short getDestinationPort() {
		return CommonMethods.readShort(m_data, m_offset + offset_dest_port);
	}

	public void setCrc(short crc) {
		CommonMethods.writeShort(m_data, m_offset + offset_crc, crc);
	}
}
