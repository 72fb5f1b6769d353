/*
 * Drives the login screen under Robolectric along three routes: an HTTPS address, a QuickConnect
 * ID that NasServer answers as an HTTPS proxy, and NAS discovery through NsdManager. The login
 * tests start a NasServer over a temporary folder holding one "music" share. They log in from
 * MainActivity through TestSupport, then poll until the nested NAS fragment lists that share. The
 * discovery tests hand-build NsdServiceInfo objects and push them into the listeners held by
 * Robolectric's shadow NsdManager. They then check the address field, the loading dialog and
 * whether the find icon is clickable again. The proxy setting and the server are torn down after
 * every test.
 */
package com.brisazo.dsfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import androidx.fragment.app.Fragment;

import com.brisazo.dsfile.ui.fragment.SynologyFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;

import nasstub.NasServer;

/** Log in over HTTPS, log in by QuickConnect ID, and Find NAS on the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginRoutesTest {

    /**
     * A fresh directory for each test; the NasServer root is made inside it, so no test sees
     * another test's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by startServer, so it stays null in the discovery tests; that is why stop checks it
     * before stopping.
     */
    private NasServer server;

    @BeforeClass
    public static void trustStandIn() {
        // Static and @BeforeClass, so it runs once for the class before any test builds an
        // activity. Nothing in this class undoes it, unlike the HTTPS proxy, which is cleared
        // after every test.
        NasServer.useTrustStore();
    }

    @After
    public void stop() {
        // Cleared first and unconditionally, so a QuickConnect test's proxy cannot reach the next
        // test even when no server was started.
        NasServer.clearHttpsProxy();
        if (server != null) server.stop();
    }

    private NasServer startServer() throws Exception {
        // The root holds a single empty "music" folder, the only share the login assertions
        // expect; the credentials must match the "admin"/"pw" typed by assertLoginListsShares.
        File root = tmp.newFolder("nas");
        new File(root, "music").mkdir();
        server = new NasServer(root, "admin", "pw").start();
        return server;
    }

    /** The NAS screen when the main screen shows it. */
    private static SynologyFragment nasScreen(MainActivity main) {
        // The activity's primary navigation fragment holds the current destination as its child
        // manager's primary navigation fragment. Any other screen, such as the local screen shown
        // before the login result lands, gives null.
        Fragment f = main.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment();
        return f instanceof SynologyFragment ? (SynologyFragment) f : null;
    }

    /** Logs in from the main screen and waits for the NAS screen to list the shares. */
    private void assertLoginListsShares(String address, boolean https) {
        MainActivity main = TestSupport.openMain();
        LoginActivity login = TestSupport.login(main, address, "admin", "pw", https);
        // The latest toast is the assertion message, so a failed login reports the app's error
        // text instead of a bare false.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), login.isFinishing());
        // Listing happens after the login result arrives, so nasScreen is looked up again on every
        // poll until the fragment exists and has items.
        TestSupport.waitUntil(() -> nasScreen(main) != null && !nasScreen(main).fileItems.isEmpty());
        // The server root has only "music", so the first entry must be that share.
        assertEquals("music", nasScreen(main).fileItems.get(0).fileName);
    }

    @Test
    public void httpsLoginListsShares() throws Exception {
        startServer();
        // HTTPS ticked together with the server's HTTPS address; this route needs no proxy.
        assertLoginListsShares(server.httpsAddress(), true);
    }

    @Test
    public void quickConnectLoginListsShares() throws Exception {
        // Registers "mynas" as a QuickConnect ID and sends HTTPS through this server. The login
        // then types only the ID with HTTPS unticked and must still reach the same share list.
        startServer().quickConnectId("mynas").useAsHttpsProxy();
        assertLoginListsShares("mynas", false);
    }

    private LoginActivity openLogin() {
        // The main screen asks for the login screen for a result as soon as it opens. Building
        // LoginActivity from that exact intent gives it the extras the app itself passes.
        MainActivity main = TestSupport.openMain();
        return Robolectric.buildActivity(LoginActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void findNasFillsAddressAndHttpsPort() throws Exception {
        LoginActivity login = openLogin();
        login.httpsCheckBox.setChecked(true);   // ticked before: the found NAS still fills the address
        login.findNasView.performClick();
        // While a search runs the icon is not clickable, so a second tap cannot start a second
        // discovery.
        assertFalse(login.findNasView.isClickable());
        assertTrue(login.nasFinder.loadingDialog.dialog.isShowing());
        NsdManager nsd = (NsdManager) login.getSystemService(NsdManager.class);
        // The finder registers one discovery listener for the "_http._tcp." type; get(0) is that
        // listener.
        NsdManager.DiscoveryListener discovery = shadowOf(nsd).getDiscoveryListeners("_http._tcp.").get(0);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("DiskStation");
        found.setServiceType("_http._tcp.");
        // Only a found service is reported here; the finder must ask to resolve it, and the
        // resolve listener fetched below exists only if it did.
        discovery.onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("DiskStation");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(5000);
        resolved.setAttribute("secure_admin_port", "5443");
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);
        // The icon becoming clickable again marks the end of the search.
        TestSupport.waitUntil(() -> login.findNasView.isClickable());

        assertTrue(login.httpsCheckBox.isChecked());
        assertEquals("127.0.0.1:5443", login.addressField.getText().toString());
        assertFalse(login.nasFinder.loadingDialog.dialog.isShowing());
        // Null means the discovery listener was unregistered, so the finder stopped discovering
        // once it had a result.
        assertNull(shadowOf(nsd).getDiscoveryListeners("_http._tcp."));
    }

    @Test
    public void findNasFailureShowsErrorAndFreesIcon() {
        LoginActivity login = openLogin();
        login.findNasView.performClick();
        NsdManager nsd = (NsdManager) login.getSystemService(NsdManager.class);
        // Starting discovery fails with NsdManager's internal-error code.
        shadowOf(nsd).getDiscoveryListeners("_http._tcp.").get(0)
                .onStartDiscoveryFailed("_http._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);
        TestSupport.waitUntil(() -> login.findNasView.isClickable());

        // The toast appends the raw NsdManager error code after "Find error : ".
        assertEquals("Find error : " + NsdManager.FAILURE_INTERNAL_ERROR, ShadowToast.getTextOfLatestToast());
        assertFalse(login.nasFinder.loadingDialog.dialog.isShowing());
        // the timer that fires later does not end the search a second time
        login.nasFinder.timeoutTask.run();
        TestSupport.waitUntil(() -> true);
        // Exactly one toast, the failure toast; ending the search a second time through the
        // timeout would show another.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
