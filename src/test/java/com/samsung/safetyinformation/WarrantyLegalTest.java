/*
 * Tests WarrantyLegal and the back and up navigation that it shares with
 * SettingsSafetyInformationActivity. Unlike the safety screen, the warranty page is already loaded
 * right after setup() without pumping the looper. PDF links are downloaded without any storage
 * permission being requested. The navigation test runs the same up and back checks on each of the
 * two activities.
 */
package com.samsung.safetyinformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class WarrantyLegalTest {
    private static final String PAGE = "file:///android_asset/warranty/warranty.html";

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    @Test
    public void showsWarrantyPageAndDownloadsPdfWithoutPermission() {
        Activity activity = Robolectric.buildActivity(WarrantyLegal.class).setup().get();
        assertEquals("Warranty", activity.getTitle().toString());
        // No looper idling is needed here, so the page must be loaded during creation.
        assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        ShadowDownloadManager downloads =
                shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // A link ending in .html queues nothing; only the .pdf link below adds a request.
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart("https://www.samsung.com/warranty.html", "", "", "text/html", 0);
        assertEquals(0, downloads.getRequestCount());
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart("https://www.samsung.com/warranty.pdf", "", "", "application/pdf", 0);
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.parse("https://www.samsung.com/warranty.pdf"),
                shadowOf(downloads.getRequest(0)).getUri());
    }

    @Test
    public void upAndBackLeaveEitherScreen() {
        for (Class<? extends Activity> screen
                : List.of(SettingsSafetyInformationActivity.class, WarrantyLegal.class)) {
            Activity up = Robolectric.buildActivity(screen).setup().get();
            // Choosing the home item, the Up arrow, finishes the activity.
            up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(up.isFinishing());

            Activity back = Robolectric.buildActivity(screen).setup().get();
            KeyEvent backKey = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            // Two history entries let the first back press step the WebView back to PAGE; onKeyUp
            // returns true and the activity stays open.
            shadowOf(webView(back)).pushEntryToHistory(PAGE);
            shadowOf(webView(back)).pushEntryToHistory("https://www.samsung.com/");
            assertTrue(back.onKeyUp(KeyEvent.KEYCODE_BACK, backKey));
            assertEquals(PAGE, webView(back).getUrl());
            assertFalse(back.isFinishing());
            // With no history left, the key is not consumed and the activity finishes instead.
            assertFalse(back.onKeyUp(KeyEvent.KEYCODE_BACK, backKey));
            assertTrue(back.isFinishing());
        }
    }
}
