/*
 * Runs the main screen: it lists the network profiles held by ProposalManager, lets the user pick
 * a profile and a target app, and starts or stops LocalVpnService. Picking a profile copies its
 * integer parameters into NetworkConfig by reflection and marks it Selected; the float window can
 * take the same path through profileChangedByFW. onCreate fills in settings, starts a once-per-day
 * login report and a background version check, then wires up the UI and registers for VPN status
 * callbacks. Those callbacks set the start button text and start or stop the float window service.
 */
package com.tencent.qnet.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qnet.R;
import com.tencent.qnet.common.SystemUtil;
import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.global.QnetGlobalDefine;
import com.tencent.qnet.global.ServerHelper;
import com.tencent.qnet.net.NetConfigChange;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.float_window.FWService;
import com.tencent.qnet.ui.login.LoginActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;
import com.tencent.qnet.ui.profile.NetEditActivity;
import com.tencent.qnet.ui.profile.NetProfileAdapter;
import com.tencent.qnet.ui.profile.NetProfileItem;
import com.tencent.qnet.ui.settings.SettingsActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity implements LocalVpnService.onStatusChangedListener
{

	/**
	 * Mirrors the state the start button shows. onButtonTestClicked flips it before comparing it
	 * with LocalVpnService.IsRunning, and setButtonTextStatus overwrites it with the real state.
	 */
	private boolean mIsRunning;
	private Button mButtonTest;
	
	/**
	 * Set in the constructor, so it points at the most recently constructed instance and is null
	 * until one exists.
	 */
	private static MainActivity mainActivity; 
	public static MainActivity getMainActivity()
	{
		return mainActivity;
	}
	
    ListView m_profileListView;
   

	/**
	 * The single highlighted profile row. It stays null until the user or the float window picks
	 * one, and every start path and config update checks it first.
	 */
	private NetProfileItem m_currentSelectedProfile;
	private static final int START_VPN_SERVICE_REQUEST_CODE = 2017;

	/**
	 * Returns the row view of the selected profile, or null when nothing is selected.
	 */
	public View getCurrentSelectConfigView()
	{
		if (m_currentSelectedProfile == null)
		{
			return null;
		} else
		{
			return m_currentSelectedProfile.getView();
		}
	}

	public NetProfileItem getCurrentSelectedProfile()
	{
		return m_currentSelectedProfile;
	}

	public MainActivity()
	{
		super();
		mainActivity = this;
	}
	
	/**
	 * Copies each parameter named by NetProfile.getSortedList from the selected profile into the
	 * NetworkConfig singleton, using public int fields of the same name. Any exception is caught
	 * for the whole loop, so a failing name stops the remaining copies and also skips
	 * setCurrentProfile. Nothing happens when no profile is selected.
	 */
	private void UpdateNetworkConfig()
	{
		try
		{
			NetworkConfig cfg = NetworkConfig.Instance();
			if (this.m_currentSelectedProfile != null)
			{
				NetProfile profile = this.m_currentSelectedProfile.getProfile();
				List<String> paramNames = NetProfile.getSortedList();
				for (int i=0; i<paramNames.size(); i++)
				{
					 String fieldName = paramNames.get(i);
					 Field field = NetworkConfig.class.getField(fieldName);
					 if (field !=null)
					 {
						 field.setInt(cfg, profile.getParamIntValue(fieldName));
					 }
				}
				NetConfigChange.Instance.setCurrentProfile(profile);

			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void UpdateVPNStatusChanged(boolean IsRunning)
	{
		setButtonTextStatus(IsRunning);
	}

	/**
	 * Asks AppOpsManager by reflection whether the overlay operation is allowed for this app; only
	 * mode 0 counts as allowed. A missing service, a missing method or any exception gives false.
	 */
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	private static boolean checkOps(Context context) {
		try
		{
			// PERMISSION_GRANTED = 0 ;PERMISSION_DENIED = -1; MODE_ALLOWED = 0;	MODE_IGNORED = 1;	MODE_ERRORED = 2;
			int SYSTEM_ALERT_WINDOW_OP = 24;

			Object object = context.getSystemService(Context.APP_OPS_SERVICE);
			if (object == null)
			{
				return false;
			}
			// AppOpsManager.checkOp(int op, int uid, String packageName)
			Method method = object.getClass().getMethod("checkOp", int.class, int.class, String.class);
			if (method == null)
			{
				return false;
			}
			// Outside an incoming binder call Binder.getCallingUid() is the app's own uid.
			int mode = (Integer) method.invoke(object, SYSTEM_ALERT_WINDOW_OP, Binder.getCallingUid(), context.getPackageName());
			return mode == 0;
		} catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * Network calls run on a new thread, and the result is handled back on the UI thread because
	 * it may show dialogs. A minimum version of 0 or less is treated as a failed request. For
	 * example, a minimum of 5 against a local versionCode of 4 shows the update dialog, whose
	 * button closes the task; 4 against 4 loads the local proposals if needed and then downloads
	 * the user's proposals.
	 */
	private void checkVersion()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				ServerHelper.QNET_SERVER_IP = ServerHelper.getIPArrFromHost();
				int minVersion = ServerHelper.getQnetMinVersion();
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {  
						try
						{
							if(minVersion > 0)
							{
								int localVersion = SystemUtil.getAppVersionInfo(QnetApplication.getContext()).versionCode ;
								if( minVersion > localVersion)
								{
									showCheckVersionDialog(MainActivity.this.getResources().getString(R.string.versionUpdateTips));
								}else
								{
									//loading proposals;
									if (!ProposalManager.GetInstance().IsProposalLoaded())
									{
										ProposalManager.GetInstance().LoadLocalProposal();
									}
									
									String user = GlobalSettings.getInstance().getUserName();
									ProposalManager.GetInstance().SetProposalUser(user);
									ProposalManager.GetInstance().DownLoadMyProposals();
								}
							}else
							{
								showCheckVersionDialog(MainActivity.this.getResources().getString(R.string.versionUpdateHttpErrorTips));
							}
							
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					} 
				});
			}
		}.start();
	}
	
	/**
	 * Returns false only on API 23 and up when overlays are not allowed; in that case it also
	 * opens the system overlay settings screen. On older versions it returns true.
	 */
	@SuppressLint("NewApi")
	private boolean check_overlays_privilege()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.canDrawOverlays(this))
			{
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				Toast.makeText(this, "需要取得权限以使用悬浮窗", Toast.LENGTH_SHORT).show();
				startActivity(intent);
				return false;
			}
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			if (!checkOps(this))
			{
				return true;
			}
		}
		return true;
	}
	
	/**
	 * The AppProxyManager is only constructed here and not kept; updateTestProgramUI then reads
	 * AppProxyManager.Instance. Tapping the row opens AppManager with request code 2081, unless
	 * the VPN is running, in which case only a notice is shown.
	 */
	private void initAppManager()
	{
		@SuppressWarnings("unused")
		AppProxyManager appManager = new AppProxyManager(this);
		updateTestProgramUI();

		findViewById(R.id.layout_process).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (LocalVpnService.IsRunning)
				{
					new AlertDialog.Builder(MainActivity.this)
							.setMessage(getResources().getString(R.string.msg_vpn_is_running))
							.setPositiveButton(
									v.getResources().getString(R.string.dialog_btn_OK),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											// Click OK
										}
									}).create().show();
					return;
				}
				Intent intent = new Intent(MainActivity.this, AppManager.class);
				// The result comes back to onActivityResult under 2081, which refreshes the app
				// row on RESULT_OK.
				startActivityForResult(intent, 2081);
			}
		});
	}
	
	private void initButtonTest()
	{
		mButtonTest = (Button) findViewById(R.id.buttonTest);
		mButtonTest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				onButtonTestClicked();
			}
		});
		// Starts the label in step with the service, since the activity may be created while the
		// VPN is already running.
		setButtonTextStatus(LocalVpnService.IsRunning);
	}
	
	private void initGlobalSettings()
	{
		try
		{
			GlobalSettings settings = GlobalSettings.getInstance();
			settings.appVersion = SystemUtil.getAppVersionInfo(QnetApplication.getContext()).versionName;
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Both calls start their own threads and return at once, so onCreate goes on to build the UI
	 * without waiting on the network.
	 */
	private void initLogin()
	{
		reportLogin(); // report login
		checkVersion();
	}
	
	private void initNetTemplateUI()
	{
		// The empty view is shown whenever the adapter has no rows.
		m_profileListView = (ListView) findViewById(R.id.net_config_list);
		m_profileListView.setEmptyView(findViewById(android.R.id.empty));

		refreshNetProfilesList();

		m_profileListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Tapping the row that is already selected does nothing; any other row becomes the
				// selection and is applied as a user click.
				NetProfileItem nc = (NetProfileItem) ((NetProfileAdapter) m_profileListView.getAdapter()).getItem(position);
				if (m_currentSelectedProfile == null)
				{
					onNetProfileChanged(nc, true);
				} else
				{
					if (view != m_currentSelectedProfile.getView())
					{
						onNetProfileChanged(nc, true);
					}
				}
			}
		});
		

		LinearLayout btnAdd = (LinearLayout) findViewById(R.id.btnAddProfile);
		btnAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MainActivity.this, NetEditActivity.class);
				// An empty ID asks the editor for a new profile rather than an existing one.
				intent.putExtra("ID", "");
				intent.putExtra("Select", false);
				// onActivityResult refreshes the list on RESULT_OK.
				startActivityForResult(intent, NetEditActivity.ACTIVITY_CODE);

			}
		});
	}
	
	private void initReleaseMode()
	{
		boolean releaseMode = QnetApplication.ReleaseMode();

		if (!releaseMode)
		{
			TextView tvTitle = (TextView) findViewById(R.id.toolbar_title);
			CharSequence title = tvTitle.getText();
			// Builds, for example, "Title[test]" in red when the app is not in release mode.
			title = String.format("%s[test]", title);
			tvTitle.setText(title);
			tvTitle.setTextColor(Color.RED);
		}
	}
	
	 private void initService()
     {
          LocalVpnService.addOnStatusChangedListener(this);
     }
	
	@SuppressLint("HandlerLeak")
	private void initSyncHandler()
	{
		// Created on the UI thread, so its messages are handled on the main looper and may touch
		// views. arg1 holds the ordinal of a QnetMessageType, and obj holds an error string for
		// the failure case.
		m_profile_sync_handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				int msgID = msg.arg1;
				String errString = (String) msg.obj;
				if (msgID == QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOADED.ordinal())
				{
					refreshNetProfilesList();
				} else if (msgID == QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOAD_FAILED.ordinal())
				{
					showNormalDialog(errString);
				} 
			}
		};
	}
	
	private void initToolbar()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}
	
	/**
	 * initService runs last so that status callbacks, which call setButtonTextStatus, only arrive
	 * once mButtonTest exists. initSyncHandler comes before the list setup, and initToolbar comes
	 * after initReleaseMode.
	 */
	private void initUI()
	{
		initReleaseMode();
		initSyncHandler();
		initToolbar();
		initAppManager();
		initButtonTest();
		initNetTemplateUI();

		initService();
	}
	
	/**
	 * Checks run in a fixed order: target app, then profile, then overlay permission, and each
	 * failure returns before mIsRunning is flipped. After the flip, work is done only when the
	 * service state differs. For example, stopped plus click gives true against false, so a start
	 * is attempted.
	 */
	private void onButtonTestClicked()
	{
		//check proxyApp is select;
		if(AppProxyManager.Instance.getProxyApp() == null)
	     {
	    	//弹框提示选择代理应用
 		    new AlertDialog.Builder(MainActivity.this)
				.setMessage(getResources().getString(R.string.msg_select_progress))
				.setPositiveButton(getResources().getString(R.string.dialog_btn_OK),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{

							}
				}).create().show();
	    	 return;
	     }
	    //检查profile是否设置，如果没有设置，弹框提示设置profile
	     if(m_currentSelectedProfile == null)
	     {
	    	//弹框提示选择profile
	 		    new AlertDialog.Builder(MainActivity.this)
					.setMessage(getResources().getString(R.string.msg_select_profile))
					.setPositiveButton(getResources().getString(R.string.dialog_btn_OK),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{

								}
					}).create().show();
	    	 return;
	     }
	     //check overlay privilege
	     if(!check_overlays_privilege())
	     {
	    	 //no permission of overlay show
	    	 return;
	     }
		
		mIsRunning = !mIsRunning;
		if (LocalVpnService.IsRunning != mIsRunning)
		{
			if (mIsRunning)
			{
				// A null intent means VPN consent is already granted; otherwise the system consent
				// screen runs and onActivityResult finishes the start under
				// START_VPN_SERVICE_REQUEST_CODE.
				Intent intent = LocalVpnService.prepare(this);
				if (intent == null)
				{
					startVPNService();
				} else
				{
					startActivityForResult(intent, START_VPN_SERVICE_REQUEST_CODE);
				}
			} else
			{
				// A stop is requested only by clearing the shared static flag; no stopService call
				// is made here.
				LocalVpnService.IsRunning = false;
			}
		}
	}
	
	private void onEditActivityReturn(Intent data)
	{
		Bundle bundle = data.getExtras();
		// Remembers which profile was edited, so that updateProfileSelected can reapply the config
		// when that profile is the selected one.
		m_currentEditID = bundle.getString("ID");
		refreshNetProfilesList();
	}

	/**
	 * The parameters are always reapplied. The toast appears only while the VPN runs, and the
	 * float window is told only for user-driven changes, which avoids notifying it about a change
	 * it started itself.
	 */
	private void onNetConfigChanged(boolean byUserClick)
	{
		UpdateNetworkConfig();

		if (LocalVpnService.IsRunning)
		{
			String title = getResources().getString(R.string.toast_net_config_activated);
			Toast.makeText(MainActivity.this, String.format("[%s] %s", m_currentSelectedProfile.getProfile().Name, title),
					Toast.LENGTH_SHORT).show();
		}
		if (FWService.getInstance() != null && byUserClick)
		{
			FWService.getInstance().onProfileChanged();
		}
	}

	private void onNetProfileChanged(NetProfileItem nc, boolean byUserClick)
	{
		// The old profile is cleared and saved before the new one is marked, so at most one
		// profile is stored as Selected.
		if (m_currentSelectedProfile != null)
		{
			m_currentSelectedProfile.getProfile().Selected = false;
			ProposalManager.GetInstance().EditProposal(m_currentSelectedProfile.getProfile(), false, true);
			setProfileSelected(m_currentSelectedProfile.getView(), false);
		}
		m_currentSelectedProfile = nc;
		m_currentSelectedProfile.getProfile().Selected = true;
		ProposalManager.GetInstance().EditProposal(m_currentSelectedProfile.getProfile(), false, true);
		setProfileSelected(m_currentSelectedProfile.getView(), true);

		onNetConfigChanged(byUserClick);
	}

	/**
	 * Reloads the proposals and reuses the existing adapter when there is one, so the list keeps
	 * the same adapter object across refreshes. The float window is told afterwards so it sees the
	 * new list.
	 */
	private void refreshNetProfilesList()
	{
		if (profileList != null)
		{
			profileList.clear();
		}
		
		profileList = ProposalManager.GetInstance().GetProposal();
		
		List<NetProfileItem> list = NetProfileAdapter.ConvertToProfileItemList(profileList);

		NetProfileAdapter adapter = (NetProfileAdapter) m_profileListView.getAdapter();
		if (adapter != null)
		{
			adapter.setItems(list);
		} else
		{
			adapter = new NetProfileAdapter(this, list);
		}
		m_profileListView.setAdapter(adapter);
		
		// ProfileChanged
		if (FWService.getInstance() != null)
		{
			FWService.getInstance().onProfileChanged();
		}
	}
	
	/**
	 * Reports at most once per calendar day. The stored day string is compared with today's in
	 * yyyy-MM-dd form: an empty or different value triggers a report, and an equal value skips it.
	 * The date is stored only when reportUserInfo returns true, so a failed report is retried on
	 * the next launch.
	 */
	private void reportLogin()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					boolean needReportUserinfo = false;
					String user = GlobalSettings.getInstance().getUserName();
					Date day=new Date();    
				    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd"); 
				    SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				    String reportLoginDate = df.format(day);
                    String reportLoginTime = df2.format(day);					
                    
					String appVersion =  String.valueOf(SystemUtil.getAppVersionInfo(QnetApplication.getContext()).versionCode);
					
					String lastLoginDate = GlobalSettings.getInstance().getLastLoginDate();
					if(lastLoginDate.isEmpty())
					{
						needReportUserinfo = true;
					}else if(reportLoginDate.equals(lastLoginDate))
					{
						needReportUserinfo = false;
					}else 
					{
						needReportUserinfo = true;
					}
					
					if(needReportUserinfo)
					{
					    if(ServerHelper.reportUserInfo(user, reportLoginTime,appVersion))
					    {
					    	 GlobalSettings.getInstance().setLastLoginDate(reportLoginDate);
					    }
					}
					
					
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}
	
    /**
     * Also resets mIsRunning, which undoes the flip in onButtonTestClicked when a start is
     * cancelled or the service reports a change.
     */
    private void setButtonTextStatus(boolean IsRunning)
    {
    	mIsRunning = IsRunning;
    	if(IsRunning)
		{
			mButtonTest.setText(getResources().getString(R.string.button_stop_test));
		}else
		{
			mButtonTest.setText(getResources().getString(R.string.button_start_test));
		}
    }
    
	/**
	 * A null view is ignored, as happens when the row has not been bound yet. The selected state
	 * uses the primary color for both texts and the indicator; the unselected state uses system
	 * grays and a transparent indicator.
	 */
	private void setProfileSelected(View v, boolean isSelected)
	{
		if (v != null)
		{
			TextView tvName = (TextView) v.findViewById(R.id.template_name);
			TextView tvDesc = (TextView) v.findViewById(R.id.template_desc);
			View indicate = v.findViewById(R.id.select_indicator);
			int primaryColor = getResources().getColor(R.color.colorPrimary);
			tvName.setTextColor(isSelected ? primaryColor : getResources().getColor(android.R.color.tab_indicator_text));
			tvDesc.setTextColor(isSelected ? primaryColor : getResources().getColor(android.R.color.darker_gray));
			indicate.setBackgroundColor(
					isSelected ? primaryColor : getResources().getColor(android.R.color.transparent));
		}
	}

	/**
	 * There is no negative button: confirming closes the whole task, so the user cannot go on with
	 * an app below the minimum version.
	 */
	private void showCheckVersionDialog(String message)
	{
		CharSequence title =   getResources().getString(R.string.versionUpdateTitle);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);
		
		 //设置正面按钮
		builder.setPositiveButton(getResources().getString(R.string.versionUpdateConfirm),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{
						finishAndRemoveTask();
					}
				});
		builder.show();
	}
	
	/**
	 * Only a timeout response gets its own message; any other or null error gets the generic HTTP
	 * error text. Confirming closes the task.
	 */
	private void showNormalDialog(String errorMessage)
	{
		CharSequence title =   getResources().getString(R.string.profileDownLoadTitle);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(title);
		
		CharSequence message = getResources().getString(R.string.profileDownLoadHttpErrorTips);
		
		if (errorMessage != null && errorMessage.trim().equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_TIMEOUT.toString()))
		{
			message = getResources().getString(R.string.profileDownLoadTimeOutTips);
		}else if(errorMessage != null && errorMessage.trim().equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED.toString()))
		{
			message = getResources().getString(R.string.profileDownLoadHttpErrorTips);
		}else 
		{
			message = getResources().getString(R.string.profileDownLoadHttpErrorTips);
		}
		
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.versionUpdateConfirm),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{
						finishAndRemoveTask();
					}
				});
		builder.show();
	}
	
	/**
	 * The config is applied before the service starts, so it begins with the selected profile's
	 * parameters. The start report waits 3 seconds on a separate thread and reads the profile that
	 * is selected at that moment.
	 */
	private void startVPNService()
	{
		UpdateNetworkConfig();
		startService(new Intent(MainActivity.this, LocalVpnService.class));
		
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(3000);
				}catch (Exception e)
				{
					Log.e(GlobalSettings.LOG_TAG, e.getMessage());
				}
				String profileName = m_currentSelectedProfile.getProfile().Name;
				ServerHelper.reportStartInfo(profileName );
			}
		}.start();
	}
	
	/**
	 * Shows the chosen app's label followed by " >". If no cached icon exists, the icon is loaded
	 * from PackageManager, and a package that cannot be found leaves the image unchanged. With no
	 * app chosen, the default system icon and a prompt are shown.
	 */
	private void updateTestProgramUI()
	{
		ImageView imgvPkgIcon = (ImageView) findViewById(R.id.imageViewPkg);
		TextView tvPkgName = (TextView) findViewById(R.id.textViewPkg);

		AppInfo pi = AppProxyManager.Instance.getProxyApp();
		if (pi != null)
		{
			tvPkgName.setText(String.format("%s >", pi.getAppLabel()));
			if (pi.getAppIcon() == null)
			{
				try
				{
					ApplicationInfo appInfo = MainActivity.this.getPackageManager()
							.getApplicationInfo(pi.getPkgName(), 0);
					Drawable appIcon = MainActivity.this.getPackageManager().getApplicationIcon(appInfo);
					imgvPkgIcon.setImageDrawable(appIcon);
				} catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
			} else
			{
				imgvPkgIcon.setImageDrawable(pi.getAppIcon());
			}
		} else
		{
			Resources resources = getResources();
			Drawable drawable = resources.getDrawable(android.R.drawable.sym_def_app_icon, null);
			imgvPkgIcon.setImageDrawable(drawable);
			tvPkgName.setText(String.format("%s >", getResources().getString(R.string.lable_click_select_progress)));
		}
	}
	
	/**
	 * Public so that code outside this class can post proposal load results to the UI thread.
	 */
	public Handler m_profile_sync_handler;
	   
    /**
     * Finds the profile by ID in the adapter's current items with a linear search and applies only
     * the first match; an unknown ID changes nothing.
     */
    public void profileChangedByFW(String ProfileId, boolean byUserClick)
	{
    	NetProfileAdapter adapter = (NetProfileAdapter) m_profileListView.getAdapter();
    	List<NetProfileItem> items = adapter.getItems();
		for (int i = 0; i < items.size(); i++)
		{
			NetProfileItem profileItem = items.get(i);
			if (profileItem.getProfile().ID.equals(ProfileId))
			{   
				if (m_currentSelectedProfile != null)
				{
					m_currentSelectedProfile.getProfile().Selected = false;
					setProfileSelected(m_currentSelectedProfile.getView(), false);
				}
				onNetProfileChanged(profileItem, byUserClick);
				break;
			}
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onLogReceived(String logString)
	{
	}
	
	/**
	 * Swallows the back key, so the back key does not close the main screen; other keys return
	 * false without reaching the superclass.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on request code: VPN consent, the profile editor, and 2081 for the app
		// picker.
		switch (requestCode)
		{
		case START_VPN_SERVICE_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK)
			{
				startVPNService();
			} else
			{
				// A declined consent puts the button and mIsRunning back to stopped.
				setButtonTextStatus(false);
			}
			break;
		case NetEditActivity.ACTIVITY_CODE:
			if (resultCode == Activity.RESULT_OK)
			{
				onEditActivityReturn(data);
			}
			break;
		case 2081:
			if (resultCode == Activity.RESULT_OK)
			{
				updateTestProgramUI();
			}
			break;
		}
	}
	
	/**
	 * When running, this launches the proxied app from its package launch intent and starts the
	 * float window service; on a stop it stops that service.
	 */
	@Override
	public void onStatusChanged(String status, Boolean isRunning)
	{
		UpdateVPNStatusChanged(isRunning);
		onLogReceived(status);
		Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
		// When running, the proxied app is launched and the float window service is started; when
		// stopped, the float window service is stopped, even if it has not come up yet.
		if(isRunning)
		{
			 startActivity(getPackageManager().getLaunchIntentForPackage(AppProxyManager.Instance.getProxyApp().getPkgName()));
		     startService(new Intent(MainActivity.this, FWService.class));
		}else
		{
			stopService(new Intent(MainActivity.this, FWService.class));
		}
	}
	
    /**
     * Updates highlighting from the profile's own Selected flag instead of a click. When the
     * selected profile is also the one just edited, its parameters are reapplied as a user change
     * so that the running config follows the edit.
     */
    public void updateProfileSelected(NetProfileItem nc)
    {
    	if(nc.getProfile().Selected)
		{
			if (m_currentSelectedProfile != null)
			{
				setProfileSelected(m_currentSelectedProfile.getView(), false);
			}
			m_currentSelectedProfile = nc;
			setProfileSelected(m_currentSelectedProfile.getView(), true);
			if (this.m_currentEditID != null && this.m_currentEditID.equals(m_currentSelectedProfile.getProfile().ID))
			{
				onNetConfigChanged(true);
			}
		}else
		{
			 setProfileSelected(nc.getView(), false);
		}
    }
	
	private String m_currentEditID;
	private Menu m_menu;
    private List<NetProfile> profileList;

	@Override
	protected void onDestroy()
	{
		LocalVpnService.removeOnStatusChangedListener(this);
		super.onDestroy();
	}

	/**
	 * The order matters: settings are filled in first, then the background login report and
	 * version check start, then the UI is built and the status listener is registered.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initGlobalSettings();
		initLogin();
		initUI();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		m_menu = menu;
		{
			MenuItem item = m_menu.findItem(R.id.menu_login_out);
			// Shows the logout label followed by the user name in parentheses.
			String title = String.format("%s(%s)", getResources().getString(R.string.menu_logout), GlobalSettings.getInstance().getUserName());
			item.setTitle(title);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Quit clears the running flag before closing the task, so the VPN is told to stop along
		// with the app.
		if (id == R.id.menu_quit)
		{
			if(LocalVpnService.IsRunning)
			{
				LocalVpnService.IsRunning = false;
			}
			finishAndRemoveTask();
			return true;
		}else if(id == R.id.menu_settings )
		{
			Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
			startActivity(intent);
			return true;
		}else if(id == R.id.menu_login_out )
		{
			// check vpn is running
			if(true == LocalVpnService.IsRunning)
			{
				new AlertDialog.Builder(MainActivity.this)
				.setMessage(getResources().getString(R.string.menu_logout_tips))
				.setPositiveButton(getResources().getString(R.string.dialog_btn_OK),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{

							}
				}).create().show();
			}else
			{
				LoginManager.logOut(MainActivity.this);
				ProposalManager.GetInstance().Clear();
				
				  Intent intent = new Intent();  
	              intent.setClass(MainActivity.this, LoginActivity.class);  
	              this.startActivity(intent);  
				
				// finish
				finish();
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
    }

}
