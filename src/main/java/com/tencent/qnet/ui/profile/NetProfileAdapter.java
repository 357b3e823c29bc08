package com.tencent.qnet.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tencent.qnet.R;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's profile rows. Each item's row is built once and cached on the item, and every
 * position is its own view type, so a row is never recycled for another profile: MainActivity
 * compares row views with the items' views.
 */
public class NetProfileAdapter extends BaseAdapter {
    private final Context m_context;
    private List<NetProfileItem> m_items;

    /**
     * context is the activity that opens NetEditActivity for a row.
     */
    public NetProfileAdapter(Context context, List<NetProfileItem> items) {
        m_context = context;
        m_items = items;
    }

    public static List<NetProfileItem> ConvertToProfileItemList(List<NetProfile> profiles) {
        List<NetProfileItem> items = new ArrayList<NetProfileItem>();
        for (int i = 0; i < profiles.size(); i++) {
            items.add(new NetProfileItem(profiles.get(i)));
        }
        return items;
    }

    public void setItems(List<NetProfileItem> items) {
        m_items = items;
    }

    public List<NetProfileItem> getItems() {
        return m_items;
    }

    public int getCount() {
        return m_items.size();
    }

    public Object getItem(int position) {
        return m_items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs at least one type, also for an empty list.
        return Math.max(1, getCount());
    }

    /**
     * A new row is highlighted through MainActivity when its profile is the Selected one.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final NetProfileItem item = m_items.get(position);
        if (item.getView() != null) {
            return item.getView();
        }

        View view = LayoutInflater.from(m_context).inflate(R.layout.layout_profile_item, parent, false);
        ((TextView) view.findViewById(R.id.template_name)).setText(item.getProfile().Name);
        ((TextView) view.findViewById(R.id.template_desc)).setText(item.getProfile().Desc);
        view.findViewById(R.id.template_edit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(m_context, NetEditActivity.class);
                intent.putExtra("ID", item.getProfile().ID);
                intent.putExtra("Select", item.getProfile().Selected);
                ((Activity) m_context).startActivityForResult(intent, NetEditActivity.ACTIVITY_CODE);
            }
        });
        item.setView(view);

        MainActivity.getMainActivity().updateProfileSelected(item);
        return view;
    }
}
