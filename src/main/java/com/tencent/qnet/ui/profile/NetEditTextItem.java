/*
 * Row model holding one integer parameter; toString prints it in decimal for the row, so 250 shows
 * as "250".
 */
package com.tencent.qnet.ui.profile;

public class NetEditTextItem
        extends NetEditBaseItem {
    private int m_value;

    public NetEditTextItem(String name, int value) {
        super(name);
        this.m_type = TYPE_EDIT;
        this.m_value = value;
    }

    public int getValue() {
        return this.m_value;
    }

    public void setItemValue(int value) {
        this.m_value = value;
    }

    @Override
    public String toString() {
        return String.format("%d", m_value);
    }
}
