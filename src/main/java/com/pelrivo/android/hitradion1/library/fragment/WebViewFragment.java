package com.pelrivo.android.hitradion1.library.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.AppResources.Id;
import com.pelrivo.android.hitradion1.library.AppResources.Layout;
import com.pelrivo.android.hitradion1.library.widget.util.TabSetup;

import java.net.URL;

/**
 * Fragment containing a WebView
 * 
 */
public class WebViewFragment extends Fragment implements View.OnClickListener, TabSetup.StringCallback {

    /** the log tag to be used */
    private static final String TAG = "WebViewFragment";

    /** the web view embedded into this fragment */
    private WebView webView = null;
    private ProgressBar progressBar = null;
    private Button backButton = null;
    private Button forwardButton = null;
    private Button startButton = null;
    TextView titleView;
    /**
     * Set through accept. While null, loadPage does nothing.
     */
    private String url = null;

    /**
     * handler implementation to show the progress during load operations
     * 
     */
    private class PageClient extends WebViewClient {
        /**
         * @see android.webkit.WebViewClient#onPageFinished Hides the progress
         *      bar automatically after page loaded
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(WebViewFragment.this.webView, url);
            progressBar.setVisibility(View.GONE);
            // Navigation buttons are refreshed after each finished page to match the web view's
            // history.
            backButton.setEnabled(view.canGoBack());
            forwardButton.setEnabled(view.canGoForward());
        }

        /**
         * @see WebViewClient#shouldOverrideUrlLoading Overrides url loading only if pages wants it to be loaded thru external application like Chrome, Firefox or others
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            boolean shouldOverride = false;
            // Any URL containing "openExtern=1" anywhere is handed to an external app. Returning
            // true stops the web view from loading it; all other URLs load in place.
            if(url.contains("openExtern=1")){
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                shouldOverride = true;
            }
            return shouldOverride;
        }
    }

    /**
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     *      android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout as needed
        View rootView = inflater.inflate(Layout.fragment_webview, container, false);

        // get the web view instance from the layout
        webView = rootView.findViewById(Id.fragment_webview_webview);
        progressBar = rootView.findViewById(Id.fragment_webview_progress);
        backButton = rootView.findViewById(Id.fragment_webview_backButton);
        backButton.setOnClickListener(this);
        startButton = rootView.findViewById(Id.fragment_webview_startButton);
        startButton.setOnClickListener(this);
        forwardButton = rootView.findViewById(Id.fragment_webview_forwardButton);
        forwardButton.setOnClickListener(this);
        titleView = rootView.findViewById(Id.header_text_title);
        // Default title, replaced by loadPage when the URL path can be cut down.
        titleView.setText("VERKEHR");

        webView.getSettings().setJavaScriptEnabled(true);
        return rootView;
    }

    /**
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, because onStop blanked the page.
        loadPage();
    }

    /**
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        // Replacing the page stops its content while the fragment is not visible.
        webView.loadUrl("about:blank");
        super.onStop();
    }

    /**
     * @see com.pelrivo.android.hitradion1.library.widget.util.TabSetup.StringCallback#accept(java.lang.String)
     */
    @Override
    public void accept(String data) {
        // check the URL and update the view as necessary
        this.url = data;

        // load this page if view already exists
        if (getView() != null) {
            // Before the view exists, the URL is only stored and loaded later by onResume.
            loadPage();
        }
    }

    /**
     * loads the specified URL in this web view
     */
    private void loadPage() {
        // load the page if needed
        if (url != null) {
            progressBar.setVisibility(View.VISIBLE);
            webView.setWebViewClient(new PageClient());
            webView.loadUrl(url);
            try {
                String file = new URL(url).getFile().toString();
                // Drops the first 5 and last 4 characters of the path and query. For example,
                // "/abc/stau.php" becomes "stau". A shorter path throws, and the title is left as
                // it was.
                titleView.setText(file.substring(5, (file.length()-4)));
            } catch (Exception e) {
                // do nothing, this fallback is not needed for anything
            }
           
        }
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Id.fragment_webview_backButton) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (id == Id.fragment_webview_startButton) {
            // The start button reloads the configured URL, not the current page.
            loadPage();
        } else if (id == Id.fragment_webview_forwardButton) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        }

    }
}
