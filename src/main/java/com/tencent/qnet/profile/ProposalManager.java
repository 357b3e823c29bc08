/*
 * Keeps the in-memory set of network profiles in a lazily created ConcurrentHashMap keyed by
 * profile ID, filled from a local XML cache by LoadLocalProposal and from a per-user remote query
 * that DownLoadMyProposals runs on a background thread. When two copies of one ID meet, the copy
 * with the later UpdateTime wins. Add, delete and edit change the map, rewrite the cache from
 * GetProposal's newest-first list and push the change to the server on a new thread.
 * getProfileList takes a snapshot of that list for the UI, and OnSelectedProfileChanged moves the
 * selection within it and tells MainActivity on its UI thread.
 */
package com.tencent.qnet.profile;

import android.os.Message;
import android.util.Log;

import com.tencent.qnet.common.XmlService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetGlobalDefine;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.ui.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProposalManager {
	/**
	 * Single shared instance, built lazily by GetInstance; Clear drops it so the next GetInstance
	 * builds a fresh manager with a new XmlService.
	 */
	private static ProposalManager proposalManager = null;
	/**
	 * Keys are profile IDs, trimmed on the local and add paths; stays null until a load, download
	 * or GetProposal creates it.
	 */
	private Map<String, NetProfile> myProposalMap = null;
	/**
	 * Set only when the cache read returns a list, even an empty one; a failed read leaves it
	 * false.
	 */
	private boolean bLoadLocalProposal = false;
	private boolean bDownLoadProposalComplete = false;
	private boolean bDownLoadingProposal = false;
	private XmlService xmlParser = null;
	/**
	 * Must be non-blank for DownLoadMyProposals to run and for add or delete to touch the cache
	 * and the server.
	 */
	private String proposalUser = null;
	/**
	 * Snapshot built by getProfileList; the indices passed to OnSelectedProfileChanged refer to
	 * its order.
	 */
	private List<NetProfile> profileList = null;
	private int SelectedIndex = 0;
	/**
	 * When false, a download is only marked complete, and add and delete skip the server call.
	 */
	private boolean bSynMode = true;
	
	private ProposalManager()
	{
		if(xmlParser == null){
			xmlParser = new XmlService();
		}
	}
	public static ProposalManager GetInstance()
	{
		if(ProposalManager.proposalManager == null){
			ProposalManager.proposalManager = new ProposalManager();		
		}
		return ProposalManager.proposalManager;
	}
	
	/**
	 * Resets the user to blank so SetProposalUser will accept a new one, deletes the XML template
	 * files and discards the instance.
	 */
	public void Clear()
	{
		bLoadLocalProposal = false;
		proposalUser = "";
		myProposalMap.clear();
		myProposalMap = null;
		if(xmlParser != null){
			  try{
		    	  xmlParser.deleteTemplateXml();
		      }catch (Exception e) {
		    	  Log.e(GlobalSettings.LOG_TAG, "Faild To Delete Cache Files");
		      }
		}
		xmlParser = null;
		ClearLocalProposalCache();
		ProposalManager.proposalManager = null;
	}
	
	/**
	 * Returns early when the index is unchanged or when either the new or the stored index falls
	 * outside profileList, so a stale SelectedIndex blocks every change until getProfileList
	 * recomputes it.
	 */
	public void OnSelectedProfileChanged(int selectedIndex, final boolean update_fw)
	{
		if(selectedIndex == SelectedIndex){
		  return;
		}
		if((null == profileList)||(selectedIndex<0)||(selectedIndex>=profileList.size())||(SelectedIndex<0)||(SelectedIndex>=profileList.size()))
		{
			return;
		}
		// 更新selected标志
		NetProfile inprofile = profileList.get(SelectedIndex);
		inprofile.Selected = false;
		inprofile = profileList.get(selectedIndex);
		inprofile.Selected = true;
		final String selectedID = inprofile.ID;
		
		// Writes the flipped entries back only under IDs still in the map, so a profile deleted
		// since the snapshot is not added back.
		if(myProposalMap != null){
			if(myProposalMap.containsKey(profileList.get(SelectedIndex).ID)){
				myProposalMap.put(profileList.get(SelectedIndex).ID, profileList.get(SelectedIndex));
			}
			if(myProposalMap.containsKey(profileList.get(selectedIndex).ID)){
				myProposalMap.put(profileList.get(selectedIndex).ID, profileList.get(selectedIndex));
			}
		}
		//  更新主界面显示
		
		final MainActivity ma = MainActivity.getMainActivity();
		if(null != ma){
		 	   ma.runOnUiThread(new Runnable()
		      {
		         public void run()
		         {
		        	 
		        	// Uses selectedID captured before the post, so a later change of SelectedIndex
		        	// does not alter what the UI receives.
		        	ma.profileChangedByFW(selectedID,update_fw);
		         }
		      });
		}
		SelectedIndex = selectedIndex;
		return;
	}
	/**
	 * Returns the names newest first and null, not an empty list, when there are no profiles;
	 * SelectedIndex ends on the last entry marked Selected and keeps its old value if none is.
	 */
	public List<String> getProfileList() {
		if(profileList != null){
			profileList.clear();
		}
		profileList = GetProposal();
		List<String> recentUsedProfileList = null;
		if((null != profileList)&&(profileList.size()>0))
		{
			int listsize = profileList.size();
			recentUsedProfileList = new ArrayList<String>();
			for(int i=0;i<listsize;i++){
				recentUsedProfileList.add(profileList.get(i).Name);
				if(profileList.get(i).Selected)
				{
					this.SelectedIndex = i;
				}
			}
		}	
		return recentUsedProfileList;
	}
	/**
	 * Only the first non-blank user is kept and later calls are ignored; a null or blank value
	 * leaves the field open to a later call.
	 */
	public void SetProposalUser(String user)
	{
		if(this.proposalUser != null && !this.proposalUser.trim().equals(""))
			return;
		this.proposalUser = user;
	}
	public int GetSelectedProfileIndex()
	{
		return this.SelectedIndex;
	}
	/**
	 * Stores clones of the cache entries under trimmed IDs and replaces an existing entry only
	 * when its UpdateTime is strictly earlier: a map entry at time 10 and a cached one at 20 keep
	 * the cached copy, and equal times keep the map's.
	 */
	public void LoadLocalProposal()
	{
		if (myProposalMap == null){
		     myProposalMap = new ConcurrentHashMap<String,NetProfile>();   
	    }	
		List<NetProfile> tempList = GetProposalFromCache();
		if(tempList != null){
			for(int i = 0; i < tempList.size(); i++){
				NetProfile inprofile = tempList.get(i);
				String profileID = inprofile.ID.trim();
				NetProfile outprofile = inprofile.clone();
				if(!myProposalMap.containsKey(profileID)){
					 myProposalMap.put(profileID,outprofile);
				}else{
					if(myProposalMap.get(profileID).UpdateTime.compareTo(inprofile.UpdateTime)<0){
						 myProposalMap.put(profileID,outprofile);
				   }
				}       
		    }
			bLoadLocalProposal = true;
		}
	}
	/**
	 * Returns null when XmlService throws, so callers treat a failed read like an absent cache.
	 */
	private List<NetProfile> GetProposalFromCache()
	{
		List<NetProfile> retList = null;
		try{
	      retList = xmlParser.getProposalParams();
	    }catch (Exception e) {
	      Log.e(GlobalSettings.LOG_TAG, "Exception When Get Local Proposal");
	      return null;
	    }
		return retList;
	}
	
	private void ClearLocalProposalCache()
	{
	}
	
	/**
	 * With no user it returns without setting any flag; bDownLoadingProposal is raised inside the
	 * thread, so it can still read false just after this returns.
	 */
	public void DownLoadMyProposals()
	{
		if(proposalUser == null || proposalUser.trim().equals("")){
			return;
		}
	    if(bSynMode){    
		new Thread(){
			public void run(){
				bDownLoadingProposal = true;
				Map<String,NetProfile> proposalMap = PersonalNetProposal.QueryRemoteProposal(proposalUser);			
				// The download is over here too, though it failed or found nothing.
				if(proposalMap == null ||proposalMap.size()== 0 ){
					 Log.e(GlobalSettings.LOG_TAG, "Failed To Get Proposal From Remote Or Remote Has No Proposal");
					 bDownLoadProposalComplete = true;
					 bDownLoadingProposal = false;
					 return;
				}			
				// With no local map, the remote entries become the store, without cloning.
				if(myProposalMap == null){
					   myProposalMap = new ConcurrentHashMap<String,NetProfile>(proposalMap);
				}else{
				     // Same newer-wins merge as LoadLocalProposal, keyed by the profile's own ID,
				     // untrimmed here; an entry whose clone throws is logged and skipped.
				     Set<Map.Entry<String, NetProfile>> set = proposalMap.entrySet();
				     NetProfile outprofile;
				     Iterator<Map.Entry<String, NetProfile>> it = set.iterator();
		             while(it.hasNext()){
				         Map.Entry<String,NetProfile> entry = it.next();
				         try{
				        	  outprofile = entry.getValue().clone();
						     String profileID = outprofile.ID;
						     if(!myProposalMap.containsKey(profileID)){
							       myProposalMap.put(profileID, outprofile);
						     }else{
						     	if(myProposalMap.get(profileID).UpdateTime.compareTo(outprofile.UpdateTime)<0){
							       myProposalMap.put(profileID, outprofile);
						     	}
						    }	
				         }catch(Exception e)
				         {
					      Log.e(GlobalSettings.LOG_TAG, "Exception When Get Remote Proposal");
				         }
			    	 }
				}
				// Both flags are set before the cache is rewritten and before
				// MS_NET_PROPOSAL_LOADED is posted, and the message is sent only when the activity
				// and its handler exist.
				bDownLoadProposalComplete = true;
				bDownLoadingProposal = false;
				List<NetProfile> outProfileList = GetProposal();
				try{
			      xmlParser.writeProposalParamsToCache(outProfileList);
			    }catch (Exception e) {
			      Log.e(GlobalSettings.LOG_TAG, "Failed To Write Remote Proposal");
			    }					
				Message m = new Message();
				m.arg1 = QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOADED.ordinal();
				if(MainActivity.getMainActivity()!= null && MainActivity.getMainActivity().m_profile_sync_handler != null){
					MainActivity.getMainActivity().m_profile_sync_handler.sendMessage(m);
				}
			}
		}.start();
	    }else{
	    	bDownLoadProposalComplete = true;
	    }
	}
    
	/**
	 * An ID already present leaves the map unchanged, yet the cache is still rewritten and the
	 * profile still sent to the server; a new one is stamped with the current time and stored as
	 * the caller's own object.
	 */
	public void AddProposal(NetProfile newprofile)
	{
		if(!myProposalMap.containsKey(newprofile.ID.trim())){
			String  profileID = newprofile.ID.trim();
			newprofile.UpdateTime = new Date(System.currentTimeMillis());
			myProposalMap.put(profileID,newprofile);
		}
		if(proposalUser != null && !proposalUser.trim().equals("")){	
		    List<NetProfile> outProfileList = GetProposal();
		    try{
			      xmlParser.writeProposalParamsToCache(outProfileList);
			}catch (Exception e) {
			      Log.e(GlobalSettings.LOG_TAG, "Failed To Add Remote Proposal");
			}
		    if(bSynMode){
		       // The clone is taken before the thread starts, so the server receives the profile
		       // as it was at this call.
		       final NetProfile tempprofile = newprofile.clone();
		       new Thread(){
			       public void run(){
				       boolean isbAddSuccess = PersonalNetProposal.AddProposalToServer(proposalUser,tempprofile); 
				       if(!isbAddSuccess)
			    	    {
			    		    Log.e(GlobalSettings.LOG_TAG, "Failed To Add Remote Proposal"); 
			    	    }
			       }
		       }.start();
		    }
		}
	}
	
	/**
	 * Blank IDs are ignored; the map removes the trimmed key while the server call gets the ID as
	 * passed.
	 */
	public void DeleteProposal(final String strProfileID)
	{
		if(strProfileID == null || strProfileID.trim().equals(""))
			return;
		if(myProposalMap.containsKey(strProfileID.trim())){
			myProposalMap.remove(strProfileID.trim());
		}
		if(proposalUser != null && !proposalUser.trim().equals("")){	
			List<NetProfile> outProfileList = GetProposal();
		    try{
			      xmlParser.writeProposalParamsToCache(outProfileList);
			}catch (Exception e) {
			      Log.e(GlobalSettings.LOG_TAG, "Failed To Add Remove Proposal");
			}	
		    if(bSynMode){
		        new Thread(){
			        public void run(){
					    boolean isbDelSuccess = PersonalNetProposal.DeleteProposalToServer(proposalUser,strProfileID);
					    if(!isbDelSuccess){
						    Log.e(GlobalSettings.LOG_TAG, "Failed To Del Remote Proposal");
					    }
				    }
		        }.start();
		    }
	    }		
	}
	/**
	 * Only an ID already in the map is updated, with a clone; isbUpdateTime also stamps the
	 * caller's object. The cache is rewritten in every case, and the server push depends only on
	 * isbSynToServer, not on bSynMode or a set user.
	 */
	public void EditProposal(final NetProfile newprofile,boolean isbUpdateTime, boolean isbSynToServer)
	{
		if(newprofile == null)
			return;
		if(myProposalMap.containsKey(newprofile.ID.trim())){
			if(isbUpdateTime)
				newprofile.UpdateTime = new Date(System.currentTimeMillis());
			myProposalMap.put(newprofile.ID.trim(),newprofile.clone());
		}
		List<NetProfile> outProfileList = GetProposal();
		
		try{
			      xmlParser.writeProposalParamsToCache(outProfileList);
		}catch (Exception e) {
			  Log.e(GlobalSettings.LOG_TAG, "Exception When Update Local Proposal");
		}	
		if(isbSynToServer){
		       final NetProfile tempprofile = newprofile.clone();
		       new Thread(){
			       public void run(){
				       boolean isbUpSuccess = PersonalNetProposal.UpdateProposalToServer(proposalUser,tempprofile); 
				       if(!isbUpSuccess){
			    	    Log.e(GlobalSettings.LOG_TAG, "Failed To Update Remote Proposal");
			    	   }
			       }
		       }.start();
	    }		
	}
	
	public void EditProposal(NetProfile newprofile)
	{
		EditProposal(newprofile,true,true);
	}
	
	// Newest update first
	private List<NetProfile> GetSortedListFromMap(final Map<String, NetProfile> map)
	{
		List<NetProfile> retList = new ArrayList<NetProfile>();
		List<Map.Entry<String,NetProfile>> list = new ArrayList<Map.Entry<String,NetProfile>>(map.entrySet());  
		// Compares o2 to o1 to put the latest first: times 5 and 9 come out as 9 then 5;
		// Collections.sort is stable, so equal times keep map iteration order.
		Collections.sort(list,new Comparator<Map.Entry<String,NetProfile>>() {  
            public int compare(Map.Entry<String, NetProfile> o1, Map.Entry<String, NetProfile> o2) {   
                return o2.getValue().UpdateTime.compareTo(o1.getValue().UpdateTime);  
            }   
        });  
		for(int i = 0; i < list.size(); i++){
			retList.add(list.get(i).getValue());
		} 
		return retList;
	}
	
	/**
	 * Creates an empty map when none exists, so with no profiles it returns an empty list; the
	 * sorted list holds the map's own objects, so changing an element changes the stored profile.
	 */
	public List<NetProfile> GetProposal()
	{
		List<NetProfile> retList = new ArrayList<NetProfile>();
		if(myProposalMap == null){
			myProposalMap = new ConcurrentHashMap<String,NetProfile>();
		}
		if(myProposalMap != null){
			 Set<Map.Entry<String, NetProfile>> set = myProposalMap.entrySet();
		     NetProfile outprofile;
		     Iterator<Map.Entry<String, NetProfile>> it = set.iterator();
             while(it.hasNext()){
		         Map.Entry<String,NetProfile> entry = it.next();
		         try{
		        	  outprofile = entry.getValue().clone();
		         }catch(Exception e)
		         {
			       Log.e(GlobalSettings.LOG_TAG, "Exception When Get Remote Proposal");
			       continue;
		         }		
				 retList.add(outprofile);
			 }
            return GetSortedListFromMap(myProposalMap);			
		}else{
			return GetProposalFromCache();
		}
	}
	
	/**
	 * Looks the ID up untrimmed, and returns a clone, so changes to the result must go back
	 * through EditProposal.
	 */
	public NetProfile GetProposalById(String profileID)
	{
		if(profileID == null || profileID.trim().equals(""))
			return null;
		if(myProposalMap.containsKey(profileID)){
			return myProposalMap.get(profileID).clone();
		}
		return null;
	}
	
	public boolean IsProposalLoaded()
	{
		return this.bLoadLocalProposal;
	}

	public boolean isbDownLoadProposalComplete() {
		return bDownLoadProposalComplete;
	}

	public String GetProposalUser() {
		return proposalUser;
	}
	public boolean isbDownLoadingProposal() {
		return bDownLoadingProposal;
	}
	public boolean isbSynMode() {
		return bSynMode;
	}

}
