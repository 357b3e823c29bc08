/*
 * Writes a capture file into the app's external cache directory. The constructor only chooses the
 * file name, which is the identifier plus a timestamp to the second. open creates the stream and
 * writes the shared PcapHeader, and write then appends raw bytes. Calls must go construct, open,
 * write, close. Each failure is printed and swallowed, not thrown.
 */
package com.tencent.qnet.pcap;

import android.content.Context;

import com.tencent.qnet.global.QnetApplication;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PcapDump {
    private File                                             m_log_file;
    private DataOutputStream                                 m_out;
    private Context                                          m_context;
    public static boolean                                    DUMP = false;

    public PcapDump(String identifier) {
        m_context = QnetApplication.getContext();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            String log_file_name = String.format("%s_%s.pcap", identifier, sdf.format(new Date()));
            // Without an application context m_log_file stays null, so open returns false and
            // write does nothing.
            if (m_context != null) {
                m_log_file = new File(m_context.getExternalCacheDir(), log_file_name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            if (m_out != null) {
                m_out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean open() {
        try {
            if (m_log_file != null) {
                // FileOutputStream replaces any existing file with the same name.
                m_out = new DataOutputStream(new FileOutputStream(m_log_file));
                byte[] pcap_header_data = PcapHeader.getDefault().getBuff();
                m_out.write(pcap_header_data, 0, pcap_header_data.length);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void write(byte[] buff) {
         write(buff, 0, buff.length);
    }
    
    public void write(byte[] buff, int offset, int length) {
        try {
            // Before a successful open m_out is null, and the bytes are dropped without any error.
            if (m_out != null) {
                m_out.write(buff, offset, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
