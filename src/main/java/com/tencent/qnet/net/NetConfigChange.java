/*
 * Varies NetworkConfig values over time. For each profile parameter that has a Change, it steps
 * the value up from its base by Delta every Interval milliseconds. It writes the result through
 * reflection into the NetworkConfig field with the same name. setCurrentProfile must be called
 * before start, because run reads m_profile on its first pass.
 */
package com.tencent.qnet.net;

import android.util.Log;

import com.tencent.qnet.global.GlobalSettings;

import java.lang.reflect.Field;
import java.util.List;

public class NetConfigChange implements Runnable {
    public static NetConfigChange Instance = new NetConfigChange();
    private Thread m_thread;
    private NetworkConfig m_config = null;
    private volatile boolean m_running = true;
    private NetProfile m_profile = null;

    private NetConfigChange()
    {
        m_config = NetworkConfig.Instance();
    }

    @Override
    public void run() {
        // Steps are counted from thread start, not from the previous pass, so each pass recomputes
        // the value from the base.
        long lastTime = System.currentTimeMillis();
        try {
            while (m_running) {
                long curTime = System.currentTimeMillis();
                List<String> params = NetProfile.getSortedList();
                for (int i=0; i<params.size(); ++i) {
                    String key = params.get(i);
                    // Each name in the sorted list must exist in the profile and name a public int
                    // field of NetworkConfig; any exception ends the thread.
                    NetProfile.Param param = m_profile.getParam(key);
                    NetProfile.Param.Change change = param.getChange();
                    if (null == change) {
                        continue ;
                    }
                    Field field = m_config.getClass().getField(param.Name);
                    int cur_value = field.getInt(m_config);
                    // A Max that is not above the base value means this parameter does not vary.
                    if (change.Max <= param.getIntValue()) {
                        continue ;
                    }
                    // step the value by Delta every Interval ms, wrapping back to the base value past Max
                    int value = param.getIntValue();
                    long tickTime = lastTime;
                    // Interval must be greater than zero for this loop to end. With base 100,
                    // Delta 50, Max 200 and Interval 1000, the value is 200 after 2500 ms; after
                    // 3500 ms it passes Max and returns to 100.
                    while (curTime - tickTime > change.Interval) {
                        tickTime += change.Interval;
                        value += change.Delta;
                        if (value > change.Max) {
                            value = param.getIntValue();
                        }
                    }
                    if (value != cur_value) {
                        field.setInt(m_config, value);
                    }
                }
                Thread.sleep(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(GlobalSettings.LOG_TAG, "exce : " + e.getMessage());
        }
    }

    public void setCurrentProfile(NetProfile profile)
    {
        // Stores a deep copy, so later edits to the caller's profile do not reach the running
        // loop.
        m_profile = profile.clone();
    }

    public void start()
    {
        if (null == m_thread) {
            m_running = true;
            m_thread = new Thread(this);
            m_thread.start();
        }
    }

    public void stop()
    {
        m_running = false;
        // Clearing m_thread lets a later start() create a new thread.
        m_thread = null;
    }
}
