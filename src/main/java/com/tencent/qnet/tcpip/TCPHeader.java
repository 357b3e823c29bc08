/*
 * Reads fields of a TCP header in big-endian order from a buffer that is shared with IPHeader,
 * starting at m_offset. getTypeStr turns the flag byte into names, taking the bits from low to
 * high. setCrc writes the checksum field, which CommonMethods.computeTCPChecksum first clears to 0
 * and then fills with the result.
 */
package com.tencent.qnet.tcpip;

/**
 * View over a TCP header starting at m_offset.
 */
public class TCPHeader {
	static final short offset_src_port = 0;
	static final short offset_dest_port = 2;
	static final short offset_seq = 4;
	static final short offset_ack = 8;
	static final short offset_lenres = 12;
	static final short offset_flag = 13;
	static final short offset_crc = 16;
	static final String[] FLAG_NAMES = { "FIN", "SYN", "RST", "PSH", "ACK", "URG" };
	public byte[] m_data;
	public int m_offset;

	public TCPHeader(byte[] data, int offset) {
		this.m_data = data;
		this.m_offset = offset;
	}

	/**
	 * The data offset counts 4-byte words: 20 bytes without options.
	 */
	public int getHeaderLength() {
		// The shift and mask take the upper nibble of byte 12, and the mask drops sign-extended
		// bits. For example, 0x50 gives 5, which is 20 bytes, and 0x80 gives 8, which is 32 bytes.
		return ((m_data[m_offset + offset_lenres] >> 4) & 0x0F) * 4;
	}

	/**
	 * Ports come back as signed shorts, so 443 reads as 443 but 50000 reads as negative; mask with
	 * 0xFFFF to get the port number.
	 */
	public short getSourcePort() {
		return CommonMethods.readShort(m_data, m_offset + offset_src_port);
	}

	public short getDestinationPort() {
		return CommonMethods.readShort(m_data, m_offset + offset_dest_port);
	}

	/**
	 * The flags set, e.g. "SYN|ACK"; "" when none.
	 */
	public String getTypeStr() {
		StringBuilder type = new StringBuilder();
		for (int i = 0; i < FLAG_NAMES.length; i++) {
			// Bit i of byte 13 maps to FLAG_NAMES[i], so 0x11 gives "FIN|ACK"; bits 6 and 7 have
			// no name and are never listed.
			if ((m_data[m_offset + offset_flag] & (1 << i)) != 0) {
				type.append(type.length() > 0 ? "|" : "").append(FLAG_NAMES[i]);
			}
		}
		return type.toString();
	}

	public int getSeqID() {
		return CommonMethods.readInt(m_data, m_offset + offset_seq);
	}

	public int getAckID() {
		return CommonMethods.readInt(m_data, m_offset + offset_ack);
	}

	public void setCrc(short crc) {
		CommonMethods.writeShort(m_data, m_offset + offset_crc, crc);
	}
}
