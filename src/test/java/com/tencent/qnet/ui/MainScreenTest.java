/*
 * Drives MainActivity and the screens it opens (app picker, profile editor, float window,
 * settings) through clicks, with a QnetServer holding the user's profiles. setUp empties
 * ProposalManager and points the app at a fresh server; seed puts profiles there before openMain,
 * which waits for the download to list them. Editor results go back to MainActivity through
 * finishEdit. Each change is checked in the rows, in NetworkConfig or the XmlService cache, and on
 * the server once the background upload lands. tearDown resets the static IsRunning and capture
 * flags.
 */
package com.tencent.qnet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tencent.qnet.R;
import com.tencent.qnet.Wait;
import com.tencent.qnet.common.XmlService;
import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.global.ServerHelper;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.pcap.PcapDump;
import com.tencent.qnet.profile.PersonalNetProposal;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.server.QnetServer;
import com.tencent.qnet.ui.float_window.FWService;
import com.tencent.qnet.ui.login.LoginActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;
import com.tencent.qnet.ui.profile.NetEditActivity;
import com.tencent.qnet.ui.profile.NetProfileAdapter;
import com.tencent.qnet.ui.profile.NetProfileItem;
import com.tencent.qnet.ui.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The main screen's jobs as a user drives them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String USER = "alice";
    private QnetServer m_server;
    /**
     * Count of profiles seeded so far, used to make each new one older.
     */
    private int m_seeded;

    @Before
    public void setUp() throws Exception {
        ProposalManager.GetInstance().GetProposal();
        // The shared manager starts each test with no profiles; seeded ones reach it only from the
        // server.
        ProposalManager.GetInstance().Clear();
        m_server = new QnetServer(0, 1).start();
        ((QnetApplication) RuntimeEnvironment.getApplication()).getmSetting().edit()
                .putString(ServerHelper.KEY_SERVER_URL, m_server.getUrl()).putString(GlobalSettings.KEY_USER, USER).commit();
    }

    @After
    public void tearDown() {
        m_server.stop();
        // Both flags are static, and tests set them directly.
        LocalVpnService.IsRunning = false;
        PcapDump.DUMP = false;
    }

    /** A profile of the user's on the server; each one seeded is older, so they list in seed order. */
    private NetProfile seed(String name, boolean selected, boolean preset, int outDelay) {
        NetProfile profile = NetProfile.createDefault(RuntimeEnvironment.getApplication());
        profile.Name = name;
        profile.Selected = selected;
        profile.Preset = preset;
        profile.setParamIntValue("OutDelay", outDelay);
        // The first seed is one minute old, the second two minutes, and so on.
        profile.UpdateTime = new Date(System.currentTimeMillis() - 60000L * ++m_seeded);
        // Written straight to the server, so MainActivity sees it only by downloading.
        PersonalNetProposal.AddProposalToServer(USER, profile);
        return profile;
    }

    /** MainActivity once its version check is done and the server's profiles are listed. */
    private MainActivity openMain(int profiles) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The manager's user is set once the version check and download have run; waiting for the
        // exact row count avoids reading a half-filled list.
        Wait.until(() -> USER.equals(ProposalManager.GetInstance().GetProposalUser()) && items(main).size() == profiles);
        return main;
    }

    /** The main screen's rows, built. */
    private static List<NetProfileItem> items(MainActivity main) {
        ListView list = main.findViewById(R.id.net_config_list);
        // There is no adapter until the first download completes.
        if (list.getAdapter() == null) {
            return Collections.emptyList();
        }
        // Builds the row views, so getView on an item returns a laid-out row.
        shadowOf(list).populateItems();
        return ((NetProfileAdapter) list.getAdapter()).getItems();
    }

    private static String dialogMessage() {
        // No null check: call it only after a dialog is expected.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens NetEditActivity through the edit icon of the main screen's row. */
    private static ShadowActivity.IntentForResult editRow(MainActivity main, int row) {
        items(main).get(row).getView().findViewById(R.id.template_edit).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NetEditActivity.ACTIVITY_CODE, request.requestCode);
        return request;
    }

    /** Changes a param row's value through its dialog. */
    private static void setParam(NetEditActivity edit, String key, int value) {
        ListView rows = edit.findViewById(R.id.listViewEdit);
        shadowOf(rows).populateItems();
        // The editor's rows follow NetProfile.getSortedList, so a key's index there is its row.
        rows.getChildAt(NetProfile.getSortedList().indexOf(key)).performClick();
        // Lets the value dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editValue)).setText(String.valueOf(value));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves or deletes in the editor and hands its result back to the main screen. */
    private static void finishEdit(MainActivity main, ShadowActivity.IntentForResult request, NetEditActivity edit, int button) {
        // Called with btn_save or btn_delete; either must finish the editor with RESULT_OK.
        edit.findViewById(button).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The original request intent is passed, so MainActivity gets its own request code back.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
    }

    private JsonObject onServer(String id) {
        return m_server.profiles(USER).get(id);
    }

    @Test
    public void pickedAppIsShownAndCannotChangeWhileRunning() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        // The label the picker lists and the main screen then shows as "Game >".
        game.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(pm).installPackage(game);
        ComponentName launcher = new ComponentName(game.packageName, "com.example.game.Main");
        shadowOf(pm).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter makes the package a launchable app, so the picker lists it.
        shadowOf(pm).addIntentFilterForActivity(launcher, filter);

        MainActivity main = openMain(0);
        main.findViewById(R.id.layout_process).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        AppManager picker = Robolectric.buildActivity(AppManager.class, request.intent).setup().get();
        // The picker's list is the first child of its content view.
        ListView apps = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        int position = shadowOf(apps).findIndexOfItemContainingText("Game");
        shadowOf(apps).performItemClick(position);
        assertTrue(picker.isFinishing());
        assertEquals("com.example.game", shadowOf(picker).getResultIntent().getStringExtra("ProxyProgram"));
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Game >", text(main, R.id.textViewPkg));

        // Forgets earlier started activities, so the null check below sees only this click.
        shadowOf(main).clearNextStartedActivities();
        LocalVpnService.IsRunning = true;
        main.findViewById(R.id.layout_process).performClick();
        // While running, the picker does not open and a dialog says why.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.msg_vpn_is_running), dialogMessage());
    }

    @Test
    public void selectingAProfileSetsTheConfigAndSavesTheFlag() throws Exception {
        NetProfile a = seed("A", true, false, 10);
        NetProfile b = seed("B", false, false, 250);
        MainActivity main = openMain(2);
        // A, seeded as selected, is current when the screen opens.
        assertEquals(a.ID, main.getCurrentSelectedProfile().getProfile().ID);

        shadowOf((ListView) main.findViewById(R.id.net_config_list)).performItemClick(1);
        assertEquals(b.ID, main.getCurrentSelectedProfile().getProfile().ID);
        // Selecting B writes its OutDelay of 250 into the live config.
        assertEquals(250, NetworkConfig.Instance().OutDelay);
        int primary = main.getResources().getColor(R.color.colorPrimary);
        assertEquals(primary, ((TextView) items(main).get(1).getView().findViewById(R.id.template_name)).getCurrentTextColor());
        // Only the selected row's name is drawn in the primary color.
        assertFalse(primary == ((TextView) items(main).get(0).getView().findViewById(R.id.template_name)).getCurrentTextColor());
        // The cache marks B as selected, and no other profile.
        for (NetProfile cached : new XmlService().getProposalParams()) {
            assertEquals(cached.ID.equals(b.ID), cached.Selected);
        }
        // The server learns of the new selection in the background.
        Wait.until(() -> onServer(b.ID).get("bSelectedProfile").getAsInt() == 1 && onServer(a.ID).get("bSelectedProfile").getAsInt() == 0);
    }

    @Test
    public void startTestRefusesUntilAppProfileAndOverlayThenAsksVpnConsent() throws Exception {
        seed("A", false, false, 0);
        MainActivity main = openMain(1);
        View start = main.findViewById(R.id.buttonTest);
        // Nothing is set yet, so the first refusal is for the missing app.
        start.performClick();
        assertEquals(main.getString(R.string.msg_select_progress), dialogMessage());

        // QNet itself as the proxied app passes the first check.
        AppProxyManager.Instance.setProxyApp(new AppInfo("QNet", null, main.getPackageName()));
        start.performClick();
        assertEquals(main.getString(R.string.msg_select_profile), dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf((ListView) main.findViewById(R.id.net_config_list)).performItemClick(0);
        start.performClick();
        // With a profile picked, the missing overlay permission sends the user to the system
        // setting.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        start.performClick();
        // With all three in place, the VPN consent request with code 2017 goes out.
        assertEquals(2017, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void floatWindowSwitchesTheProfile() throws Exception {
        seed("A", true, false, 10);
        NetProfile b = seed("B", false, false, 250);
        MainActivity main = openMain(2);
        ServiceController<FWService> controller = Robolectric.buildService(FWService.class).create();
        // The service publishes itself as the instance while it is alive.
        assertSame(controller.get(), FWService.getInstance());
        ShadowWindowManagerImpl windows = Shadow.extract(controller.get().getSystemService(WindowManager.class));
        // The float window is the last view added to the window manager.
        View window = windows.getViews().get(windows.getViews().size() - 1);
        TextView current = window.findViewById(R.id.fw_profile);
        assertEquals("A", current.getText().toString());

        // Tapping the shown profile opens the list of profiles in the window.
        current.performClick();
        shadowOf((ListView) window.findViewById(R.id.fw_profile_list)).performItemClick(1);
        assertEquals(b.ID, main.getCurrentSelectedProfile().getProfile().ID);
        assertEquals(250, NetworkConfig.Instance().OutDelay);
        assertEquals("B", current.getText().toString());

        controller.destroy();
        // Destroying the service clears the instance and removes the window.
        assertNull(FWService.getInstance());
        assertFalse(windows.getViews().contains(window));
    }

    @Test
    public void logoutIsRefusedWhileRunningElseClearsUserAndProfiles_quitStopsTheTest() throws Exception {
        seed("A", true, false, 0);
        MainActivity main = openMain(1);
        LocalVpnService.IsRunning = true;
        // Logout while running is refused with a dialog, and the user stays logged in.
        shadowOf(main).clickMenuItem(R.id.menu_login_out);
        assertEquals(main.getString(R.string.menu_logout_tips), dialogMessage());
        assertEquals(USER, GlobalSettings.getInstance().getUserName());
        assertFalse(main.isFinishing());

        LocalVpnService.IsRunning = false;
        shadowOf(main).clickMenuItem(R.id.menu_login_out);
        // Otherwise the user name is cleared, the login flag turned off, the list and cache
        // emptied, and LoginActivity started.
        assertEquals("", GlobalSettings.getInstance().getUserName());
        assertFalse(LoginManager.IS_LOGIN);
        assertTrue(ProposalManager.GetInstance().GetProposal().isEmpty());
        assertTrue(new XmlService().getProposalParams().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalVpnService.IsRunning = true;
        // Quit clears IsRunning itself before finishing.
        shadowOf(again).clickMenuItem(R.id.menu_quit);
        assertFalse(LocalVpnService.IsRunning);
        assertTrue(again.isFinishing());
    }

    @Test
    public void settingsShowUserVersionReleaseLogAndSetCapture() throws Exception {
        // A release log for version "1.0" on the server; the settings screen fetches it
        // asynchronously, so it is waited for below.
        m_server.addReleaseLog("1.0", "Ramps for bandwidth");
        MainActivity main = openMain(0);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(text(settings, R.id.settings_user).contains(USER));
        assertTrue(text(settings, R.id.settings_version).contains("1.0"));
        Wait.until(() -> text(settings, R.id.settings_release_log).contains("Ramps for bandwidth"));

        Switch capture = settings.findViewById(R.id.settings_capture);
        // Each click toggles the static capture flag.
        capture.performClick();
        assertTrue(PcapDump.DUMP);
        capture.performClick();
        assertFalse(PcapDump.DUMP);
    }

    @Test
    public void addedProfileIsListedAndSynced() throws Exception {
        MainActivity main = openMain(0);
        main.findViewById(R.id.btnAddProfile).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NetEditActivity.ACTIVITY_CODE, request.requestCode);
        NetEditActivity edit = Robolectric.buildActivity(NetEditActivity.class, request.intent).setup().get();
        ((EditText) edit.findViewById(R.id.txtProfileName)).setText("Lossy");
        setParam(edit, "InRate", 30);
        finishEdit(main, request, edit, R.id.btn_save);

        // The new profile is the screen's only row.
        NetProfile added = items(main).get(0).getProfile();
        assertEquals("Lossy", added.Name);
        assertEquals(30, added.getParamIntValue("InRate"));
        // The upload is asynchronous, so this waits for the server to hold InRate 30.
        Wait.until(() -> onServer(added.ID) != null && onServer(added.ID).get("InRate").getAsInt() == 30);
    }

    @Test
    public void editSavesTheChange_presetOpensReadOnly() throws Exception {
        NetProfile a = seed("A", false, false, 10);
        seed("Preset", false, true, 0);
        MainActivity main = openMain(2);
        ShadowActivity.IntentForResult request = editRow(main, 0);
        // The request carries the row's profile id under "ID".
        assertEquals(a.ID, request.intent.getStringExtra("ID"));
        NetEditActivity edit = Robolectric.buildActivity(NetEditActivity.class, request.intent).setup().get();
        setParam(edit, "OutDelay", 120);
        finishEdit(main, request, edit, R.id.btn_save);
        // The saved value is in the row's profile at once, before the server has it.
        assertEquals(120, items(main).get(0).getProfile().getParamIntValue("OutDelay"));
        Wait.until(() -> onServer(a.ID).get("OutDelay").getAsInt() == 120);

        NetEditActivity preset = Robolectric.buildActivity(NetEditActivity.class, editRow(main, 1).intent).setup().get();
        // A preset opens without a save button and with a name field that takes no focus.
        assertNull(preset.findViewById(R.id.btn_save));
        assertFalse(preset.findViewById(R.id.txtProfileName).isFocusable());
    }

    @Test
    public void deleteIsRefusedForTheSelectedProfileAndDoneForAnother() throws Exception {
        NetProfile a = seed("A", true, false, 0);
        NetProfile b = seed("B", false, false, 0);
        MainActivity main = openMain(2);
        ShadowActivity.IntentForResult request = editRow(main, 0);
        // The request marks the selected profile with "Select".
        assertTrue(request.intent.getBooleanExtra("Select", false));
        NetEditActivity edit = Robolectric.buildActivity(NetEditActivity.class, request.intent).setup().get();
        edit.findViewById(R.id.btn_delete).performClick();
        assertEquals(edit.getString(R.string.msg_cannot_delete_profile), dialogMessage());
        // The refusal leaves the editor open.
        assertFalse(edit.isFinishing());

        request = editRow(main, 1);
        finishEdit(main, request, Robolectric.buildActivity(NetEditActivity.class, request.intent).setup().get(), R.id.btn_delete);
        // Deleting B leaves only A.
        assertEquals(1, items(main).size());
        assertEquals(a.ID, items(main).get(0).getProfile().ID);
        Wait.until(() -> onServer(b.ID) == null);
    }

    @Test
    public void backWithAChangeAsksFirst() throws Exception {
        seed("A", false, false, 0);
        MainActivity main = openMain(1);
        NetEditActivity edit = Robolectric.buildActivity(NetEditActivity.class, editRow(main, 0).intent).setup().get();
        // With nothing changed, back finishes at once.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());

        edit = Robolectric.buildActivity(NetEditActivity.class, editRow(main, 0).intent).setup().get();
        ((EditText) edit.findViewById(R.id.txtProfileName)).setText("Renamed");
        edit.onBackPressed();
        assertEquals(edit.getString(R.string.msg_save_profile), dialogMessage());
        assertFalse(edit.isFinishing());
        // The negative button discards: the editor finishes and the name stays "A".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
        assertEquals("A", ProposalManager.GetInstance().GetProposal().get(0).Name);
    }
}
