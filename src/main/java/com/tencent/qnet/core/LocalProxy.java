package com.tencent.qnet.core;

import com.tencent.qnet.tcpip.CommonMethods;
import com.tencent.qnet.tcpip.IPHeader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local end of the VPN's NAT: a TCP proxy and a UDP relay on ephemeral ports. The peer's port
 * is the app's port, which the NAT table maps to the remote; the remote is reached through a
 * protect()-ed socket, which goes around the VPN. Replies go back to the peer, through the VPN.
 */
class LocalProxy {
    private static final int CONNECT_TIMEOUT = 10000;
    /** An outward UDP socket is closed after this long without a reply. */
    private static final int UDP_IDLE_TIMEOUT = 60000;

    private final LocalVpnService m_service;
    private final ServerSocket m_tcpServer = new ServerSocket(0);
    private final DatagramSocket m_udpSocket = new DatagramSocket(0);
    /** app port -> its outward UDP socket */
    private final ConcurrentHashMap<Integer, DatagramSocket> m_udpOutward = new ConcurrentHashMap<>();
    private final Set<Closeable> m_sockets = Collections.newSetFromMap(new ConcurrentHashMap<Closeable, Boolean>());

    LocalProxy(LocalVpnService service) throws IOException {
        m_service = service;
        new Thread(this::acceptLoop, "TcpProxy").start();
        new Thread(this::relayLoop, "UdpRelay").start();
    }

    int getTcpPort() {
        return m_tcpServer.getLocalPort();
    }

    int getUdpPort() {
        return m_udpSocket.getLocalPort();
    }

    void close() {
        close(m_tcpServer);
        close(m_udpSocket);
        for (Closeable socket : m_sockets) {
            close(socket);
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket local = m_tcpServer.accept();
                new Thread(() -> connect(local)).start();
            }
        } catch (IOException e) {
            // closed at stop
        }
    }

    private void connect(Socket local) {
        Socket remote = new Socket();
        m_sockets.add(local);
        m_sockets.add(remote);
        try {
            LocalVpnService.NatSession session = m_service.getSession(IPHeader.TCP, local.getPort());
            if (session == null) {
                throw new IOException("no NAT session for port " + local.getPort());
            }
            m_service.protect(remote);
            long start = System.nanoTime();
            remote.connect(new InetSocketAddress(CommonMethods.ipIntToString(session.RemoteIP),
                    session.RemotePort & 0xFFFF), CONNECT_TIMEOUT);
            m_service.setPing(session.RemoteIP, (int) ((System.nanoTime() - start) / 1000000));
            new Thread(() -> pipe(remote, local)).start();
            pipe(local, remote);
        } catch (IOException e) {
            close(local);
            close(remote);
        }
    }

    /**
     * Copies one way; at its end the other side's output is shut, and the pair is closed once both
     * ways have ended.
     */
    private void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            to.shutdownOutput();
            if (!from.isOutputShutdown()) {
                return;
            }
        } catch (IOException e) {
            // either side failed: drop both
        }
        close(from);
        close(to);
    }

    private void relayLoop() {
        byte[] buffer = new byte[65535];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!m_udpSocket.isClosed()) {
            try {
                packet.setLength(buffer.length);
                m_udpSocket.receive(packet);
                LocalVpnService.NatSession session = m_service.getSession(IPHeader.UDP, packet.getPort());
                if (session == null) {
                    continue;
                }
                DatagramSocket outward = m_udpOutward.get(packet.getPort());
                if (outward == null) {
                    outward = openOutward(packet.getPort(), packet.getSocketAddress());
                }
                outward.send(new DatagramPacket(buffer, packet.getLength(), new InetSocketAddress(
                        CommonMethods.ipIntToString(session.RemoteIP), session.RemotePort & 0xFFFF)));
            } catch (IOException e) {
                // this datagram is lost; a closed socket ends the loop
            }
        }
    }

    /**
     * A protect()-ed socket for the app's port whose replies are sent back to the peer.
     */
    private DatagramSocket openOutward(int appPort, SocketAddress peer) throws IOException {
        DatagramSocket outward = new DatagramSocket();
        m_service.protect(outward);
        outward.setSoTimeout(UDP_IDLE_TIMEOUT);
        m_sockets.add(outward);
        m_udpOutward.put(appPort, outward);
        new Thread(() -> {
            byte[] buffer = new byte[65535];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            try {
                while (true) {
                    reply.setLength(buffer.length);
                    outward.receive(reply);
                    m_udpSocket.send(new DatagramPacket(buffer, reply.getLength(), peer));
                }
            } catch (IOException e) {
                m_udpOutward.remove(appPort, outward);
                close(outward);
            }
        }).start();
        return outward;
    }

    private void close(Closeable socket) {
        m_sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
