package com.tencent.qnet.tcpip;

/**
 * Byte helpers for the packet headers. readShort/readInt/writeShort/writeInt are big-endian
 * (network order); hton/htons swap the bytes, so writing a swapped value stores it little-endian.
 * IPv4 addresses are ints with the first octet in the high byte.
 */
public class CommonMethods {
	public static String ipIntToString(int ip) {
		return String.format("%d.%d.%d.%d", (ip >> 24) & 0xFF, (ip >> 16) & 0xFF, (ip >> 8) & 0xFF, ip & 0xFF);
	}

	public static int ipStringToInt(String ip) {
		int value = 0;
		for (String part : ip.split("\\.")) {
			value = (value << 8) | Integer.parseInt(part);
		}
		return value;
	}

	public static int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	public static short readShort(byte[] data, int offset) {
		return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
	}

	public static void writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
	}

	public static void writeShort(byte[] data, int offset, short value) {
		data[offset] = (byte) (value >> 8);
		data[offset + 1] = (byte) value;
	}

	public static int hton(int value) {
		return Integer.reverseBytes(value);
	}

	public static short htons(short value) {
		return Short.reverseBytes(value);
	}

	/**
	 * Internet checksum (RFC 1071) of len bytes at offset, starting from a partial sum (e.g. a
	 * pseudo header's); an odd last byte counts as its high half.
	 */
	public static short checksum(long sum, byte[] data, int offset, int len) {
		for (; len > 1; offset += 2, len -= 2) {
			sum += readShort(data, offset) & 0xFFFF;
		}
		if (len > 0) {
			sum += (data[offset] & 0xFF) << 8;
		}
		while ((sum >> 16) > 0) {
			sum = (sum & 0xFFFF) + (sum >> 16);
		}
		return (short) ~sum;
	}

	public static void computeIPChecksum(IPHeader ip) {
		ip.setCrc((short) 0);
		ip.setCrc(checksum(0, ip.m_data, ip.m_offset, ip.getHeaderLength()));
	}

	public static void computeTCPChecksum(IPHeader ip, TCPHeader tcp) {
		tcp.setCrc((short) 0);
		tcp.setCrc(checksum(pseudoHeaderSum(ip), tcp.m_data, tcp.m_offset, ip.getDataLength()));
	}

	/**
	 * A computed 0 goes out as 0xFFFF, because 0 means "no checksum" in UDP over IPv4.
	 */
	public static void computeUDPChecksum(IPHeader ip, UDPHeader udp) {
		udp.setCrc((short) 0);
		short crc = checksum(pseudoHeaderSum(ip), udp.m_data, udp.m_offset, ip.getDataLength());
		udp.setCrc(crc == 0 ? (short) 0xFFFF : crc);
	}

	/**
	 * Sum of the pseudo header: source, destination, protocol and the TCP/UDP length.
	 */
	private static long pseudoHeaderSum(IPHeader ip) {
		int src = ip.getSourceIP();
		int dst = ip.getDestinationIP();
		return (src >>> 16) + (src & 0xFFFF) + (dst >>> 16) + (dst & 0xFFFF)
				+ (ip.getProtocol() & 0xFF) + ip.getDataLength();
	}
}
