/*
 * Reads and writes network profiles as XML: a cache file in the app's files directory holding
 * several profiles, and a single-profile template parsed when the application starts. Parsing
 * walks pull-parser events and passes each param element to readParam. readParam adds the param to
 * the current profile and, when a delta attribute is present, sets its change settings. Writing
 * walks the keys from NetProfile.getSortedList() and leaves out attributes whose values are null.
 * The reader then sees those attributes as null again.
 */
package com.tencent.qnet.common;

import android.util.Xml;

import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.net.NetProfile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The local profile cache, an XML file in the app's files dir, and the reader of the default
 * profile template (res/xml/default_profile.xml). Both write a profile's params as
 * &lt;param name value [delta interval max]/&gt;, the last three for a param's Change.
 */
public class XmlService {
    private static final String CACHE_FILE = "proposal_cache.xml";
    private final File m_cacheFile;

    public XmlService() {
        // QnetApplication.getContext() must already be set, so build this only after the
        // application's onCreate has run.
        m_cacheFile = new File(QnetApplication.getContext().getFilesDir(), CACHE_FILE);
    }

    /**
     * Reads the template and hands it to NetProfile.initDefault, with its params' order as the
     * display order.
     */
    public static void loadDefaultTemplate(XmlPullParser parser) {
        NetProfile profile = NetProfile.createNew();
        // The template carries no update time, so the load time is used.
        profile.UpdateTime = new Date();
        List<String> order = new ArrayList<String>();
        try {
            // A param is picked up wherever it sits in the document, whatever its nesting.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "param".equals(parser.getName())) {
                    order.add(readParam(parser, profile));
                }
            }
        } catch (Exception e) {
            // Any parse or number error becomes unchecked. Because QnetApplication.onCreate calls
            // this, a bad template surfaces when the process starts.
            throw new IllegalStateException("Bad default profile template", e);
        }
        NetProfile.initDefault(profile, order);
    }

    /**
     * The cached profiles; an empty list when nothing is cached.
     */
    public List<NetProfile> getProposalParams() throws Exception {
        List<NetProfile> profiles = new ArrayList<NetProfile>();
        // No cache file is not an error; callers get an empty list.
        if (!m_cacheFile.exists()) {
            return profiles;
        }
        FileInputStream in = new FileInputStream(m_cacheFile);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Tracks the most recent profile element. Params are added to it, and params seen
            // before any profile are ignored.
            NetProfile profile = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("profile".equals(parser.getName())) {
                    profile = NetProfile.createNew();
                    profile.ID = parser.getAttributeValue(null, "id");
                    profile.Name = parser.getAttributeValue(null, "name");
                    profile.Desc = parser.getAttributeValue(null, "desc");
                    // parseBoolean of a missing attribute gives false.
                    profile.Preset = Boolean.parseBoolean(parser.getAttributeValue(null, "preset"));
                    profile.Selected = Boolean.parseBoolean(parser.getAttributeValue(null, "selected"));
                    // updateTime is required; a missing or non-numeric value throws
                    // NumberFormatException out of this method.
                    profile.UpdateTime = new Date(Long.parseLong(parser.getAttributeValue(null, "updateTime")));
                    // The profile is listed at once and filled in afterwards by the param elements
                    // that follow.
                    profiles.add(profile);
                } else if ("param".equals(parser.getName()) && profile != null) {
                    readParam(parser, profile);
                }
            }
        } finally {
            // Closed even when parsing throws.
            in.close();
        }
        return profiles;
    }

    public void writeProposalParamsToCache(List<NetProfile> profiles) throws Exception {
        // Opening truncates the old cache, so every call rewrites the whole file.
        FileOutputStream out = new FileOutputStream(m_cacheFile);
        try {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", true);
            xml.startTag(null, "profiles");
            for (NetProfile profile : profiles) {
                xml.startTag(null, "profile");
                attribute(xml, "id", profile.ID);
                attribute(xml, "name", profile.Name);
                attribute(xml, "desc", profile.Desc);
                attribute(xml, "preset", String.valueOf(profile.Preset));
                attribute(xml, "selected", String.valueOf(profile.Selected));
                // UpdateTime must be non-null. It is stored as epoch milliseconds to match the
                // Long.parseLong on the read side.
                attribute(xml, "updateTime", String.valueOf(profile.UpdateTime.getTime()));
                for (String key : NetProfile.getSortedList()) {
                    NetProfile.Param param = profile.getParam(key);
                    // Keys in the sorted list that this profile lacks are skipped.
                    if (param == null) {
                        continue;
                    }
                    xml.startTag(null, "param");
                    attribute(xml, "name", param.Name);
                    attribute(xml, "value", param.StringValue);
                    NetProfile.Param.Change change = param.getChange();
                    // Delta, interval and max are written together or not at all. The reader
                    // decides by delta alone.
                    if (change != null) {
                        attribute(xml, "delta", String.valueOf(change.Delta));
                        attribute(xml, "interval", String.valueOf(change.Interval));
                        attribute(xml, "max", String.valueOf(change.Max));
                    }
                    xml.endTag(null, "param");
                }
                xml.endTag(null, "profile");
            }
            xml.endTag(null, "profiles");
            xml.endDocument();
        } finally {
            out.close();
        }
    }

    public void deleteTemplateXml() {
        // A missing file counts as deleted; only a failed delete throws.
        if (m_cacheFile.exists() && !m_cacheFile.delete()) {
            throw new IllegalStateException("Cannot delete " + m_cacheFile);
        }
    }

    private static String readParam(XmlPullParser parser, NetProfile profile) {
        String name = parser.getAttributeValue(null, "name");
        NetProfile.Param param = profile.addParam(name, parser.getAttributeValue(null, "value"));
        String delta = parser.getAttributeValue(null, "delta");
        // Once delta is present, interval and max must be integer attributes too, or parseInt
        // throws.
        if (delta != null) {
            param.setChange(Integer.parseInt(delta),
                    Integer.parseInt(parser.getAttributeValue(null, "interval")),
                    Integer.parseInt(parser.getAttributeValue(null, "max")));
        }
        // The name is returned so that loadDefaultTemplate can record the params' order.
        return name;
    }

    private static void attribute(XmlSerializer xml, String name, String value) throws Exception {
        // A null field leaves its attribute out instead of writing a value for it.
        if (value != null) {
            xml.attribute(null, name, value);
        }
    }
}
