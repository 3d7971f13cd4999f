/*
 * Drives the app-update flow from a page's bridge. release() fetches the offered release, start()
 * begins a download, and until() reads the onUpdateState events the page receives until the wanted
 * state arrives. Each test opens a Page and uses archive() to tell the shadow package manager what
 * the downloaded file claims to be. It then checks progress, the ready file, the hand-off to the
 * installer, cancelling, or the error message of one failed check. Before every test, setUp gives
 * the installed app the SIGNER signature and the install permission, and a test that needs
 * otherwise changes these itself.
 */
package com.norvoza.timetable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.norvoza.stubs.StubRunner;
import com.norvoza.stubs.Stubs;
import com.norvoza.stubs.UpdateServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app update through the bridge and the update stand-in. The OS's APK parser can't read signatures under
 * Robolectric, so ShadowPackageManager stands in for it: the downloaded file's package, version
 * and signer, and the installed app's signer. Hash and the other checks run on the real bytes.
 */
@RunWith(StubRunner.class)
public class UpdateTest {
    /**
     * The installed app gets this signer in setUp, so archive() with SIGNER makes the download's
     * signer match the installed one.
     */
    private static final Signature SIGNER = new Signature(new byte[] {0x30, 0x01, 0x02, 0x03});
    /**
     * Used only to make the signer check fail, because its bytes differ from SIGNER's.
     */
    private static final Signature OTHER = new Signature(new byte[] {0x30, 0x09, 0x09});
    private static final String PKG = "com.norvoza.timetable";
    /**
     * Tests read the served apk bytes, its sha256, the port and the download URL from this, and
     * one test changes filesHost for a while.
     */
    private UpdateServer server;
    private PackageManager pm;

    @Before
    public void setUp() throws Exception {
        server = Stubs.update();
        pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The shadow's own stored PackageInfo for the app is changed, so later lookups of the
        // installed app report SIGNER as its signer.
        PackageInfo installed = shadowOf(pm).getInternalMutablePackageInfo(PKG);
        installed.signingInfo = signing(SIGNER);
        // Install requests are allowed by default. installWaitsForReadyAndForTheInstallPermission
        // turns this off to reach the permission state.
        shadowOf(pm).setCanRequestPackageInstalls(true);
    }

    /**
     * The installed app's signing info and each download's signing info both come from here, so
     * passing the same constant to both gives equal signer bytes.
     */
    private static SigningInfo signing(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    /** What the OS's parser would say of the download a fresh page's first start writes. */
    private void archive(Page page, String pkg, long version, Signature signer) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(version);
        info.signingInfo = signing(signer);
        // The info is keyed by the absolute path of the part file, not the final .apk. The shadow
        // answers only a parser call for that exact path, and nothing is registered for
        // NORVOZA-Timetable-1.1.apk itself.
        File part = new File(NorvozaApkProvider.updateDir(page.activity), "NORVOZA-Timetable-1.1.apk.part-1");
        shadowOf(pm).setPackageArchiveInfo(part.getAbsolutePath(), info);
    }

    /**
     * Skips every state before the wanted one, such as the downloading events before ready. The
     * match is tested before the error check, so until(page, "error") returns the error state
     * instead of throwing. For any other wanted state, an error fails the test and prints the
     * state JSON.
     */
    private static JSONObject until(Page page, String state) throws Exception {
        while (true) {
            JSONObject s = Page.json(page.await("onUpdateState"));
            if (s.getString("state").equals(state)) return s;
            if (s.getString("state").equals("error")) throw new AssertionError(s.toString());
        }
    }

    /**
     * Asks the bridge for the offered release and waits for the page's answer. Tests read url,
     * versionName, versionCode, sha256, fileName and current from it.
     */
    private static JSONObject release(Page page) throws Exception {
        page.bridge.updateRelease();
        return Page.json(page.await("onUpdateRelease"));
    }

    /**
     * Version code and hash are passed in apart from the release, so a test can hand in values
     * that differ from what the server offers. URL, version name and file name come straight from
     * the release.
     */
    private static void start(Page page, JSONObject r, String versionCode, String sha256) throws Exception {
        page.bridge.updateStart(r.getString("url"), r.getString("versionName"), versionCode, sha256, r.getString("fileName"));
    }

    /**
     * Runs a correct download to the ready state: a fresh page, a file that claims this package,
     * version 2 and SIGNER, and the release's own version code and hash.
     */
    private Page ready() throws Exception {
        Page page = Page.open();
        archive(page, PKG, 2, SIGNER);
        JSONObject r = release(page);
        start(page, r, String.valueOf(r.getInt("versionCode")), r.getString("sha256"));
        until(page, "ready");
        return page;
    }

    @Test
    public void newerReleaseDownloadsWithProgressToAVerifiedReadyFile() throws Exception {
        Page page = Page.open();
        archive(page, PKG, 2, SIGNER);
        JSONObject r = release(page);
        // The server offers version 2 while the running app reports version 1, so the release is
        // newer.
        assertEquals(2, r.getInt("versionCode"));
        assertEquals(1, r.getInt("current"));
        start(page, r, "2", r.getString("sha256"));
        JSONObject downloading = until(page, "downloading");
        // Progress events carry the release's version name, which is 1.1 here.
        assertEquals("1.1", downloading.getString("version"));
        JSONObject ready = until(page, "ready");
        // The final state reports 100 percent, and its total equals the size of the served file.
        assertEquals(100, ready.getInt("percent"));
        assertEquals(server.apk.length, ready.getLong("total"));
        assertTrue(server.apk.length > 8192);
        // The verified download ends up under the release file name, without the .part-1 suffix,
        // and at full size.
        File apk = new File(NorvozaApkProvider.updateDir(page.activity), "NORVOZA-Timetable-1.1.apk");
        assertEquals(server.apk.length, apk.length());
    }

    @Test
    public void installHandsTheProviderUriWithAReadGrantToTheInstaller() throws Exception {
        Page page = ready();
        page.bridge.updateInstall();
        // Runs what is queued on the main looper, so the start of the installer has been recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        // The installer is started for a result under the controller's request code, which is how
        // its return at the end of this test reaches the update flow.
        assertEquals(ApkUpdateController.REQUEST_INSTALL_LAUNCH, started.requestCode);
        Intent install = started.intent;
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI made of the provider authority, the updates folder and
        // the final file name, not a file path. The flag checked next lets the installer read it.
        assertEquals("content://com.norvoza.timetable.apkprovider/updates/NORVOZA-Timetable-1.1.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("installing", new JSONObject(page.bridge.updateStatus()).getString("state"));
        // Reading back through the same URI must give exactly the bytes the server sent.
        try (InputStream in = page.activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(server.apk, in.readAllBytes());
        }
        // Back from the installer with the same version: the file can be installed again.
        shadowOf(page.activity).receiveResult(install, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("ready", new JSONObject(page.bridge.updateStatus()).getString("state"));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        Page page = Page.open();
        archive(page, PKG, 2, SIGNER);
        JSONObject r = release(page);
        start(page, r, "2", r.getString("sha256"));
        // Cancel is called right after start, before the download can finish.
        page.bridge.updateCancel();
        JSONObject idle = until(page, "idle");
        assertEquals("已取消下载", idle.getString("message"));
        // Waits, then drains the main looper, so anything the download posts late gets handled.
        // The state must still be idle afterwards, not downloading or ready.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("idle", new JSONObject(page.bridge.updateStatus()).getString("state"));
    }

    /**
     * Starts a download with a fixed version name and file name, and returns the message of the
     * first error state. It only returns once an error state arrives.
     */
    private static String failure(Page page, String url, String versionCode, String sha256) throws Exception {
        page.bridge.updateStart(url, "1.1", versionCode, sha256, "NORVOZA-Timetable-1.1.apk");
        return until(page, "error").getString("message");
    }

    @Test
    public void hashPackageVersionAndSignerMustAllMatch() throws Exception {
        String url = server.downloadUrl();
        Page page = Page.open();
        // Each case opens a new page, because archive() registers the part file that a fresh
        // page's first start writes.
        archive(page, PKG, 2, SIGNER);
        // Only the first two hex digits of the expected hash are replaced, so the hash check fails
        // while package, version and signer all match.
        assertEquals("安装包校验失败", failure(page, url, "2", "00" + server.sha256.substring(2)));
        page = Page.open();
        archive(page, "com.example.other", 2, SIGNER);
        // The file claims another package. Only the start of the message is checked.
        assertTrue(failure(page, url, "2", server.sha256).startsWith("安装包不属于"));
        page = Page.open();
        archive(page, PKG, 2, SIGNER);
        // Version 3 is requested while the file reports version 2.
        assertEquals("安装包版本信息不一致", failure(page, url, "3", server.sha256));
        page = Page.open();
        archive(page, PKG, 2, OTHER);
        // Package and version match, but the file is signed with OTHER instead of the installed
        // SIGNER.
        assertEquals("安装包签名与当前版本不一致", failure(page, url, "2", server.sha256));
    }

    @Test
    public void onlyTheUpdateHostIsTrustedAlsoAfterARedirect() throws Exception {
        Page page = Page.open();
        // Uses the server's own port under the name localhost, so the request would reach the same
        // server but is refused by the host check.
        String elsewhere = "http://localhost:" + server.port + "/files/NORVOZA-Timetable-1.1.apk";
        assertEquals("不受信任的更新地址", failure(page, elsewhere, "2", server.sha256));
        // The update host's download now redirects to localhost, and the redirect target must be
        // refused as well.
        server.filesHost = "localhost";
        try {
            assertEquals("不受信任的更新地址", failure(Page.open(), server.downloadUrl(), "2", server.sha256));
        } finally {
            server.filesHost = "127.0.0.1";
        }
    }

    @Test
    public void installWaitsForReadyAndForTheInstallPermission() throws Exception {
        Page fresh = Page.open();
        fresh.bridge.updateInstall();
        // Install on a page that has downloaded nothing reports an error state.
        assertEquals("安装包尚未准备好", until(fresh, "error").getString("message"));

        // Turned off before ready(), so the download still completes but install has to ask for
        // permission first.
        shadowOf(pm).setCanRequestPackageInstalls(false);
        Page page = ready();
        page.bridge.updateInstall();
        until(page, "permission");
        ShadowActivity.IntentForResult settings = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:" + PKG, settings.intent.getDataString());
        // Still not allowed: back from settings, the page keeps asking.
        shadowOf(page.activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("permission", new JSONObject(page.bridge.updateStatus()).getString("state"));
        // Allowed while away: coming back to the screen starts the installer.
        page.bridge.updateInstall();
        until(page, "permission");
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // The activity controller pauses and resumes the screen. On resume, with permission now
        // granted, the flow goes to installing without another updateInstall call.
        page.controller.pause().resume();
        assertEquals("installing", new JSONObject(page.bridge.updateStatus()).getString("state"));
        boolean installer = false;
        // Drains every started activity, since the second settings request was queued before the
        // installer. Any ACTION_VIEW among them counts.
        for (ShadowActivity.IntentForResult s; (s = shadowOf(page.activity).getNextStartedActivityForResult()) != null; ) {
            installer |= Intent.ACTION_VIEW.equals(s.intent.getAction());
        }
        assertTrue(installer);
    }

    @Test
    public void providerServesOnlyUpdateApksAndOnlyForReading() throws Exception {
        Page page = ready();
        ContentResolver resolver = page.activity.getContentResolver();
        String base = "content://" + NorvozaApkProvider.AUTHORITY + "/";
        try {
            // Opening in write mode is refused with a FileNotFoundException whose message is Read
            // only.
            resolver.openFileDescriptor(Uri.parse(base + "updates/NORVOZA-Timetable-1.1.apk"), "w");
            fail("opened for writing");
        } catch (FileNotFoundException expected) {
            assertEquals("Read only", expected.getMessage());
        }
        // A path outside updates/ and the unfinished part file are both refused with
        // SecurityException, even for reading.
        for (String path : new String[] {"other/NORVOZA-Timetable-1.1.apk", "updates/NORVOZA-Timetable-1.1.apk.part-1"}) {
            try {
                resolver.openFileDescriptor(Uri.parse(base + path), "r");
                fail("opened " + path);
            } catch (SecurityException expected) {
                // refused
            }
        }
        try {
            // Delete is refused with UnsupportedOperationException.
            resolver.delete(Uri.parse(base + "updates/NORVOZA-Timetable-1.1.apk"), null, null);
            fail("deleted");
        } catch (UnsupportedOperationException expected) {
            // read only
        }
    }
}
