/*
 * Row model whose value is a protocol name picked from a radio list; toString returns that name
 * unchanged as the row text.
 */
package com.tencent.qnet.ui.profile;

public class NetEditProtocolItem
        extends NetEditBaseItem {
    private String m_value;

    public NetEditProtocolItem(String name, String value) {
        super(name);
        this.m_type = TYPE_PROTOCOL;
        this.m_value = value;
    }

    public String getValue() {
        return this.m_value;
    }

    public void setItemValue(String value) {
        this.m_value = value;
    }

    @Override
    public String toString() {
        return m_value;
    }
}
