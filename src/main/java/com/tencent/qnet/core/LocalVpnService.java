package com.tencent.qnet.core;

import android.net.VpnService;

import com.tencent.qnet.tcpip.IPHeader;

import java.io.OutputStream;

public class LocalVpnService extends VpnService {
    public static LocalVpnService Instance;
    public static boolean IsRunning = false;

    public interface onStatusChangedListener {
        void onStatusChanged(String status, Boolean isRunning);

        void onLogReceived(String logString);
    }

    public static void addOnStatusChangedListener(onStatusChangedListener listener) { }

    public static void removeOnStatusChangedListener(onStatusChangedListener listener) { }

    public int getPing() { throw new UnsupportedOperationException("not done yet"); }

    public void dumpIp(IPHeader ipHeader) { throw new UnsupportedOperationException("not done yet"); }

    public OutputStream getVPNOutputStream() { throw new UnsupportedOperationException("not done yet"); }
}
