/*
 * A named set of string parameters keyed by name. Each parameter may carry a Change rule (Delta,
 * Interval, Max) that NetConfigChange uses to vary the value over time. initDefault installs a
 * shared default profile and the display order of parameter names. createDefault clones that
 * default under a fresh ID, while createNew starts empty. clone copies every Param and its Change,
 * so the copies can be edited independently.
 */
package com.tencent.qnet.net;

import android.content.Context;
import android.content.res.Resources;

import com.tencent.qnet.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class NetProfile implements Cloneable {
    public String ID;
    public String Name;
    public String Desc;
    public boolean Preset;
    public boolean Selected;

    /**
     * Shared by all profiles; getSortedList returns this same list object, not a copy.
     */
    private static List<String> s_sortedParamList = new ArrayList<String>();
    private static NetProfile s_default_profile = null;

    public Date UpdateTime;
    private HashMap<String, Param> m_params = new HashMap<String, Param>();

    private NetProfile() {}

    /**
     * initDefault must have been called first, because this clones s_default_profile.
     */
    public static NetProfile createDefault(Context context)
    {
        Resources res = context.getResources();
        NetProfile profile = s_default_profile.clone();
        profile.ID = UUID.randomUUID().toString();
        profile.Name = res.getString(R.string.default_profile_name);
        profile.Desc = res.getString(R.string.user_custom_desc);
        profile.UpdateTime = new Date();
        return profile;
    }

    /**
     * Sets only the ID. UpdateTime stays null and must be set before clone() is called on this
     * profile.
     */
    public static NetProfile createNew()
    {
        NetProfile profile = new NetProfile();
        profile.ID = UUID.randomUUID().toString();
        return profile;
    }

    public static List<String> getSortedList()
    {
        return s_sortedParamList;
    }

    public static void initDefault(NetProfile defaultProfile, List<String> sortedList)
    {
        s_default_profile = defaultProfile;
        s_sortedParamList = sortedList;
    }

    /**
     * StringValue holds the value as text; m_change is null for a parameter that does not vary.
     */
    public class Param implements Cloneable {
        public String Name;
        public String StringValue;
        public Change m_change;

        @Override
        public Param clone() {
            Param param = new Param();
            param.Name = Name;
            param.StringValue = StringValue;
            if (null != m_change) {
                param.m_change = m_change.clone();
            }
            return param;
        }

        /**
         * Interval is in milliseconds as NetConfigChange uses it. The value rises by Delta per
         * Interval and returns to the base once it would exceed Max.
         */
        public class Change implements Cloneable {
            public int Delta;
            public int Interval;
            public int Max;

            @Override
            public Change clone() {
                Change change = new Change();
                change.Delta = Delta;
                change.Max = Max;
                change.Interval = Interval;
                return change;
            }
        }

        public Change getChange() {
            return m_change;
        }

        /**
         * Returns 0 for a null or non-numeric value instead of throwing.
         */
        public int getIntValue() {
            try {
                return Integer.parseInt(StringValue);
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Replaces any Change this parameter already had.
         */
        public void setChange(int Delta, int interval, int Max) {
            m_change = new Change();
            m_change.Delta = Delta;
            m_change.Interval = interval;
            m_change.Max = Max;
        }
    }

    /**
     * An existing parameter with the same key is replaced, together with its Change.
     */
    public Param addParam(String key, String value) {
        Param param = new Param();
        param.Name = key;
        param.StringValue = value;
        m_params.put(param.Name, param);
        return param;
    }

    public NetProfile clone() {
        NetProfile profile = new NetProfile();
        profile.Name = Name;
        profile.ID = ID;
        profile.Desc = Desc;
        profile.Selected = Selected;
        profile.Preset = Preset;
        // UpdateTime must be non-null here.
        profile.UpdateTime = (Date)UpdateTime.clone();
        Iterator<String> it = m_params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            profile.m_params.put(key, m_params.get(key).clone());
        }
        return profile;
    }

    public Param getParam(String key)
    {
        return m_params.get(key);
    }

    /**
     * A missing key gives an empty string from getParamValue, so this prints the parse error and
     * returns 0.
     */
    public int getParamIntValue(String key)
    {
        String value = getParamValue(key);
        int intValue = 0;
        try {
            intValue = Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intValue;
    }

    public String getParamValue(String key)
    {
        if (m_params.containsKey(key)) {
            return m_params.get(key).StringValue;
        } else {
            return "";
        }
    }

    public void setParamIntValue(String key, int value)
    {
        setParamValue(key, Integer.toString(value));
    }

    public void setParamValue(String key, String value)
    {
        // When the key exists, the value is updated in place and its Change is kept; otherwise a
        // new parameter without a Change is added.
        if (m_params.containsKey(key)) {
            m_params.get(key).StringValue = value;
        } else {
            addParam(key, value);
        }
    }

}
