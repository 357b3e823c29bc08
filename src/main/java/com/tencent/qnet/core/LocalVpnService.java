package com.tencent.qnet.core;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.tencent.qnet.R;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.net.DelayThread;
import com.tencent.qnet.net.NetConfigChange;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.net.StatManager;
import com.tencent.qnet.pcap.EthernetHeader;
import com.tencent.qnet.pcap.PcapDataHeader;
import com.tencent.qnet.pcap.PcapDump;
import com.tencent.qnet.tcpip.CommonMethods;
import com.tencent.qnet.tcpip.IPHeader;
import com.tencent.qnet.tcpip.TCPHeader;
import com.tencent.qnet.tcpip.UDPHeader;
import com.tencent.qnet.ui.AppProxyManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The test's VPN: it carries the proxied app (and this app, so that the local proxy's replies come
 * back through it) and NATs their TCP and UDP to LocalProxy. Packets from the app (up) are rewritten
 * to come from the remote and go to the proxy; packets from the proxy (down) are rewritten back.
 * Both go through DelayThread when the profile's protocol is active. Runs until IsRunning is
 * cleared.
 */
public class LocalVpnService extends VpnService implements Runnable {
    public static LocalVpnService Instance;
    public static volatile boolean IsRunning = false;

    /** The VPN interface's own address; the local proxy is reached at it. */
    static final String VPN_ADDRESS = "10.8.0.2";
    static final int VPN_IP = CommonMethods.ipStringToInt(VPN_ADDRESS);
    /** The TUN's two streams on a host without a TUN device (tests set them); else the VPN's. */
    static InputStream TunInput;
    static OutputStream TunOutput;

    private static final List<onStatusChangedListener> s_listeners = new ArrayList<>();

    public interface onStatusChangedListener {
        void onStatusChanged(String status, Boolean isRunning);

        void onLogReceived(String logString);
    }

    /** An app's port (per protocol) -> the remote it talks to. */
    static class NatSession {
        final int RemoteIP;
        final short RemotePort;

        NatSession(int remoteIP, short remotePort) {
            RemoteIP = remoteIP;
            RemotePort = remotePort;
        }
    }

    private final ConcurrentHashMap<Integer, NatSession> m_nat = new ConcurrentHashMap<>();
    /** The proxy's last connect time (ms) per remote IP. */
    private final ConcurrentHashMap<Integer, Integer> m_pings = new ConcurrentHashMap<>();
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final byte[] m_packet = new byte[32767];
    private ParcelFileDescriptor m_vpnInterface;
    private InputStream m_vpnInputStream;
    private OutputStream m_vpnOutputStream;
    private LocalProxy m_proxy;
    private PcapDump m_pcapDump;

    /**
     * Called on the main thread, as the listeners are.
     */
    public static void addOnStatusChangedListener(onStatusChangedListener listener) {
        if (!s_listeners.contains(listener)) {
            s_listeners.add(listener);
        }
    }

    public static void removeOnStatusChangedListener(onStatusChangedListener listener) {
        s_listeners.remove(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!IsRunning) {
            IsRunning = true;
            new Thread(this, "VPNServiceThread").start();
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts everything, moves packets until IsRunning is cleared (or the TUN fails), then tears
     * it all down. The listeners hear "stopped" only when "started" was told.
     */
    @Override
    public void run() {
        boolean started = false;
        try {
            if (TunInput != null) {
                m_vpnInputStream = TunInput;
                m_vpnOutputStream = TunOutput;
            } else {
                m_vpnInterface = establishVPN();
                m_vpnInputStream = new FileInputStream(m_vpnInterface.getFileDescriptor());
                m_vpnOutputStream = new FileOutputStream(m_vpnInterface.getFileDescriptor());
            }
            StatManager.Instance.reset();
            m_proxy = new LocalProxy(this);
            if (PcapDump.DUMP) {
                m_pcapDump = new PcapDump(AppProxyManager.Instance.getProxyApp().getPkgName());
                m_pcapDump.open();
            }
            DelayThread.Instance.Start();
            NetConfigChange.Instance.start();
            started = true;
            onStatusChanged(getString(R.string.vpn_started), true);
            while (IsRunning) {
                int size = m_vpnInputStream.read(m_packet);
                if (size > 0) {
                    onIPPacketReceived(size);
                } else {
                    // the TUN is non-blocking: nothing to read yet
                    Thread.sleep(1);
                }
            }
        } catch (Exception e) {
            Log.e(GlobalSettings.LOG_TAG, "VPN : " + e);
            writeLog(e.toString());
        }
        IsRunning = false;
        DelayThread.Instance.Stop();
        NetConfigChange.Instance.stop();
        if (m_proxy != null) {
            m_proxy.close();
        }
        synchronized (this) {
            if (m_pcapDump != null) {
                m_pcapDump.close();
                m_pcapDump = null;
            }
        }
        try {
            if (m_vpnInterface != null) {
                m_vpnInterface.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (started) {
            onStatusChanged(getString(R.string.vpn_stopped), false);
        }
        stopSelf();
    }

    /**
     * route 0.0.0.0/0, the system's IPv4 DNS servers, and only the proxied app and this app.
     */
    private ParcelFileDescriptor establishVPN() throws Exception {
        Builder builder = new Builder();
        builder.setSession(getString(R.string.app_name));
        builder.setBlocking(false);
        builder.addAddress(VPN_ADDRESS, 32);
        builder.addRoute("0.0.0.0", 0);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkInfo info = cm.getNetworkInfo(network);
            LinkProperties properties = cm.getLinkProperties(network);
            if (info != null && info.isConnected() && info.getType() != ConnectivityManager.TYPE_VPN && properties != null) {
                for (InetAddress dns : properties.getDnsServers()) {
                    if (dns instanceof Inet4Address) {
                        builder.addDnsServer(dns);
                    }
                }
            }
        }
        builder.addAllowedApplication(AppProxyManager.Instance.getProxyApp().getPkgName());
        builder.addAllowedApplication(getPackageName());
        return builder.establish();
    }

    /**
     * Up (from the app): remember app port -> remote, then remote:appPort -> VPN:proxy port.
     * Down (from the proxy, VPN:proxy port -> remote:appPort): remote:remotePort -> VPN:appPort.
     * Other protocols are dropped.
     */
    private void onIPPacketReceived(int size) throws Exception {
        IPHeader ip = new IPHeader(m_packet, 0);
        byte protocol = ip.getProtocol();
        if (protocol != IPHeader.TCP && protocol != IPHeader.UDP) {
            return;
        }
        boolean isTCP = protocol == IPHeader.TCP;
        // TCP and UDP headers both begin with the source port and the destination port
        int ports = ip.getHeaderLength();
        short srcPort = CommonMethods.readShort(m_packet, ports);
        short dstPort = CommonMethods.readShort(m_packet, ports + 2);
        short localPort = (short) (isTCP ? m_proxy.getTcpPort() : m_proxy.getUdpPort());
        boolean isUp = ip.getSourceIP() != VPN_IP || srcPort != localPort;
        int remoteIP;
        if (isUp) {
            if (PcapDump.DUMP) {
                dumpIp(ip);
            }
            remoteIP = ip.getDestinationIP();
            NatSession session = m_nat.get(natKey(protocol, srcPort));
            if (session == null || session.RemoteIP != remoteIP || session.RemotePort != dstPort) {
                m_nat.put(natKey(protocol, srcPort), new NatSession(remoteIP, dstPort));
            }
            ip.setSourceIP(remoteIP);
            ip.setDestinationIP(VPN_IP);
            CommonMethods.writeShort(m_packet, ports + 2, localPort);
            StatManager.Instance.OutPackage(remoteIP, size);
        } else {
            NatSession session = m_nat.get(natKey(protocol, dstPort));
            if (session == null) {
                return;
            }
            remoteIP = session.RemoteIP;
            ip.setSourceIP(remoteIP);
            ip.setDestinationIP(VPN_IP);
            CommonMethods.writeShort(m_packet, ports, session.RemotePort);
            StatManager.Instance.InPackage(remoteIP, size);
        }
        CommonMethods.computeIPChecksum(ip);
        if (isTCP) {
            CommonMethods.computeTCPChecksum(ip, new TCPHeader(m_packet, ports));
        } else {
            CommonMethods.computeUDPChecksum(ip, new UDPHeader(m_packet, ports));
        }
        NetworkConfig config = NetworkConfig.Instance();
        if (isTCP ? config.isTCPActive() : config.isUDPActive()) {
            DelayThread.Instance.Send(m_packet, 0, size, isUp, 0);
        } else {
            if (!isUp && PcapDump.DUMP) {
                dumpIp(ip);
            }
            m_vpnOutputStream.write(m_packet, 0, size);
        }
    }

    private static int natKey(byte protocol, short port) {
        return (protocol << 16) | (port & 0xFFFF);
    }

    NatSession getSession(byte protocol, int port) {
        return m_nat.get(natKey(protocol, (short) port));
    }

    void setPing(int remoteIP, int ms) {
        m_pings.put(remoteIP, ms);
    }

    /**
     * The proxy's last connect time (ms) to the remote with the most traffic; 0 before any.
     */
    public int getPing() {
        Integer ping = m_pings.get(StatManager.Instance.get_main_ip());
        return ping == null ? 0 : ping;
    }

    /**
     * One pcap record: its header, the link-layer header, then the IP packet.
     */
    public synchronized void dumpIp(IPHeader ipHeader) {
        if (m_pcapDump == null) {
            return;
        }
        int length = ipHeader.getTotalLength();
        PcapDataHeader header = new PcapDataHeader();
        header.writeTimestamp();
        header.writeLen(length);
        m_pcapDump.write(header.getBuff());
        m_pcapDump.write(EthernetHeader.getDefault().getBuff());
        m_pcapDump.write(ipHeader.m_data, ipHeader.m_offset, length);
    }

    public OutputStream getVPNOutputStream() {
        return m_vpnOutputStream;
    }

    private void onStatusChanged(final String status, final boolean isRunning) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                for (onStatusChangedListener listener : new ArrayList<>(s_listeners)) {
                    listener.onStatusChanged(status, isRunning);
                }
            }
        });
    }

    private void writeLog(final String log) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                for (onStatusChangedListener listener : new ArrayList<>(s_listeners)) {
                    listener.onLogReceived(log);
                }
            }
        });
    }
}
