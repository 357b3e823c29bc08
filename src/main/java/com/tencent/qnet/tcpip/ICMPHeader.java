/*
 * Reads and writes ICMP header fields in place inside a byte array the caller supplies, starting
 * at m_offset, without copying it. Type and code are single bytes at offsets 0 and 1; the
 * checksum, identifier and sequence are 16-bit values at offsets 2, 4 and 6, read and written
 * through CommonMethods.
 */
package com.tencent.qnet.tcpip;

public class ICMPHeader {
	static final short offset_type = 0;
	static final short offset_code = 1;
	static final short offset_checksum = 2;
	static final short offset_id = 4;
	static final short offset_seq = 6;
	static final short offset_timestamp = 8;
	/**
	 * Shared with the caller, so every setter changes the caller's packet bytes directly.
	 */
	public byte[] m_data;
	public int m_offset;

	public ICMPHeader(byte[] data, int offset) {
		this.m_data = data;
		this.m_offset = offset;
	}

	public byte getCode() {
		return this.m_data[(this.m_offset + offset_code)];
	}

	public short getCrc() {
		return CommonMethods.readShort(this.m_data, this.m_offset
				+ offset_checksum);
	}

	public short getId() {
		return CommonMethods.readShort(this.m_data, this.m_offset + offset_id);
	}

	public short getSeq() {
		return CommonMethods
				.readShort(this.m_data, this.m_offset + offset_seq);
	}

	public byte getType() {
		return this.m_data[(this.m_offset + offset_type)];
	}

	public void setCode(byte code) {
		this.m_data[(this.m_offset + offset_code)] = code;
	}

	public void setCrc(short crc) {
		CommonMethods.writeShort(this.m_data, this.m_offset
				+ offset_checksum, crc);
	}

	public void setId(short id) {
		CommonMethods.writeShort(this.m_data, this.m_offset + offset_id,
				id);
	}

	public void setSeq(short seq) {
		CommonMethods.writeShort(this.m_data, this.m_offset + offset_seq,
				seq);
	}

	public void setType(byte type) {
		this.m_data[(this.m_offset + offset_type)] = type;
	}

	/**
	 * Masks each field so it prints unsigned: a stored byte of -128 prints as 128 and a sequence
	 * of -1 as 65535.
	 */
	public String toString() {
		return String.format("type: %d, code: %d, id: %d, seq: %d",
				0xFF & getType(), 0xFF & getCode(), 0xFFFF & getId(), 0xFFFF & getSeq());
	}
}
