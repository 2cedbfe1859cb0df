/*
 * Drives SettingsSafetyInformationActivity under Robolectric, setting the "ril.sales_code" system
 * property before each launch to pick what the screen shows. The helpers start the activity, find
 * its WebView, pump the main looper until a background load reaches the WebView, and fire the
 * WebView's download listener as if a link were tapped. Each download the activity accepts is
 * counted on the shadow DownloadManager. The tests cover the title and loading spinner, the page
 * chosen per sales code, storage-permission gating of downloads, which links are downloaded and
 * where to, landscape fullscreen, and restoring saved state.
 */
package com.samsung.safetyinformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SettingsSafetyInformationActivityTest {
    private static final String PAGE = "file:///android_asset/safetyinformation/safetyinformation.html";
    private static final String USA_PAGE =
            "file:///android_asset/safetyinformation_usa/safetyinformation.html";

    /**
     * The property is set before setup() because creation reads it to choose the title and page,
     * as the differing titles in the tests show.
     */
    private static Activity start(String rilSalesCode) {
        SystemProperties.set("ril.sales_code", rilSalesCode);
        return Robolectric.buildActivity(SettingsSafetyInformationActivity.class).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    /** Runs the main looper until the loader thread's message has shown the page. */
    private static String loadedUrl(Activity activity) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep, about five seconds. The sleep lets the other
        // thread post its message and idle() runs it; if nothing was loaded by then, null is
        // returned and the assertion fails.
        ShadowWebView webView = shadowOf(webView(activity));
        for (int i = 0; i < 500 && webView.getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return webView.getLastLoadedUrl();
    }

    /**
     * Passes an empty user agent and content disposition, a PDF mime type and zero length, so only
     * the URL can decide whether a download is queued; downloadsPdfLinksToPublicDownloads relies
     * on this.
     */
    private static void download(Activity activity, String url) {
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart(url, "", "", "application/pdf", 0);
    }

    private static ShadowDownloadManager downloads(Activity activity) {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void showsSafetyPageBehindSpinner() throws Exception {
        Activity activity = start("XEF");
        assertEquals(activity.getString(R.string.settings_safetylegal_title), activity.getTitle());
        // Right after setup() the loading spinner is the most recently shown dialog.
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        assertEquals(activity.getText(R.string.settings_safetylegal_activity_loading),
                ((ShadowProgressDialog) shadowOf(spinner)).getMessage());

        assertEquals(PAGE, loadedUrl(activity));
        // Opening the asset proves the loaded URL points at a file that exists in the app's
        // assets, and the stream is closed so it does not leak.
        activity.getAssets().open("safetyinformation/safetyinformation.html").close();
        // Robolectric's WebView never finishes loading by itself, so the client's callback is
        // invoked by hand; it must dismiss the spinner.
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), PAGE);
        assertFalse(spinner.isShowing());
    }

    @Test
    public void showsUsaPageForUsCarriers() throws Exception {
        Activity verizon = start("VZW");
        assertEquals(verizon.getString(R.string.settings_safetylegal_title_usa), verizon.getTitle());
        assertEquals(USA_PAGE, loadedUrl(verizon));

        // With ril.sales_code left empty, the activity has to fall back to ro.csc.sales_code to
        // reach the USA page.
        SystemProperties.set("ro.csc.sales_code", "ATT");
        Activity att = start("");
        assertEquals(att.getString(R.string.settings_safetylegal_title_usa), att.getTitle());
        assertEquals(USA_PAGE, loadedUrl(att));
    }

    @Test
    public void requestsStorageAndDownloadsOnlyWhenGranted() {
        SettingsSafetyInformationActivity activity = (SettingsSafetyInformationActivity) start("XEF");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 0 is echoed back in the onRequestPermissionsResult calls below.
        assertEquals(0, request.requestCode);
        String[] asked = request.requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        String pdf = "https://www.samsung.com/docs/safety.pdf";

        // Before any permission result arrives, a download is ignored, so the count stays 0.
        download(activity, pdf);
        assertEquals(0, downloads(activity).getRequestCount());
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        download(activity, pdf);
        assertEquals(1, downloads(activity).getRequestCount());
        // A denial after a grant turns downloads off again, and so do empty result arrays; the
        // count stays at 1 through both.
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        download(activity, pdf);
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        download(activity, pdf);
        assertEquals(1, downloads(activity).getRequestCount());
    }

    @Test
    public void downloadsPdfLinksToPublicDownloads() {
        // With the permission granted up front the activity requests nothing, which the null check
        // below confirms.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = start("XEF");
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // An .html link, even with a PDF mime type, and a relative path ending in .pdf are both
        // ignored; only the absolute .pdf URL is queued.
        download(activity, "https://www.samsung.com/docs/safety.html");
        download(activity, "docs/safety.pdf");
        assertEquals(0, downloads(activity).getRequestCount());
        download(activity, "https://www.samsung.com/docs/safety.pdf");
        assertEquals(1, downloads(activity).getRequestCount());
        DownloadManager.Request request = downloads(activity).getRequest(0);
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The destination is the URL's last path segment, "safety.pdf", inside the public
        // Downloads folder.
        assertEquals(Uri.fromFile(new File(folder, "safety.pdf")), shadowOf(request).getDestination());
        assertEquals(Uri.parse("https://www.samsung.com/docs/safety.pdf"), shadowOf(request).getUri());
    }

    private static boolean fullScreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    @Config(qualifiers = "land")
    public void hidesStatusBarInLandscapeWhenTheDeviceAsks() {
        // Landscape alone does not hide the status bar; the feature value has to ask for it.
        assertFalse(fullScreen(start("XEF")));

        // The feature lookup reads system properties under the feature's name, so setting this
        // property supplies the value "LAND".
        SystemProperties.set("SEC_FLOATING_FEATURE_COMMON_CONFIG_HIDE_STATUS_BAR", "LAND");
        ActivityController<SettingsSafetyInformationActivity> controller =
                Robolectric.buildActivity(SettingsSafetyInformationActivity.class).setup();
        assertTrue(fullScreen(controller.get()));
        // After switching to portrait and delivering the configuration change, the same
        // controller's activity must have the flag cleared.
        RuntimeEnvironment.setQualifiers("port");
        controller.configurationChange();
        assertFalse(fullScreen(controller.get()));
    }

    @Test
    public void restoresSavedWebViewWithoutLoading() {
        ActivityController<SettingsSafetyInformationActivity> first =
                Robolectric.buildActivity(SettingsSafetyInformationActivity.class).setup();
        // The history entry gives the saved WebView state a URL to restore.
        shadowOf(webView(first.get())).pushEntryToHistory(PAGE);
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        // The dialog count is recorded so the restore can be shown to open no new spinner.
        int dialogs = ShadowDialog.getShownDialogs().size();

        Activity restored = Robolectric.buildActivity(SettingsSafetyInformationActivity.class).setup(state).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, webView(restored).getUrl());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // A restored screen sets no WebViewClient, so the loading callbacks are never wired up.
        assertNull(shadowOf(webView(restored)).getWebViewClient());
    }
}
