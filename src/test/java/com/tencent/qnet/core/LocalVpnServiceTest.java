/*
 * Starts the VPN engine the way MainActivity does after VPN consent, then feeds it hand-built IPv4
 * packets through TunInput and reads what it writes from TunOutput. Each packet test sends from
 * the app's address VPN_IP to a remote on loopback. It expects the packet rewritten toward the
 * local proxy or UDP relay, sends the proxy's reply, and expects that rewritten to look as if it
 * came from the remote; real sockets then talk to that port. start must run before packets are
 * queued and stop after them. Static settings, flags and streams are reset around each test.
 */
package com.tencent.qnet.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.VpnService;
import android.os.Looper;
import android.widget.Button;

import com.tencent.qnet.R;
import com.tencent.qnet.Wait;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.net.NetConfigChange;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.net.StatManager;
import com.tencent.qnet.pcap.PcapDump;
import com.tencent.qnet.ui.AppProxyManager;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.float_window.FWService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The engine, started as MainActivity starts it; the test stands in for the TUN device and for the
 * kernel that delivers the rewritten packets to the local proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalVpnServiceTest.ShadowUdpProtect.class)
public class LocalVpnServiceTest {
    /**
     * Package of the fake app installed in setUp; it is stored as the proxied app, and the pcap
     * file name must begin with it.
     */
    private static final String PKG = "com.example.game";
    private static final int LOOPBACK = 0x7F000001;
    /**
     * IP protocol numbers for TCP and UDP, as carried in byte 9 of the IPv4 header.
     */
    private static final byte TCP = 6, UDP = 17;

    /** The framework's protect(DatagramSocket) reads an Android-only fd; there is no VPN to go around here. */
    @Implements(VpnService.class)
    public static class ShadowUdpProtect extends ShadowVpnService {
        /**
         * Every protect call on a DatagramSocket reports success, so the engine's call goes
         * through without an Android fd.
         */
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    private final BlockingQueue<byte[]> m_in = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> m_out = new LinkedBlockingQueue<>();
    /**
     * Every status change recorded as "status:isRunning"; Wait.until polls this list for the
     * started and stopped strings.
     */
    private final List<String> m_status = new ArrayList<>();
    private final LocalVpnService.onStatusChangedListener m_listener = new LocalVpnService.onStatusChangedListener() {
        public void onStatusChanged(String status, Boolean isRunning) {
            // Status callbacks must arrive on the main thread; because Wait.until idles the main
            // looper while polling, a callback posted there is delivered while a test waits.
            assertTrue(Looper.getMainLooper().isCurrentThread());
            m_status.add(status + ":" + isRunning);
        }

        public void onLogReceived(String log) {
        }
    };
    private QnetApplication m_app;
    private ActivityController<MainActivity> m_main;
    private ServiceController<FWService> m_fw;
    private LocalVpnService m_service;

    @Before
    public void setUp() {
        m_app = (QnetApplication) RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        ShadowPackageManager pm = shadowOf(m_app.getPackageManager());
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(PKG, PKG + ".Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        // Pre-selects the fake app as the one to proxy, so MainActivity's start has an app to
        // launch.
        m_app.getmSetting().edit().putString(AppProxyManager.KEY_PROXY_APP, PKG).commit();
        // Each array read hands over at most one queued packet, copied whole at off; if none
        // arrives within 5 ms it returns 0 instead of blocking, so the reading thread gets back
        // control. Single-byte reads are not supported.
        LocalVpnService.TunInput = new InputStream() {
            public int read() {
                throw new UnsupportedOperationException();
            }

            public int read(byte[] b, int off, int len) throws InterruptedIOException {
                try {
                    byte[] packet = m_in.poll(5, TimeUnit.MILLISECONDS);
                    if (packet == null) {
                        return 0;
                    }
                    System.arraycopy(packet, 0, b, off, packet.length);
                    return packet.length;
                } catch (InterruptedException e) {
                    // An interrupt of the waiting thread reaches the engine as an
                    // InterruptedIOException.
                    throw new InterruptedIOException();
                }
            }
        };
        LocalVpnService.TunOutput = new OutputStream() {
            public void write(int b) {
                throw new UnsupportedOperationException();
            }

            public void write(byte[] b, int off, int len) {
                // Copies the written range, so a packet already queued keeps its bytes if the
                // writer reuses its buffer.
                m_out.add(Arrays.copyOfRange(b, off, off + len));
            }
        };
    }

    @After
    public void tearDown() throws InterruptedException {
        // stop waits for the stopped status, so it is called only when a test left the engine
        // running.
        if (LocalVpnService.IsRunning) {
            stop();
        }
        // The capture flag is static and would otherwise stay on for later tests.
        PcapDump.DUMP = false;
    }

    private NetProfile profile(String... nameValues) {
        NetProfile profile = NetProfile.createDefault(m_app);
        // Reads name/value pairs: profile("OutDelay", "200") sets one param; an odd count runs
        // past the array's end.
        for (int i = 0; i < nameValues.length; i += 2) {
            profile.setParamValue(nameValues[i], nameValues[i + 1]);
        }
        return profile;
    }

    /** What MainActivity does with the selected profile, then its start through the VPN consent. */
    private void start(NetProfile profile) throws Exception {
        // Writes each param's int value into the NetworkConfig public field of the same name, so
        // every name in the sorted list must be such a field.
        for (String name : NetProfile.getSortedList()) {
            NetworkConfig.class.getField(name).setInt(NetworkConfig.Instance(), profile.getParamIntValue(name));
        }
        NetConfigChange.Instance.setCurrentProfile(profile);
        startService();
        // The engine reports startup from its own thread; this returns once the listener has
        // recorded the started string with true.
        Wait.until(() -> m_status.contains(m_app.getString(R.string.vpn_started) + ":true"));
        // MainActivity has asked for the float window; the system would now create it.
        m_fw = Robolectric.buildService(FWService.class).create();
    }

    /** MainActivity's start after the VPN consent, and the service that it asks for. */
    private void startService() {
        m_main = Robolectric.buildActivity(MainActivity.class).setup();
        // The result of the consent request, code 2017, as accepted; MainActivity must answer by
        // starting LocalVpnService, as the next two lines check.
        m_main.get().onActivityResult(2017, Activity.RESULT_OK, null);
        Intent intent = shadowOf(m_main.get()).getNextStartedService();
        assertEquals(LocalVpnService.class.getName(), intent.getComponent().getClassName());
        // Registered before the service is created, so the started status cannot be missed.
        LocalVpnService.addOnStatusChangedListener(m_listener);
        // create, then startCommand with flags 0 and startId 1, runs the service's lifecycle as
        // for one start request.
        m_service = Robolectric.buildService(LocalVpnService.class, intent).create().startCommand(0, 1).get();
    }

    /** MainActivity's stop: it clears IsRunning, and its status listener closes the float window. */
    private void stop() throws InterruptedException {
        // Clearing the static flag is the whole stop signal; the engine shuts down on its own, so
        // awaitStopped polls for the result.
        LocalVpnService.IsRunning = false;
        awaitStopped();
        // The float window built in start is destroyed by hand, since nothing else tears services
        // down in the test.
        m_fw.destroy();
    }

    private void awaitStopped() throws InterruptedException {
        Wait.until(() -> m_status.contains(m_app.getString(R.string.vpn_stopped) + ":false"));
        // The stopped status must have made MainActivity stop FWService and reset the start
        // button's label.
        assertEquals(FWService.class.getName(), shadowOf(m_main.get()).getNextStoppedService().getComponent().getClassName());
        assertEquals(m_app.getString(R.string.button_start_test), ((Button) m_main.get().findViewById(R.id.buttonTest)).getText().toString());
        // The activity and the static listener are released so neither reaches the next test.
        m_main.pause().stop().destroy();
        LocalVpnService.removeOnStatusChangedListener(m_listener);
    }

    /** An IPv4 packet with a TCP SYN or a UDP header, checksums left 0. */
    private static byte[] packet(byte protocol, int src, int srcPort, int dst, int dstPort, String payload) {
        byte[] data = payload.getBytes();
        // 20-byte IP header, plus 20 for TCP or 8 for UDP, plus the payload: a TCP SYN with "" is
        // 40 bytes, a UDP packet with "hi" is 30.
        ByteBuffer b = ByteBuffer.allocate(20 + (protocol == TCP ? 20 : 8) + data.length);
        // Version 4 with a 5-word header, total length, zero identification and fragment fields,
        // TTL 64, protocol, zero checksum, both addresses, then the two ports that open both
        // transport headers.
        b.put((byte) 0x45).put((byte) 0).putShort((short) b.capacity()).putInt(0)
                .put((byte) 64).put(protocol).putShort((short) 0).putInt(src).putInt(dst)
                .putShort((short) srcPort).putShort((short) dstPort);
        if (protocol == TCP) {
            // Sequence 1, ack 0, data offset of 5 words, SYN flag only, window 65535, then zero
            // checksum and urgent pointer.
            b.putInt(1).putInt(0).put((byte) 0x50).put((byte) 0x02).putShort((short) 65535).putInt(0);
        } else {
            // The UDP length covers its 8-byte header plus payload; a checksum of 0.
            b.putShort((short) (8 + data.length)).putShort((short) 0);
        }
        return b.put(data).array();
    }

    private byte[] take() throws InterruptedException {
        // Ten seconds leaves room for the delays the tests set.
        byte[] packet = m_out.poll(10, TimeUnit.SECONDS);
        assertNotNull("no packet came out", packet);
        return packet;
    }

    /**
     * Ones' complement sum of big-endian 16-bit words in [offset, end), added to sum; an odd last
     * byte is padded with zero, and carries are folded back until the result fits 16 bits. A range
     * that holds its own correct checksum sums to 0xFFFF.
     */
    private static long onesSum(byte[] p, int offset, int end, long sum) {
        for (int i = offset; i < end; i += 2) {
            sum += ((p[i] & 0xFF) << 8) | (i + 1 < end ? p[i + 1] & 0xFF : 0);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return sum;
    }

    /** Takes the next packet out, checks both checksums and the addresses; dstPort < 0: any. */
    private ByteBuffer takeNatted(int src, int srcPort, int dst, int dstPort) throws InterruptedException {
        byte[] p = take();
        ByteBuffer b = ByteBuffer.wrap(p);
        // The engine must have recomputed the IP header checksum after changing the addresses.
        assertEquals(0xFFFF, onesSum(p, 0, 20, 0));
        // Pseudo-header seed: protocol plus transport length, then both addresses in bytes 12 to
        // 20; for a 40-byte TCP packet the seed starts at 6 + 20 = 26.
        long pseudo = onesSum(p, 12, 20, p[9] + p.length - 20);
        // The whole TCP or UDP segment, its checksum included, must also sum to 0xFFFF.
        assertEquals(0xFFFF, onesSum(p, 20, p.length, pseudo));
        assertEquals(src, b.getInt(12));
        assertEquals(srcPort, b.getShort(20) & 0xFFFF);
        assertEquals(dst, b.getInt(16));
        if (dstPort >= 0) {
            assertEquals(dstPort, b.getShort(22) & 0xFFFF);
        }
        return b;
    }

    /** The app's packet goes to the proxy as from the remote, the proxy's reply back as from the remote. */
    private int natBothWays(byte protocol, int appPort, int remotePort) throws InterruptedException {
        m_in.add(packet(protocol, LocalVpnService.VPN_IP, appPort, LOOPBACK, remotePort, "hi"));
        // The outgoing packet must leave as if from the remote's address with the app's port,
        // addressed to VPN_IP at the proxy's or relay's port, which is read from it.
        int proxyPort = takeNatted(LOOPBACK, appPort, LocalVpnService.VPN_IP, -1).getShort(22) & 0xFFFF;
        // The proxy's answer, sent from its port back to the app's port on the remote address.
        m_in.add(packet(protocol, LocalVpnService.VPN_IP, proxyPort, LOOPBACK, appPort, "ho"));
        // It must come out as if from the remote's own port, addressed to the app's port.
        takeNatted(LOOPBACK, remotePort, LocalVpnService.VPN_IP, appPort);
        return proxyPort;
    }

    @Test
    public void tcpIsNattedThroughTheProxyToTheRemote() throws Exception {
        // Backlog 1 on loopback: the echo server accepts one connection and returns what it first
        // reads.
        ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = echo.accept()) {
                byte[] buffer = new byte[64];
                int n = s.getInputStream().read(buffer);
                s.getOutputStream().write(buffer, 0, n);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        start(profile());
        Socket app = new Socket();
        // Bound first so that the real connection below comes from the same port the fake packets
        // used.
        app.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        int proxyPort = natBothWays(TCP, app.getLocalPort(), echo.getLocalPort());
        // One packet each way was counted against the remote's address.
        assertEquals(1, StatManager.Instance.IpInfo.get(LOOPBACK).OutCount);
        assertEquals(1, StatManager.Instance.IpInfo.get(LOOPBACK).InCount);

        // The app connects straight to the proxy's port; the echoed reply shows the proxy
        // forwarded to the echo server and back.
        app.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), proxyPort));
        app.setSoTimeout(10000);
        app.getOutputStream().write("ping".getBytes());
        byte[] reply = new byte[4];
        assertEquals(4, app.getInputStream().read(reply));
        assertEquals("ping", new String(reply));
        app.close();
        echo.close();
    }

    @Test
    public void udpIsNattedThroughTheRelayToTheRemote() throws Exception {
        DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                DatagramPacket p = new DatagramPacket(new byte[64], 64);
                echo.receive(p);
                echo.send(p);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        start(profile());
        DatagramSocket app = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Same exchange over UDP; relayPort is where the app then sends real datagrams.
        int relayPort = natBothWays(UDP, app.getLocalPort(), echo.getLocalPort());

        app.setSoTimeout(10000);
        app.send(new DatagramPacket("ping".getBytes(), 4, InetAddress.getLoopbackAddress(), relayPort));
        DatagramPacket reply = new DatagramPacket(new byte[64], 64);
        app.receive(reply);
        assertEquals("ping", new String(reply.getData(), 0, reply.getLength()));
        // The reply must come back from the relay's port, not from the echo server's.
        assertEquals(relayPort, reply.getPort());
        app.close();
        echo.close();
    }

    @Test
    public void eachDirectionIsHeldForItsDelay() throws Exception {
        // Outgoing packets are held 200 ms and replies 400 ms.
        start(profile("OutDelay", "200", "InDelay", "400"));
        // the same millisecond clock that DelayThread schedules by
        long t0 = System.currentTimeMillis();
        m_in.add(packet(TCP, LocalVpnService.VPN_IP, 40000, LOOPBACK, 80, ""));
        int proxyPort = takeNatted(LOOPBACK, 40000, LocalVpnService.VPN_IP, -1).getShort(22) & 0xFFFF;
        long t1 = System.currentTimeMillis();
        // The outgoing packet came out no sooner than its 200 ms.
        assertTrue(t1 - t0 >= 200);
        m_in.add(packet(TCP, LocalVpnService.VPN_IP, proxyPort, LOOPBACK, 40000, ""));
        takeNatted(LOOPBACK, 80, LocalVpnService.VPN_IP, 40000);
        // The reply came out at least 400 ms after it was queued.
        assertTrue(System.currentTimeMillis() - t1 >= 400);
    }

    @Test
    public void fullLossDropsTheActiveProtocolsOnly() throws Exception {
        start(profile());
        // A session opened before the change gives a proxy port for the reply packet below.
        m_in.add(packet(TCP, LocalVpnService.VPN_IP, 40000, LOOPBACK, 80, ""));
        int proxyPort = takeNatted(LOOPBACK, 40000, LocalVpnService.VPN_IP, -1).getShort(22) & 0xFFFF;
        // a profile switched while running: TCP only, 100% loss both ways
        NetworkConfig config = NetworkConfig.Instance();
        // The running engine's config is changed in place.
        config.Protocol = NetworkConfig.TCP;
        config.OutRate = 100;
        config.InRate = 100;
        // The first two packets, outgoing and the proxy's reply, are TCP and must be dropped; a
        // TCP packet ahead of the UDP one would fail the source-port check below.
        m_in.add(packet(TCP, LocalVpnService.VPN_IP, 40000, LOOPBACK, 80, ""));
        m_in.add(packet(TCP, LocalVpnService.VPN_IP, proxyPort, LOOPBACK, 40000, ""));
        m_in.add(packet(UDP, LocalVpnService.VPN_IP, 40001, LOOPBACK, 53, "q"));
        takeNatted(LOOPBACK, 40001, LocalVpnService.VPN_IP, -1);
        // Nothing else comes out within 300 ms.
        assertNull(m_out.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void captureWritesAPcapFileOfWhatTheAppSendsAndGets() throws Exception {
        // Set before start, so capture is on from the first packet.
        PcapDump.DUMP = true;
        start(profile());
        byte[] up = packet(TCP, LocalVpnService.VPN_IP, 40000, LOOPBACK, 80, "");
        m_in.add(up);
        int proxyPort = takeNatted(LOOPBACK, 40000, LocalVpnService.VPN_IP, -1).getShort(22) & 0xFFFF;
        m_in.add(packet(TCP, LocalVpnService.VPN_IP, proxyPort, LOOPBACK, 40000, ""));
        // The reply as delivered to the app, after rewriting.
        byte[] down = take();
        stop();

        // After stop, exactly one capture file must be in the external cache dir, named with the
        // proxied package and ending in .pcap.
        File[] files = m_app.getExternalCacheDir().listFiles((dir, name) -> name.startsWith(PKG) && name.endsWith(".pcap"));
        assertEquals(1, files.length);
        ByteBuffer pcap = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian pcap global header: magic number, version 2.4, then at offset 16 the
        // snapshot length and link type 113; the header ends at offset 24.
        assertEquals(0xA1B2C3D4, pcap.getInt());
        assertEquals(2, pcap.getShort());
        assertEquals(4, pcap.getShort());
        pcap.position(16);
        assertEquals(262144, pcap.getInt());
        assertEquals(113, pcap.getInt());
        for (byte[] ip : new byte[][] { up, down }) {
            // Each record skips 8 bytes of timestamp, then has captured and original lengths, each
            // 16 more than the IP packet for a 16-byte link header whose last two bytes,
            // big-endian, hold 0x0800 for IPv4.
            pcap.position(pcap.position() + 8);
            assertEquals(16 + ip.length, pcap.getInt());
            assertEquals(16 + ip.length, pcap.getInt());
            assertEquals(0x0800, pcap.order(ByteOrder.BIG_ENDIAN).getShort(pcap.position() + 14));
            // Back to little-endian and past the link header, to the IP bytes.
            pcap.order(ByteOrder.LITTLE_ENDIAN).position(pcap.position() + 16);
            byte[] record = new byte[ip.length];
            pcap.get(record);
            // The records hold the packet as the app sent it and as it was delivered to the app,
            // in that order.
            assertArrayEquals(ip, record);
        }
        // Nothing else was captured.
        assertEquals(0, pcap.remaining());
    }

    @Test
    public void aTunThatFailsAtOnceStopsTheTestBeforeTheFloatWindowIsUp() throws Exception {
        // InputStream's default array read calls read() first, so the engine's very first read
        // fails.
        LocalVpnService.TunInput = new InputStream() {
            public int read() throws IOException {
                throw new IOException("TUN gone");
            }
        };
        // startService rather than start: no started status and no float window are expected.
        startService();
        awaitStopped();
        assertFalse(LocalVpnService.IsRunning);
    }

    @Test
    public void startRampsAndLaunchesTheAppAndClearingIsRunningTearsAllDown() throws Exception {
        NetProfile profile = profile();
        // Sets a change on InDelay; the running config must move off its starting value.
        profile.getParam("InDelay").setChange(50, 20, 1000);
        start(profile);
        assertTrue(LocalVpnService.IsRunning);
        // Start also launched the fake app's launcher activity registered in setUp.
        Intent launched = shadowOf(m_main.get()).getNextStartedActivity();
        assertEquals(PKG, launched.getComponent().getPackageName());
        // The engine applies the change in the background, so this polls the live config.
        Wait.until(() -> NetworkConfig.Instance().InDelay > 0);
        m_in.add(packet(TCP, LocalVpnService.VPN_IP, 40000, LOOPBACK, 80, ""));
        int proxyPort = takeNatted(LOOPBACK, 40000, LocalVpnService.VPN_IP, -1).getShort(22) & 0xFFFF;

        stop();
        // The service stopped itself once IsRunning was cleared.
        assertTrue(shadowOf(m_service).isStoppedBySelf());
        try {
            // The proxy's port must be closed, so a connect to it is refused.
            new Socket(InetAddress.getLoopbackAddress(), proxyPort).close();
            fail("the proxy still listens");
        } catch (java.net.ConnectException expected) {
        }
    }
}
