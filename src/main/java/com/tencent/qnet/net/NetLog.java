/*
 * Writes text lines to a file under the application's external cache directory. Construct it with
 * a relative path, call open(), then write() and finally close().
 */
package com.tencent.qnet.net;

import android.content.Context;

import com.tencent.qnet.global.QnetApplication;

import java.io.File;
import java.io.FileOutputStream;

public class NetLog
{
    private FileOutputStream m_out;
    private File m_log_file;
    private Context m_context;

    public NetLog(String path)
    {
        m_context = QnetApplication.getContext();
        try {
            // With no context, m_log_file stays null and open() returns false.
            if (m_context != null) {
                m_log_file = new File(
                        m_context.getExternalCacheDir(),
                        path
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean open() {
        boolean ok = false;
        try {
            if (m_log_file != null) {
                // Opens without append, so an existing file of the same name is truncated.
                m_out = new FileOutputStream(m_log_file);
                ok = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    public void close()
    {
        try {
            if (m_out != null) {
                m_out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void write(String line)
    {
        // Does nothing before a successful open(), and I/O errors are printed and swallowed. Each
        // line is encoded with the default charset and ends with a newline.
        try {
            if (m_out != null) {
                m_out.write(line.getBytes());
                m_out.write('\n');
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
