/*
 * Checks the platform tab and the screens it leads to: the version display and update offer, the
 * contact screen's call-permission flow and the host-bound web view. The tab is reached through
 * MineFragmentTest's static open, tap and text helpers; tap returns the intent that a click
 * started. serverVersion answers the version check, and it must be registered before the screen
 * that sends the check is opened.
 */
package com.elretia.driver;

import static android.Manifest.permission.CALL_PHONE;
import static com.elretia.driver.MineFragmentTest.open;
import static com.elretia.driver.MineFragmentTest.tap;
import static com.elretia.driver.MineFragmentTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Rule
    public FakeServer server = new FakeServer();

    /**
     * Registers the reply to the version check, with the given number as service_version.
     */
    private void serverVersion(int v) throws Exception {
        server.reply("updata-androidupdata", true, new JSONObject().put("service_version", v));
    }

    @Test
    public void platformShowsTheVersionAndOpensItsPages() throws Exception {
        // With no version reply registered, the label reads 1.0 once the check has been sent.
        MainActivity a = open(2);
        FakeServer.waitFor(() -> server.count("updata-androidupdata") > 0);
        assertEquals("1.0", text(a, R.id.plate_tvVersion));

        serverVersion(2);
        // Opened again so that the check receives the new reply.
        a = open(2);
        // a is reassigned above, so the lambda needs this effectively final copy.
        MainActivity b = a;
        FakeServer.waitFor(() -> text(b, R.id.plate_tvVersion).equals("有新版本"));
        assertEquals("service", server.last("updata-androidupdata").get("type"));

        Intent web = tap(a, R.id.plate_llPlateIntro);
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        // The intro link is passed as a path alone; WebviewActivity puts the host in front of it,
        // as the last test shows.
        assertEquals(Global.API_PLAETE_INTRO, web.getStringExtra("url"));
        assertEquals(VersionActivity.class.getName(), tap(a, R.id.plate_llVersion).getComponent().getClassName());
        assertEquals(ContactActivity.class.getName(), tap(a, R.id.plate_llContact).getComponent().getClassName());
    }

    @Test
    public void versionOffersTheDownloadOnlyWhenTheServerIsNewer() throws Exception {
        // A server version of 1 counts as not newer than the installed build labelled 1.0, and 2
        // counts as newer.
        serverVersion(1);
        VersionActivity a = Robolectric.buildActivity(VersionActivity.class).setup().get();
        assertEquals("当前版本:用户版 1.0", text(a, R.id.version_versionNum));
        a.findViewById(R.id.version_btnUpdate).performClick();
        FakeServer.waitFor(() -> "已是最新版本!".equals(ShadowToast.getTextOfLatestToast()));

        serverVersion(2);
        a.findViewById(R.id.version_btnUpdate).performClick();
        FakeServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button queues the download through DownloadManager, and exactly one request
        // must be queued.
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        FakeServer.waitFor(() -> shadowOf(dm).getRequestCount() == 1);
        // The download address is hostUrl followed by the download path.
        assertEquals(Global.hostUrl + Global.API_APP_DOWNLOAD, shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    @Test
    public void contactCallsTheNumberOnceCallingIsAllowed() {
        ContactActivity a = Robolectric.buildActivity(ContactActivity.class).setup().get();
        // Before CALL_PHONE is granted, tapping the number asks for the permission instead of
        // calling.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, tap(a, R.id.contact_tvMobile).getAction());
        assertArrayEquals(new String[]{CALL_PHONE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALL_PHONE);
        // The permission result callback is invoked directly, because no permission dialog is
        // answered here.
        a.onRequestPermissionsResult(1, new String[]{CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = tap(a, R.id.contact_tvMobile);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number is the one shown on screen, with tel: in front of it.
        assertEquals("tel:" + text(a, R.id.contact_tvMobile), call.getDataString());
    }

    private static WebviewActivity web(String url) {
        return Robolectric.buildActivity(WebviewActivity.class, new Intent().putExtra("url", url)).setup().get();
    }

    @Test
    public void webviewLoadsOnlyPagesOfTheHost() {
        // The expected host comes from the httpHost string resource.
        String host = RuntimeEnvironment.getApplication().getString(R.string.httpHost);
        WebviewActivity a = web(Global.API_PLAETE_INTRO);
        WebView view = (WebView) a.findViewById(R.id.mainwebview2);
        assertEquals(host + Global.API_PLAETE_INTRO, shadowOf(view).getLastLoadedUrl());
        // Page titles reach the header through the web chrome client's title callback.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "平台介绍");
        assertEquals("平台介绍", text(a, R.id.webview_tvTitle));
        a.findViewById(R.id.webview_llClose).performClick();
        assertTrue(a.isFinishing());

        // A url that begins with @ is not appended to the host; the view loads the host alone.
        WebView other = (WebView) web("@evil.example/x").findViewById(R.id.mainwebview2);
        assertEquals(host, shadowOf(other).getLastLoadedUrl());
    }
}
