/*
 * Shows the bundled warranty HTML in a WebView with JavaScript on, reloading it on every creation.
 * PDF links tapped in the page are saved to the public Downloads folder through DownloadManager.
 * The up arrow closes the screen, and Back walks the WebView history before finishing. Unlike the
 * safety screen, it has no permission check, no loader thread and no saved WebView state.
 */
package com.samsung.safetyinformation;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.WebView;

public class WarrantyLegal extends Activity {
    private WebView mWebView;
    private static final String DEFAULT_WARRANTY_PATH =
            "file:///android_asset/warranty/warranty.html";

    @Override
    public void onCreate(Bundle icicle) {
        if(getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
        }
        super.onCreate(icicle);
        setContentView(R.layout.main);
        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                // There is no permission gate here, so any URL ending in ".pdf" is enqueued.
                if (url.endsWith(".pdf")) {
                    String[] filename = url.split("/");
                    if (filename != null && filename.length > 2) {
                        Uri source = Uri.parse(url);
                        DownloadManager.Request request = new DownloadManager.Request(source);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                                filename[filename.length-1]);
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        manager.enqueue(request);
                    }
                }
            }
        });

        showPageOfText();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    private void showPageOfText() {
        mWebView.loadUrl(DEFAULT_WARRANTY_PATH);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean eventConsumed = false;

        switch (keyCode) {
        // Back returns to the previous page while there is history. Otherwise it finishes and
        // reports the key as not consumed.
        case KeyEvent.KEYCODE_BACK:
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                eventConsumed = true;
            } else
                finish();
            break;
        }
        return eventConsumed;
    }
}
