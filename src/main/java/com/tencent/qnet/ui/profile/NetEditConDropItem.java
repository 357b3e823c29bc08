/*
 * Row model holding a pass count and a drop count that are edited together in one dialog.
 */
package com.tencent.qnet.ui.profile;

public class NetEditConDropItem
        extends NetEditBaseItem {
    private int m_pass;
    private int m_drop;

    public NetEditConDropItem(String name, int pass, int drop) {
        super(name);
        m_type = TYPE_CON_DROP;
        m_pass = pass;
        m_drop = drop;
    }

    public int getDrop() {
        return m_drop;
    }

    public int getPass() {
        return m_pass;
    }

    public void setItemValue(int pass, int drop) {
        m_pass = pass;
        m_drop = drop;
    }

    @Override
    public String toString() {
        // Row text is both numbers around a slash, so pass 10 and drop 90 give "10 / 90".
        return String.format("%d / %d", m_pass, m_drop);
    }
}
