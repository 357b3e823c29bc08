/*
 * A singleton holding the current emulation settings for each direction: Out fields apply upward
 * and In fields downward. DelayThread reads these values, and NetConfigChange rewrites them
 * through their public field names. Random decisions draw on two 10000-byte tables, one per
 * direction. Each table is refilled with fresh random bytes when its index reaches the end.
 */
package com.tencent.qnet.net;

import java.util.Random;

public class NetworkConfig {
    /**
     * Bit flags for Protocol; a value of 3 enables both.
     */
    public static final int TCP = 0x01;
    public static final int UDP = 0x02;

    public int Protocol;
    public int OutRate, OutPass, OutLoss, OutDelay, OutDelayBias, OutBandwidth;
    public int InRate, InPass, InLoss, InDelay, InDelayBias, InBandwidth;

    private static NetworkConfig s_instance = new NetworkConfig();
    private Random m_rand = new Random();
    private int m_upIndex = 0;
    private byte[] m_upRand = new byte[10000];
    private int m_downIndex = 0;
    private byte[] m_downRand = new byte [10000];

    public static NetworkConfig Instance()
    {
        return s_instance;
    }

    private NetworkConfig() {
        m_rand.nextBytes(m_upRand);
        m_rand.nextBytes(m_downRand);
    }

    private boolean needDropInternal(int loss, int pass, int rate, int curIndex, byte[] rand)
    {
        if (loss + pass > 0) {
            // Time-based burst loss: with loss 200 and pass 800, each 1000 ms window drops packets
            // while the clock remainder is above 800.
            if ((System.currentTimeMillis() % (loss + pass)) > pass) {
                return true;
            }
        }
        if (rate > 0) {
            // rate is a percentage; scale it onto the signed byte range of the random table
            int randNum = (int)(rate * 1.28f);
            // With rate 50, randNum is 64, so a byte in -64..64 is dropped: 129 of 256 values,
            // about half.
            boolean drop = (rand[curIndex] <= randNum && rand[curIndex] >= -randNum);
            if (drop ) {
                return true;
            }
        }
        return false;
    }

    public boolean HasUpConfig() {
        return (OutDelay > 0 || OutLoss > 0 || OutRate > 0);
    }

    public boolean IsDownDelay() {
        return (InDelay > 0);
    }

    public boolean IsUpDelay() {
        return (OutDelay > 0);
    }

    public int getDelay(boolean isUp)
    {
        updateIndex(isUp);
        int retval = 0;
        if (isUp) {
            // The bias is added only when bits 0x01 and 0x10 of the random byte are both clear,
            // about one packet in four. The index is read without advancing, so this is the byte
            // the next needDrop call tests.
            int biasDelay = (OutDelayBias > 0 && ((m_upRand[m_upIndex] & 0x11) == 0))?OutDelayBias:0;
            retval = OutDelay + biasDelay;
        } else {
            int biasDelay = (InDelayBias > 0 && ((m_downRand[m_downIndex] & 0x11) == 0))?InDelayBias:0;
            retval = InDelay + biasDelay;
        }
        return retval;
    }

    public boolean isTCPActive() {
        return ((Protocol & TCP) > 0);
    }

    public boolean isUDPActive() {
        return ((Protocol & UDP) > 0);
    }

    public boolean needDrop(boolean isUp) {
        updateIndex(isUp);
        // The post-increment uses up one table byte per drop test; updateIndex wraps the index
        // first.
        return isUp?needDropInternal(OutLoss, OutPass, OutRate, m_upIndex++, m_upRand)
                :needDropInternal(InLoss, InPass, InRate, m_downIndex++, m_downRand);
    }

    public void updateIndex(boolean isUp)
    {
        if (isUp) {
            if (m_upIndex >= m_upRand.length) {
                m_upIndex = 0;
                m_rand.nextBytes(m_upRand);
            }
        } else {
            if (m_downIndex >= m_downRand.length) {
                m_downIndex = 0;
                m_rand.nextBytes(m_downRand);
            }
        }
    }
}
