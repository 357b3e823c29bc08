/*
 * Syncs network profiles with a remote server over HTTP, with every URL built from ServerHelper's
 * prefix. QueryRemoteProposal reads the list with a GET and turns each JSON object into a
 * NetProfile keyed by its trimmed ID. The add, update and delete calls POST a Gson-built JSON body
 * and succeed only on HTTP 200, and QueryVersionUpdate fetches a release log string. All methods
 * are static and share only preSetUserName, and each catches its own exceptions, logs them and
 * returns an empty map, false or null.
 */
package com.tencent.qnet.profile;

import android.net.Uri;
import android.os.Message;
import android.util.Log;

import com.google.gson.JsonObject;
import com.tencent.qnet.common.HttpProcessor;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetGlobalDefine;
import com.tencent.qnet.global.ServerHelper;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.ui.MainActivity;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalNetProposal {

    /**
     * When this is non-blank, QueryRemoteProposal appends it, trimmed and URL-encoded, as a second
     * query parameter.
     */
    public  static String                                    preSetUserName;

    public static HashMap<String, NetProfile> QueryRemoteProposal(String personalName) {
        HashMap<String, NetProfile> proposalMap = new HashMap<String, NetProfile>();
        String url = ServerHelper.getServerUrlPrefix()  + "getproposal?";
        try {
            // Uri.encode escapes the name so that spaces and reserved characters survive in the
            // query string.
            url = url + "rtxName=" + Uri.encode(personalName);
            if(preSetUserName != null){
                if(!preSetUserName.trim().equals("")){
                    url = url + "&preSetUserName=" + Uri.encode(preSetUserName.trim());
                }
            }
        } catch (Exception ex) {
            Log.e(GlobalSettings.LOG_TAG, "Exception When Try To Get Del Url:" + ex.getMessage());
        }

        // The outcome is read from the response's state key and the body from its data key.
        HashMap<String, String> hashMap = HttpProcessor.httpGet(url);
        
        String data = "";
        if (hashMap.containsKey("state")) {
            if (hashMap.get("state") == null
                    || !hashMap.get("state").trim().equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS.toString())) {
                Log.e(GlobalSettings.LOG_TAG, "Failed To Get Http Response When Login");
                // On a failure state, the main activity's profile sync handler, if present,
                // receives MS_NET_PROPOSAL_LOAD_FAILED with the state string as obj, and the
                // caller still gets an empty map.
                Message msg = new Message();
                msg.arg1 = QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOAD_FAILED.ordinal();
                msg.obj = hashMap.get("state");
                if (MainActivity.getMainActivity() != null) {
                    if (MainActivity.getMainActivity().m_profile_sync_handler != null) {
                        MainActivity.getMainActivity().m_profile_sync_handler.sendMessage(msg);
                    }
                }

                return proposalMap;
            } else {
                data = hashMap.get("data");
                if (data == null)
                    data = "";
            }
        }

        if (data == null) {
            return proposalMap;
        }

        // Blank data, including the case where the state key is absent, yields an empty map.
        if (data.trim().equals("")) {
            return proposalMap;
        }
        
        try{
            // data must be a JSON array of objects. Any exception from here on ends the loop, so
            // the map keeps only the profiles parsed before the bad element.
            JSONArray parsedArray = new JSONArray(data);
            
            for(int i = 0 ; i < parsedArray.length() ; i++){
                
                JSONObject serverObj = parsedArray.getJSONObject(i);
                NetProfile netProfile = NetProfile.createNew();
                // The flags arrive as integers, where 0 means false and any other value means
                // true. A value that is not an Integer throws ClassCastException and stops
                // parsing.
                netProfile.Selected = (((Integer) serverObj.get("bSelectedProfile")).intValue() == 0 ? false : true);
                netProfile.Name = (String) serverObj.get("profileName");
                netProfile.Preset = (((Integer) serverObj.get("bPreSetProfile")).intValue() == 0 ? false : true);
                // updateTime must be in yyyy-MM-dd HH:mm:ss form, or parse throws and the loop
                // stops.
                netProfile.UpdateTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse((String) serverObj.get("updateTime"));
                netProfile.ID = (String) serverObj.get("profileGuid");
                netProfile.Desc = (String) serverObj.get("profileDesc");

                // Every name from NetProfile.getSortedList must be present in the object as an
                // integer. A missing or non-integer parameter throws, which drops this profile and
                // all that follow.
                List<String> paramList = NetProfile.getSortedList();
                for (int j = 0; j < paramList.size(); j++) {
                    String para_name = paramList.get(j);
                    netProfile.setParamIntValue(para_name, (Integer)serverObj.get(para_name));
                }
                // A duplicate ID keeps the first profile. Because the key is trimmed, IDs that
                // differ only in surrounding spaces count as duplicates, and a null ID throws.
                if(!proposalMap.containsKey(netProfile.ID.trim())){
                    proposalMap.put(netProfile.ID.trim(),netProfile);
                }
            }
        }catch(Exception ex){
            Log.e(GlobalSettings.LOG_TAG, "Exception When Convert JSon String To Json : " + ex.getMessage());
        }
        
        return proposalMap;
    }

    /**
     * Returns true for a null profile, which has nothing to add; else true only on HTTP 200.
     */
    public static boolean AddProposalToServer(String rtxName, NetProfile np) {
        if (np == null)
            return true;

        String url = ServerHelper.getServerUrlPrefix() + "addproposal";
        boolean success = false;
        try {
            String profileName = np.Name;
            String profileGuid = np.ID;
            String profileDesc = np.Desc;
            // Flags are sent as the strings true or false, not as the 0 or 1 integers that
            // QueryRemoteProposal reads back.
            String bSelectedProfile = String.valueOf(np.Selected);
            String bPreSetProfile = String.valueOf(np.Preset);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // sdf.format needs a non-null UpdateTime. Otherwise the exception is caught and the
            // method returns false.
            String updateTime = sdf.format(np.UpdateTime);

            JsonObject jobj_in = new JsonObject();
            jobj_in.addProperty("rtxName", rtxName);
            jobj_in.addProperty("profileName", profileName);
            jobj_in.addProperty("profileGuid", profileGuid);
            jobj_in.addProperty("profileDesc", profileDesc);
            jobj_in.addProperty("bSelectedProfile", bSelectedProfile);
            jobj_in.addProperty("bPreSetProfile", bPreSetProfile);
            jobj_in.addProperty("updateTime", updateTime);

            List<String> paramList = NetProfile.getSortedList();
            for (int i = 0; i < paramList.size(); i++) {
                String para_name = paramList.get(i);
                // Parameters whose value is null are logged and left out of the body instead of
                // being sent empty.
                if (np.getParamValue(para_name) != null) {
                    jobj_in.addProperty(para_name, np.getParamValue(para_name));
                } else {
                    Log.e(GlobalSettings.LOG_TAG, "Error,Uninitialized Param:" + para_name);
                }
            }
            
            // Any status other than 200, including other 2xx codes, leaves success false.
            int http_code = HttpProcessor.httpPost(url, jobj_in.toString());
            if (http_code == HttpURLConnection.HTTP_OK) {
                success = true;
            }
        } catch (Exception ex) {
            Log.e(GlobalSettings.LOG_TAG, "Exception When Add Profile To Server:" + ex.getMessage());
        }

        return success;
    }

    public static boolean UpdateProposalToServer(String rtxName, NetProfile np) {
        // Unlike AddProposalToServer, a null profile counts as a failure here.
        if (np == null)
            return false;

        String url = ServerHelper.getServerUrlPrefix() + "updateproposal";
        boolean success = false;

        try {
            // rtxName and each parameter value are URL-encoded before they go into the JSON body,
            // while the name, ID and description are sent as they are.
            rtxName = Uri.encode(rtxName);
            String profileName = np.Name;
            String profileGuid = np.ID;
            String profileDesc = np.Desc;
            String bSelectedProfile = String.valueOf(np.Selected);
            String bPreSetProfile = String.valueOf(np.Preset);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String updateTime = sdf.format(np.UpdateTime);

            JsonObject jobj_in = new JsonObject();
            jobj_in.addProperty("rtxName", rtxName);
            jobj_in.addProperty("profileName", profileName);
            jobj_in.addProperty("profileGuid", profileGuid);
            jobj_in.addProperty("profileDesc", profileDesc);
            jobj_in.addProperty("bSelectedProfile", bSelectedProfile);
            jobj_in.addProperty("bPreSetProfile", bPreSetProfile);
            jobj_in.addProperty("updateTime", updateTime);

            List<String> paramList = NetProfile.getSortedList();
            for (int i = 0; i < paramList.size(); i++) {
                String para_name = paramList.get(i);
                if (np.getParamValue(para_name) != null) {
                    jobj_in.addProperty(para_name, Uri.encode(np.getParamValue(para_name)));
                } else {
                    Log.e(GlobalSettings.LOG_TAG, "Error,Uninitialized Param:" + para_name);
                }
            }

            int http_code = HttpProcessor.httpPost(url, jobj_in.toString());
            if (http_code == HttpURLConnection.HTTP_OK) {
                success = true;
            }
        } catch (Exception ex) {
            Log.e(GlobalSettings.LOG_TAG, "Exception When Add Profile To Server:" + ex.getMessage());
        }

        return success;
    }

    public static boolean DeleteProposalToServer(String rtxName, String profileId) {
        boolean success = false;

        // A null or blank rtxName returns false without sending any request. profileId is not
        // checked before it is sent.
        if (rtxName == null) {
            return false;
        }
        if (rtxName.trim().equals("")) {
            return false;
        }

        String url = ServerHelper.getServerUrlPrefix() + "delproposal";
        try {
            JsonObject jobj_in = new JsonObject();
            jobj_in.addProperty("rtxName", rtxName);
            jobj_in.addProperty("profileGuid", profileId);
            int http_code = HttpProcessor.httpPost(url, jobj_in.toString());
            if (http_code == HttpURLConnection.HTTP_OK) {
                success = true;
            }
        } catch (Exception ex) {
            Log.e(GlobalSettings.LOG_TAG, "Exception When Try To Get Del Url:" + ex.getMessage());
        }

        return success;
    }
    
    /**
     * Returns the data string only on a success state, and null in every other case: no state key,
     * a failure state, or no data.
     */
    public static String QueryVersionUpdate(String version){
        String url = ServerHelper.getServerUrlPrefix() + "getreleaselog?";
        url = url + "version=" + Uri.encode(version);
        HashMap<String, String> hashMap = HttpProcessor.httpGet(url,true);
        if (hashMap.containsKey("state")) {
            if (hashMap.get("state") == null
                    || !hashMap.get("state").trim().equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS.toString())) {
                Log.e(GlobalSettings.LOG_TAG, "Failed To Get Http Response When Login");
                return null;
            } else {
                String data = hashMap.get("data");
                if(data != null){
                    return data;
                }else{
                    return null;
                }
            }
        }else{
            return null;
        }
    }
}
