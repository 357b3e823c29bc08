/*
 * Counts packets and bytes for incoming and outgoing traffic, both in total and for each IP
 * address held as an int key. get_main_ip picks the address with the most bytes, and reset clears
 * every counter.
 */
package com.tencent.qnet.net;

import android.util.SparseArray;

public class StatManager {
    public static StatManager Instance = new StatManager();

    public int InCount;
    public int InSize;
    public int OutCount;
    public int OutSize;

    public class Info {
        public int InCount;
        public int InSize;
        public int OutCount;
        public int OutSize;
    }

    public SparseArray<Info> IpInfo;

    private StatManager()
    {
        IpInfo = new SparseArray<>();
    }

    public void InPackage(int ip, int len)
    {
        // Creates the entry for an address the first time it is seen, then updates both that entry
        // and the totals.
        Info info = IpInfo.get(ip);
        if (null == info) {
            info = new Info();
            IpInfo.append(ip, info);
        }
        info.InCount++;
        info.InSize+=len;
        InCount++;
        InSize+=len;
    }
    
    public void OutPackage(int ip, int len)
    {
        Info info = IpInfo.get(ip);
        if (null == info) {
            info = new Info();
            IpInfo.append(ip, info);
        }
        info.OutCount++;
        info.OutSize+=len;
        OutCount++;
        OutSize+=len;
    }
    
    public int get_main_ip()
    {
        int best_ip = 0;
        int best_total_size = 0;
        // Keys are visited in ascending order and only a strictly larger total replaces the best,
        // so a tie keeps the smaller key. The result is 0 when no entry has any bytes.
        for (int i=0; i<IpInfo.size(); ++i) {
            int ip = IpInfo.keyAt(i);
            Info current_info = IpInfo.valueAt(i);
            int current_total_size = current_info.OutSize + current_info.InSize;
            if (current_total_size > best_total_size) {
                best_total_size = current_total_size;
                best_ip = ip;
            }
        }
        return best_ip;
    }
    
    public void reset()
    {
        InCount = 0;
        InSize = 0;
        OutCount = 0;
        OutSize = 0;
        IpInfo.clear();
    }
}
