/*
 * Shows a bundled HTML safety page in a WebView and picks the US or general asset from the device
 * sales code in system properties. On a fresh start it shows a spinner and starts a loader thread
 * that posts a status to a Handler. The Handler then either loads the page, with onPageFinished
 * closing the spinner, or shows a toast and finishes. PDF links tapped in the page go to
 * DownloadManager only while isWriteExternalStorage is true, and that flag is set in onCreate and
 * updated by onRequestPermissionsResult. When saved state exists, the WebView restores it and no
 * loader or spinner runs.
 */
package com.samsung.safetyinformation;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.secutil.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.samsung.android.feature.FloatingFeature;

/**
 * Displays Settings about legal information.
 */
public class SettingsSafetyInformationActivity extends Activity {
    private static final String TAG = "SettingsSafetyInformationActivity";

    private static final boolean LOGV = false;

    /**
     * Gates PDF downloads. It stays false until the permission check in onCreate or the grant
     * result sets it.
     */
    private boolean isWriteExternalStorage = false;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0;

    boolean loadingFinished = true;
    boolean redirect = false;

    /**
     * Only created on a fresh start and stays null when state is restored.
     */
    private Handler mHandler = null;
    private WebView mWebView = null;
    /**
     * Only non-null on a fresh start. It is closed by onPageFinished or showErrorAndFinish.
     */
    private ProgressDialog mSpinnerDlg = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //over M PM
        if(checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            // The answer arrives later in onRequestPermissionsResult, and PDF downloads are
            // refused until then.
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }else {
            isWriteExternalStorage = true;
        }

        if (isUSA()) {
            setTitle(R.string.settings_safetylegal_title_usa);
        }
        if(getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
        }
        super.onCreate(savedInstanceState);

        // Orientation can change later, so onConfigurationChanged applies this again.
        applyLandscapeFullScreen(this, this.getWindow());

        setContentView(R.layout.main);
        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);

        // When downloading, download the pdf file.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                Log.secD(TAG,"onDownloadStart() isWriteExternalStorage : "+isWriteExternalStorage);
                // Only URLs ending exactly in ".pdf" are handled, and any other download is
                // ignored without feedback.
                if (url.endsWith(".pdf") && isWriteExternalStorage) {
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

        // Check whether we're recreating from a previously destroyed instance
        if (savedInstanceState != null) {
            // The restore path creates no Handler, spinner or loader, so mSpinnerDlg stays null
            // afterwards.
            mWebView.restoreState(savedInstanceState);
        } else {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    // Any status other than STATUS_OK takes the error path.
                    if (msg.what == InformationFileLoader.STATUS_OK) {
                        showPageOfText();
                    } else {
                        showErrorAndFinish();
                    }
                }
            };
            CharSequence msg = getText(R.string.settings_safetylegal_activity_loading);
            // The dialog is indeterminate and not cancelable, so the user cannot close it while
            // loading.
            ProgressDialog pd = ProgressDialog.show(this, null, msg, true, false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mSpinnerDlg = pd;
            // The loader replies through mHandler, so the page load and the dialog work happen on
            // the handler's thread, not this one.
            Thread thread = new Thread(new InformationFileLoader(mHandler));
            thread.start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLandscapeFullScreen(this, this.getWindow());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // The up arrow closes the screen instead of navigating to a parent.
        case android.R.id.home:
            finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    /**
     * Stores the WebView history so that onCreate can hand it to restoreState on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the WebView's state
        mWebView.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // The activity may be destroyed before the page finishes, so an open spinner is closed
        // here.
        if (mSpinnerDlg != null && mSpinnerDlg.isShowing())
        {
            mSpinnerDlg.dismiss();
        }
        finish();
        super.onDestroy();
    }

    /**
     * Runs only from the fresh-start handler, which guarantees mSpinnerDlg is set when
     * onPageFinished calls it.
     */
    private void showPageOfText() {

        // The US asset is chosen when isUSA matches the sales code.
        if (isUSA()) {
            mWebView.loadUrl(DEFAULT_SAFETYINFORMATION_USA_PATH);
        } else {
            mWebView.loadUrl(DEFAULT_SAFETYINFORMATION_PATH);
        }
        // onPageFinished also fires on later navigations inside the page, each time calling
        // dismiss again.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mSpinnerDlg.dismiss();
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        boolean eventConsumed = false;

        switch (keyCode) {
            // Back steps through WebView history first. At the first page it finishes and reports
            // the key as not consumed.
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

    private void showErrorAndFinish() {
        // The dialog is cleared so that later code sees no open spinner.
        mSpinnerDlg.dismiss();
        mSpinnerDlg = null;
        Toast.makeText(this, R.string.settings_safetylegal_activity_unreachable,
                Toast.LENGTH_LONG).show();
        finish();
    }
    /**
     * Returns true only when the sales code equals one of the listed codes, so an empty or
     * unreadable code gives false.
     */
    private boolean isUSA(){
        boolean usa = false;
        String salesCode = readSalesCode();
        if ("ATT".equals(salesCode) || "SPR".equals(salesCode) || "VZW".equals(salesCode) ||"TMB".equals(salesCode)
                || "USC".equals(salesCode) || "VMU".equals(salesCode) || "BST".equals(salesCode) || "XAS".equals(salesCode)
                || "MTR".equals(salesCode) || "CRI".equals(salesCode) || "LRA".equals(salesCode) || "SPT".equals(salesCode)
                || "CSP".equals(salesCode) || "AIO".equals(salesCode) || "TFN".equals(salesCode) || "XAR".equals(salesCode)
                || "BNN".equals(salesCode) || "ACG".equals(salesCode)) {
                usa = true;
            Log.secD(TAG,"readSalesCode failed");
            }

        return usa;
    }

    /**
     * Prefers ril.sales_code and falls back to ro.csc.sales_code when the first is empty. If the
     * read throws, it returns whatever was read before the exception, starting from "".
     */
    private String readSalesCode(){
        String ril_sales_code = "";

        try {
            ril_sales_code = SystemProperties.get("ril.sales_code");
            if(TextUtils.isEmpty(ril_sales_code))
                ril_sales_code = SystemProperties.get("ro.csc.sales_code");
        } catch(Exception e) {
            Log.secD(TAG,"readSalesCode failed");
        }
        return ril_sales_code;
    }

    /**
     * Acts only when the feature string equals "LAND". Otherwise the window flags are left as they
     * are.
     */
    private void applyLandscapeFullScreen(Context context, Window window) {
        int orientation = context.getResources().getConfiguration().orientation;
        if ("LAND".equals(FloatingFeature.getInstance().getString(
                "SEC_FLOATING_FEATURE_COMMON_CONFIG_HIDE_STATUS_BAR"))) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
               WindowManager.LayoutParams params = window.getAttributes();
                // Turns the fullscreen flag on in landscape, and the other branch clears only that
                // bit.
                params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                window.setAttributes(params);
            } else {
                WindowManager.LayoutParams params = window.getAttributes();
                params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                window.setAttributes(params);
            }
        }
     }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isWriteExternalStorage = true;
                } else {
                    isWriteExternalStorage = false;
                }
                break;
            }
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Asset URLs for the general and the US page, chosen in showPageOfText.
     */
    private static final String DEFAULT_SAFETYINFORMATION_PATH =
            "file:///android_asset/safetyinformation/safetyinformation.html";

    private static final String DEFAULT_SAFETYINFORMATION_USA_PATH =
            "file:///android_asset/safetyinformation_usa/safetyinformation.html";

    /**
     * Loads nothing itself. run always posts STATUS_OK, so the Handler always goes on to
     * showPageOfText, and the other status codes are not sent from here.
     */
    private static class InformationFileLoader implements Runnable {
        private static final String INNER_TAG = TAG + "." + InformationFileLoader.class.getSimpleName();

        public static final int STATUS_OK = 0;
        public static final int STATUS_NOT_FOUND = 1;
        public static final int STATUS_READ_ERROR = 2;
        public static final int STATUS_EMPTY_FILE = 3;

        private Handler mHandler;

        public InformationFileLoader(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void run() {
             int status = STATUS_OK;

            // The status is carried as the message's what field, which handleMessage compares
            // against STATUS_OK.
            Message msg = mHandler.obtainMessage(status, null);
            mHandler.sendMessage(msg);
        }
    }
}
