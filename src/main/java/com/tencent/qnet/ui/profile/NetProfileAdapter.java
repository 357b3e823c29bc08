package com.tencent.qnet.ui.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tencent.qnet.net.NetProfile;

import java.util.ArrayList;
import java.util.List;

public class NetProfileAdapter extends BaseAdapter {
    private List<NetProfileItem> m_items;

    public NetProfileAdapter(Context context, List<NetProfileItem> items) {
        m_items = items;
    }

    public static List<NetProfileItem> CovertToProfileItemList(List<NetProfile> profiles) {
        return new ArrayList<NetProfileItem>();
    }

    public void setItems(List<NetProfileItem> items) {
        m_items = items;
    }

    public List<NetProfileItem> getItems() {
        return m_items;
    }

    public int getCount() { return m_items.size(); }

    public Object getItem(int position) { return m_items.get(position); }

    public long getItemId(int position) { return position; }

    public View getView(int position, View convertView, ViewGroup parent) { throw new UnsupportedOperationException("not done yet"); }
}
