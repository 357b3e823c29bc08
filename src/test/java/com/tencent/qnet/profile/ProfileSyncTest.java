/*
 * Tests how profiles move between ProposalManager, its cache file and a local QnetServer, and the
 * dialogs MainActivity shows when the server fails. setUp starts a server, stores its URL and the
 * user in settings, and drops the ProposalManager singleton so that each test begins like a new
 * process. Requests run in the background, so Wait.until polls the server's stored state or the
 * latest dialog. Stopping the server midway turns the same calls into their error paths.
 */
package com.tencent.qnet.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.tencent.qnet.R;
import com.tencent.qnet.Wait;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.global.ServerHelper;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.server.QnetServer;
import com.tencent.qnet.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ProfileSyncTest {
    private QnetServer server;
    private QnetApplication app;

    @Before
    public void setUp() throws Exception {
        server = new QnetServer(0, 1).start();
        app = (QnetApplication) RuntimeEnvironment.getApplication();
        // The manager and MainActivity reach the server through this URL; "alice" under "nick" is
        // also the name later reported at login.
        app.getmSetting().edit().putString(ServerHelper.KEY_SERVER_URL, server.getUrl())
                .putString("nick", "alice").commit();
        restartProposalManager();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new process: the singleton is gone, the cache file stays. */
    private static void restartProposalManager() throws Exception {
        // Clears the private static field by reflection; the next GetInstance builds a fresh
        // manager, while files on disk stay.
        Field field = ProposalManager.class.getDeclaredField("proposalManager");
        field.setAccessible(true);
        field.set(null, null);
    }

    private NetProfile profile(String name, int delay) {
        NetProfile profile = NetProfile.createDefault(app);
        profile.Name = name;
        profile.setParamIntValue("OutDelay", delay);
        return profile;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown or it is no longer showing, so it can be polled.
        return dialog == null || !dialog.isShowing() ? null : org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void profilesOnTheServerAreListedAfterTheDownloadAndAFailedOneShowsItsDialog() throws Exception {
        ProposalManager.GetInstance().LoadLocalProposal();
        ProposalManager.GetInstance().SetProposalUser("alice");
        ProposalManager.GetInstance().AddProposal(profile("remote", 150));
        // The upload is asynchronous; this waits until it has reached the server.
        Wait.until(() -> server.profiles("alice").size() == 1);
        // With the cache file deleted and the singleton dropped, only the download can fill the
        // list.
        new java.io.File(app.getFilesDir(), "proposal_cache.xml").delete();
        restartProposalManager();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.net_config_list);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("remote", ProposalManager.GetInstance().GetProposal().get(0).Name);
        assertEquals(150, ProposalManager.GetInstance().GetProposal().get(0).getParamIntValue("OutDelay"));
        assertNull(dialogMessage());

        server.stop();
        // With the server down, the download must end in the HTTP error dialog.
        ProposalManager.GetInstance().DownLoadMyProposals();
        Wait.until(() -> dialogMessage() != null);
        assertEquals(app.getString(R.string.profileDownLoadHttpErrorTips), dialogMessage());
        // Once the download has given up, a direct upload also reports failure.
        Wait.until(() -> !ProposalManager.GetInstance().isbDownLoadingProposal());
        assertFalse(PersonalNetProposal.AddProposalToServer("alice", profile("unsent", 0)));
    }

    @Test
    public void tooOldAVersionOrNoServerStopsAtTheVersionDialog() throws Exception {
        server.stop();
        // A server built with 2 in place of 1; MainActivity's version check then stops at the
        // update dialog and no profiles load.
        server = new QnetServer(0, 2).start();
        app.getmSetting().edit().putString(ServerHelper.KEY_SERVER_URL, server.getUrl()).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Wait.until(() -> dialogMessage() != null);
        assertEquals(app.getString(R.string.versionUpdateTips), dialogMessage());
        assertFalse(ProposalManager.GetInstance().IsProposalLoaded());

        server.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        // With no server at all, the version check's HTTP error dialog is shown instead.
        Wait.until(() -> app.getString(R.string.versionUpdateHttpErrorTips).equals(dialogMessage()));
    }

    @Test
    public void addUpdateAndDeleteReachTheServerAndTheCacheOutlivesTheProcess() throws Exception {
        ProposalManager manager = ProposalManager.GetInstance();
        manager.LoadLocalProposal();
        manager.SetProposalUser("alice");
        NetProfile ramp = profile("ramp", 100);
        // The third value of this change is read back as Max from the cache below.
        ramp.getParam("OutDelay").setChange(50, 1000, 200);
        manager.AddProposal(ramp);
        manager.AddProposal(profile("gone", 0));
        Wait.until(() -> server.profiles("alice").size() == 2);

        ramp.Name = "ramp 2";
        ramp.setParamIntValue("OutDelay", 300);
        manager.EditProposal(ramp);
        Wait.until(() -> server.profiles("alice").get(ramp.ID).get("OutDelay").getAsInt() == 300);
        JsonObject stored = server.profiles("alice").get(ramp.ID);
        assertEquals("ramp 2", stored.get("profileName").getAsString());
        // The edited profile is stored as not selected.
        assertEquals(0, stored.get("bSelectedProfile").getAsInt());

        // The list's order is not fixed, so the id is found by name.
        String goneId = manager.GetProposal().get(0).Name.equals("gone") ? manager.GetProposal().get(0).ID
                : manager.GetProposal().get(1).ID;
        manager.DeleteProposal(goneId);
        Wait.until(() -> server.profiles("alice").size() == 1);

        // A fresh manager that reads only the cache must see the edit, the change and the
        // deletion.
        restartProposalManager();
        ProposalManager.GetInstance().LoadLocalProposal();
        assertTrue(ProposalManager.GetInstance().IsProposalLoaded());
        NetProfile cached = ProposalManager.GetInstance().GetProposalById(ramp.ID);
        assertEquals("ramp 2", cached.Name);
        assertEquals(300, cached.getParamIntValue("OutDelay"));
        assertEquals(200, cached.getParam("OutDelay").getChange().Max);
        assertNull(ProposalManager.GetInstance().GetProposalById(goneId));
    }

    @Test
    public void theLoginIsReportedOnceADay() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Wait.until(() -> server.reports("reportuserinfo").size() == 1);
        assertEquals("alice", server.reports("reportuserinfo").get(0).get("rtxName").getAsString());
        // The report's date is saved, which is what keeps the second start from reporting.
        Wait.until(() -> !app.getmSetting().getString("last_login_date", "").isEmpty());

        Robolectric.buildActivity(MainActivity.class).setup();
        Wait.until(() -> ProposalManager.GetInstance().isbDownLoadProposalComplete()
                || ProposalManager.GetInstance().IsProposalLoaded());
        // Gives a second report, if one were sent, time to arrive before counting.
        Thread.sleep(300);
        assertEquals(1, server.reports("reportuserinfo").size());
    }
}
