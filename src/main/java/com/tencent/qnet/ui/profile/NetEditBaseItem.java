/*
 * Base row model for the profile edit list: a name, a type code that tells the adapter which row
 * layout to build, and the row view the adapter caches on it.
 */
package com.tencent.qnet.ui.profile;

import android.view.View;

public class NetEditBaseItem {
    public static final int TYPE_CON_DROP = 3;
    public static final int TYPE_EDIT = 1;
    public static final int TYPE_PROTOCOL = 2;
    /**
     * New base items start as TYPE_UNKNOWN; each subclass sets its own type in its constructor.
     */
    public static final int TYPE_UNKNOWN = 0;
    protected String m_name;
    /**
     * Set by NetEditAdapter.getView; null until the row is first built.
     */
    protected View m_view;
    protected int m_type;

    public NetEditBaseItem(String name) {
        this.m_name = name;
        this.m_type = TYPE_UNKNOWN;
    }

    public String getName() {
        return this.m_name;
    }

    public View getView() {
        return this.m_view;
    }

    public boolean isTypeConDrop() {
        return this.m_type == TYPE_CON_DROP;
    }

    public boolean isTypeEdit() {
        return this.m_type == TYPE_EDIT;
    }

    public boolean isTypeProtocol() {
        return this.m_type == TYPE_PROTOCOL;
    }

    public void setTypeConDrop() {
        this.m_type = TYPE_CON_DROP;
    }

    public void setTypeProtocol() {
        this.m_type = TYPE_PROTOCOL;
    }

    public void setView(View view) {
        this.m_view = view;
    }
}
