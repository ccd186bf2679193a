/*
 * Hosts a JavaScript-enabled WebView from a layout inside a PopupWindow placed over an empty
 * LinearLayout that init sets as the activity's content. loadURL starts a page while the view
 * stays invisible; EvromexWebViewClient calls show on the UI thread when a page finishes, which
 * resumes and reveals it. updateWindow creates the popup on first use and afterwards resizes and
 * moves it. hide pauses the WebView and closes the popup; uninit also clears history and cache.
 */
package com.evromex.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.evromex.badlandbrawl.R;

public class EvromexWebView
{
    private static final String TAG = "EvromexWebView";
    private WebView webView;
    private View view;
    private PopupWindow window;
    private Activity context;
    private LinearLayout mainLayout;

    public EvromexWebView(Activity _context)
    {
        context = _context;
    }

    private void closeView()
    {
        if (webView != null)
        {
            webView.clearHistory();
            // true also deletes the disk cache, not just memory.
            webView.clearCache(true);

            webView.setVisibility(View.INVISIBLE);

            System.gc();
        }
    }

    private void closeWindow()
    {
        if (window != null) {
            try {
                window.dismiss();
            } catch (Exception ignored) {
            }

            window = null;
        }
    }

    /**
     * Does nothing before a successful init; NO_GRAVITY places the window at x, y from the
     * top-left.
     */
    public void createWindow(int x, int y, int width, int height, boolean fullscreen) {
        if (view != null) {
            new StringBuilder().append( "createWindow(" + x + "," + y + "," + width + "," + height + ")" );
            window = new PopupWindow(view, width, height, false);
            window.showAtLocation(mainLayout, Gravity.NO_GRAVITY, x, y);
        }
    }

    /**
     * Also pauses the WebView; show resumes it.
     */
    public void hide() {
        if (webView != null) {
            webView.setAlpha(0.0f);
            webView.setVisibility(View.INVISIBLE);
            onPause();
        }

        closeWindow();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    public void init()
    {
        // A repeated init is a no-op here, with no callback to native code.
        if(webView != null)
            return;

        try	{
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(layoutInflater != null)
            {
                view = layoutInflater.inflate(R.layout.webview_layout, null);
            }

            webView = view.findViewById(R.id.webview);
            webView.setVisibility(View.INVISIBLE);
            webView.setAlpha(0.0f);
            // JavaScript is off by default in WebView, so pages that need it depend on this line.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new EvromexWebViewClient(this) );

            mainLayout = new LinearLayout(context);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            context.setContentView(mainLayout, params);
        }
        catch(Exception e)
        {
            // Leaves isInitialized false; every other method then does nothing.
            view = null;
            webView = null;
        }
    }

    public boolean isInitialized() {
        return view != null && webView != null;
    }

    public boolean isVisible() {
        return webView != null && webView.getVisibility() == View.VISIBLE;
    }

    /**
     * The page stays hidden until the client's onPageFinished calls show.
     */
    public void loadURL(String url) {
        new StringBuilder().append( "loadURL(" + url + ")" );
        if( webView != null ) {
            webView.loadUrl( url );
        }
    }

    public void onPause() {
        if( webView != null ) {
            webView.onPause();
        }
    }

    public void onResume() {
        if( webView != null ) {
            webView.onResume();
        }
    }

    public void setAlpha(float alpha) {
        if(webView != null) {
            new StringBuilder().append( "setAlpha(" + alpha + ")" );
            webView.setAlpha(alpha);
        }
    }

    public void show() {
        if(webView != null) {
            // Together these scale a page to fit the view's width instead of rendering at device
            // width.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setVisibility(View.VISIBLE);
            webView.setAlpha(1.0f);
            onResume();
        }
    }

    public void uninit() {
        closeView();
        closeWindow();
    }

    /**
     * Example: the first call with no window creates one at (x, y); later calls resize and move
     * the same window.
     */
    public void updateWindow(int x, int y, int width, int height, boolean fullscreen) {
        new StringBuilder().append( "updateWindow(" + x + "," + y + "," + width + "," + height + ")" );
        if( window == null ) {
            createWindow( x, y, width, height, fullscreen );
        } else {
            // The width and height are set both here and through update.
            window.setWidth( width );
            window.setHeight( height );
            window.update( x, y, width, height );
        }
    }

    /**
     * Makes the owning EvromexWebView visible whenever a page finishes loading.
     */
    public static class EvromexWebViewClient extends WebViewClient {
        private static final String TAG = "EvromexWebViewClient";

        private EvromexWebView owner;

        EvromexWebViewClient(EvromexWebView owner) {
            // Held so page events can reach the owner's activity and its show method.
            this.owner = owner;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            new StringBuilder().append( "onPageFinished url:" + url );
            super.onPageFinished(view, url);
            // show web view when finish loading
            owner.context.runOnUiThread(() -> owner.show());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            new StringBuilder().append( "onPageStarted() url:" + url );
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            new StringBuilder().append( "onReceivedError errorCode:" + errorCode + " description:" + description + " failingUrl:" + failingUrl );
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            new StringBuilder().append( "shouldOverrideUrlLoading url:" + url );
            super.shouldOverrideUrlLoading(view, url);
            // false lets the WebView load every link itself instead of handing it to another app.
            return false;
        }
    }
}
