/*
 * Runs the main tabbed screen. onCreate builds the tab host through TabsAndDetailsManager, sizes
 * and wires the separate player button, and handles the launch intent and any deep link. It also
 * plays a hint animation on the tab bar, updates push registration and shows a tracking opt-in
 * panel until the user picks an answer. The opt-in panel can open a privacy or imprint page from
 * tabConfigs in an embedded WebView that has back and forward arrows. The back key first goes to
 * handleBackKey, then returns to the player tab. The base class supplies tabHost, tabAdapter,
 * tabConfigs, the header views and the tab helpers.
 */
package com.pelrivo.android.hitradion1.library.activity;

import org.apache.commons.lang3.StringUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.AppResources.Id;
import com.pelrivo.android.hitradion1.library.AppResources.Layout;
import com.pelrivo.android.hitradion1.library.data.TabConfigDataObject;
import com.pelrivo.android.hitradion1.library.util.IndicatorViewFactory;
import com.pelrivo.android.hitradion1.library.util.ScrollAnimation;
import com.pelrivo.android.library.selection.Selectable;
import com.pelrivo.android.library.util.Logger;
import com.pelrivo.android.library.util.Preferences;
import com.pelrivo.android.library.widget.ConfigurableHorizontalScrollView;
import com.pelrivo.android.library.widget.tabs.TabsAndDetailsManager;

import java.util.List;

public class MainActivity extends MainActivityBase implements OnClickListener,
        TabHost.OnTabChangeListener {
    private static final String TAG = "MainActivity";
    private Activity activity;

    private ViewGroup trackingView;
    /**
     * Looked up and configured only in the details-link handler; the back and forward arrow
     * handlers act on it.
     */
    private WebView trackingWebView;
    private ProgressBar trackingProgressBar;
    private TextView trackingLinkView;

    /**
     * Locate views, set up the tabs and the tracking opt-in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(Layout.activity_main);

        tabHost = findViewById(android.R.id.tabhost);
        IndicatorViewFactory tabViewFactory = new IndicatorViewFactory(this);
        // setup() must run before tabs are added to a TabHost obtained with findViewById, so it
        // comes before the tabs manager is created.
        tabHost.setup();
        tabAdapter = new TabsAndDetailsManager(this, tabHost, Id.realtabcontent, tabViewFactory, false);
        // The tab widget and player button get the indicator height. The player button's width is
        // set to getCount(), the same value animateTabBar multiplies by the tab count as a per-tab
        // width.
        tabHost.getTabWidget().getLayoutParams().height = tabViewFactory.getHeight();
        findViewById(Id.player_button).setOnClickListener(this);
        findViewById(Id.player_button).getLayoutParams().height = tabViewFactory.getHeight();
        findViewById(Id.player_button).getLayoutParams().width = tabViewFactory.getCount();

        // Tabs are created before animateTabBar and handleDeepLink, because both read the tab
        // count or tabConfigs.
        createOrUpdateTabs();

        this.playerBar = findViewById(Id.header);
        this.statusText = findViewById(Id.header_text_title);
        this.statusBar = findViewById(Id.header_divider);

        handleIntent(getIntent());

        animateTabBar();

        activity = this;

        // Runs after the tabs exist, so the tab it selects can be found.
        handleDeepLink();

        updatePushRegistration();

        this.trackingView = findViewById(Id.customviewTracking);

        // The opt-in is shown until the user has made a choice
        boolean showTrackingOptIn = !Preferences.contains(this, "SHOW_TRACKING_OPT_IN");
        if (showTrackingOptIn) {
            showTrackingView();
        }

        // Accepting differs from closing only in storing DISABLE_TRACKING as false and calling
        // insertTab(0, null) before the panel is hidden.
        findViewById(Id.dialog_tracking_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Preferences.putBoolean(MainActivity.this, "DISABLE_TRACKING", false);
                Preferences.putBoolean(MainActivity.this, "SHOW_TRACKING_OPT_IN", false);
                MainActivity.this.insertTab(0, null);
                MainActivity.this.trackingView.setVisibility(View.GONE);
            }
        });

        findViewById(Id.close_custom_view_tracking).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Preferences.putBoolean(MainActivity.this, "DISABLE_TRACKING", true);
                Preferences.putBoolean(MainActivity.this, "SHOW_TRACKING_OPT_IN", false);
                MainActivity.this.trackingView.setVisibility(View.GONE);
            }
        });

        final View detailsView = findViewById(Id.detailview_tracking_dp);
        trackingProgressBar = findViewById(Id.progressBarTracking);
        trackingLinkView = findViewById(Id.tracking_link);
        trackingLinkView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first "datenschutz" entry wins and stops the loop. Otherwise the first
                // "imprint" entry with a non-empty key3 is kept as a fallback. For example,
                // [imprint:A, datenschutz:B] gives B, and [imprint:A, imprint:C] gives A.
                String trackingLink = "";
                if (tabConfigs != null) {
                    for (TabConfigDataObject config : tabConfigs) {
                        if ("datenschutz".equalsIgnoreCase(config.getKey1())) {
                            trackingLink = config.getKey3();
                            break;
                        } else if (StringUtils.isEmpty(trackingLink)
                                && "imprint".equalsIgnoreCase(config.getKey1())) {
                            trackingLink = config.getKey3();
                        }
                    }
                }

                // If no matching link was found, the click does nothing.
                if (StringUtils.isEmpty(trackingLink)) {
                    return;
                }

                // The WebView is set up again on every click, with JavaScript on and pinch zoom
                // enabled but the on-screen zoom buttons hidden.
                trackingWebView = findViewById(Id.webviewTracking);
                trackingWebView.setWebViewClient(new TrackingWebViewClient());
                trackingWebView.getSettings().setJavaScriptEnabled(true);
                trackingWebView.getSettings().setBuiltInZoomControls(true);

                trackingWebView.getSettings().setDisplayZoomControls(false);
                trackingWebView.loadUrl(trackingLink);

                // The details panel is shown at once, while the page is still loading.
                detailsView.setVisibility(View.VISIBLE);
            }
        });

        findViewById(Id.textDone).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                detailsView.setVisibility(View.GONE);
            }
        });

        findViewById(Id.detailview_arrow_left).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (trackingWebView.canGoBack()) {
                    trackingWebView.goBack();
                }
            }
        });

        findViewById(Id.detailview_arrow_right).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (trackingWebView.canGoForward()) {
                    trackingWebView.goForward();
                }
            }
        });
    }

    private void showTrackingView() {
        trackingView = findViewById(Id.customviewTracking);
        trackingView.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps link navigation inside the tracking WebView, showing the progress bar when a link is
     * followed and hiding it when a page finishes.
     */
    private class TrackingWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(trackingWebView, url);
            trackingProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            trackingProgressBar.setVisibility(View.VISIBLE);
            // Loading the URL in the same view and returning true stops the system from handing
            // the link to another app.
            view.loadUrl(url);
            return true;
        }

    }

    /**
     * Handle an intent delivered to the already running activity.
     */
    @Override
    protected void onNewIntent(Intent activityIntent) {
        super.onNewIntent(activityIntent);
        // setIntent must come before handleDeepLink, because handleDeepLink reads getIntent() and
        // would otherwise see the old intent.
        handleIntent(activityIntent);
        setIntent(activityIntent);
        handleDeepLink();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes first to handleBackKey. If that does not consume it and another tab is open,
        // the player tab is selected. Only on the player tab does back fall through to the default
        // behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (handleBackKey(keyCode, event) == true) {
                return true;
            } else {
                if (!isPlayerTabSelected()) {
                    this.selectPlayerTab();
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // The player button sits outside the tab widget, so it selects the "player" tab through
        // the adapter.
        if (view.getId() == Id.player_button) {
            tabAdapter.selectTab("player");
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        super.onTabChanged(tabId);
        if ("player".equals(tabId)) {
            ((Selectable) tabAdapter.getCurrentFragment()).isSelectable();
        }

        // The player button is not part of the tab widget, so its selected highlight is kept in
        // step with the current tab by hand.
        findViewById(Id.player_button).setSelected("player".equals(tabId));
    }

    @Override
    public void jumpToTab(String tag) {
        selectTab(tag);
    }

    public boolean isPlayerTabSelected() {
        if (tabHost.getCurrentTabTag().equals("player")) {
            return true;
        }
        return false;
    }

    public void selectPlayerTab() {
        selectTab("player");
    }

    @Override
    protected void animateTabBar() {
        // The hint animation runs unless SCROLL_TABS has been stored as false; the default is
        // true.
        if (Preferences.getBoolean(getApplicationContext(), "SCROLL_TABS", true)) {
            ConfigurableHorizontalScrollView scrollView = findViewById(Id.activity_main_tabs_scrollview);

            int tabIconsWidth = tabHost.getTabWidget().getTabCount() * tabAdapter.getIndicatorProvider().getCount();
            // How far the bar overshoots the screen. For example, 8 tabs at 150 px on a 1080 px
            // screen give 1200 - 1080 = 120.
            int xTranslation = tabIconsWidth - getResources().getDisplayMetrics().widthPixels;

            int playerIndicatorWidth = findViewById(Id.player_button).getWidth();

            // 8 dp per arrow, doubled: at density 3 this is 48 px.
            int arrowWidth = (int) (getApplicationContext().getResources().getDisplayMetrics().density * 8 * 2);

            // Continuing the example with a 150 px player button: 1200 + 150 + 2*48 = 1446 px.
            int tabsWidth = tabHost.getTabWidget().getTabCount() * tabAdapter.getIndicatorProvider().getCount()
                    + playerIndicatorWidth + (2 * arrowWidth);

            Logger.debug(TAG, "tabsWidth: " + tabsWidth + " - display: " + getResources().getDisplayMetrics().widthPixels
                    + " - arrow: " + arrowWidth);

            // Arrows appear only when there are more than five tab configs and the full width is
            // larger than the screen, as 1446 > 1080 is.
            if (tabConfigs != null && tabConfigs.size() > 5
                    && tabsWidth > getResources().getDisplayMetrics().widthPixels) {
                Logger.debug(TAG, "tabs: not enough space -> set right arrow visible");
                findViewById(Id.tabbar_arrow_right).setVisibility(View.VISIBLE);
                // The bar starts scrolled to x 0, so only the right arrow is shown. Both arrow
                // boxes stay visible so they keep their space.
                findViewById(Id.tabbar_arrow_left).setVisibility(View.INVISIBLE);
                findViewById(Id.tabbar_arrow_box_left).setVisibility(View.VISIBLE);

                findViewById(Id.tabbar_arrow_box_right).setVisibility(View.VISIBLE);
            } else {
                Logger.debug(TAG, "tabs: enough space -> set arrows gone");
                findViewById(Id.tabbar_arrow_box_left).setVisibility(View.GONE);
                findViewById(Id.tabbar_arrow_box_right).setVisibility(View.GONE);
            }

            ScrollAnimation anim = new ScrollAnimation(scrollView, xTranslation);
            // A CycleInterpolator with half a cycle rises from 0 to 1 and falls back to 0, so over
            // the 3000 ms the bar moves toward xTranslation and returns.
            anim.setInterpolator(new CycleInterpolator(0.5f));
            anim.setDuration(3000);
            scrollView.startAnimation(anim);

            // The listener is attached under the same "more than five configs" condition that
            // controls the arrows.
            if (tabConfigs != null && tabConfigs.size() > 5) {
                scrollView
                        .setConfigurableHorizontalScrollViewListener(new ConfigurableHorizontalScrollView.ScrollListener() {
                            @Override
                            public void onScrolled(ConfigurableHorizontalScrollView scrollView, int x, int y,
                                                   int oldx, int oldy) {
                            }

                            @Override
                            public void onScrollSettled(int startX, int startY, int endX) {
                                // At x 0 only the right arrow shows. When the child's right edge
                                // equals the view width plus the scroll offset, the bar is at its
                                // end and only the left arrow shows. Anywhere in between, both
                                // arrows show.
                                if (startX == 0) {
                                    findViewById(Id.tabbar_arrow_left).setVisibility(View.INVISIBLE);
                                    findViewById(Id.tabbar_arrow_right).setVisibility(View.VISIBLE);
                                } else if (scrollView.getChildAt(0).getRight() == (scrollView.getWidth() + startX)) {
                                    findViewById(Id.tabbar_arrow_right).setVisibility(View.INVISIBLE);
                                    findViewById(Id.tabbar_arrow_left).setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(Id.tabbar_arrow_left).setVisibility(View.VISIBLE);
                                    findViewById(Id.tabbar_arrow_right).setVisibility(View.VISIBLE);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Opens the tab named by a deep link of the form open/&lt;tab&gt;.
     */
    public void handleDeepLink() {
        // Launches from the recents list are skipped, so an old deep-link intent is not replayed.
        // Otherwise a URI with host "open" and a path such as /news selects the tab whose key1 is
        // "news".
        Intent intent = getIntent();
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            Logger.info(TAG, "DeepLink : App was launched from history");
        } else if (!StringUtils.isEmpty(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                Logger.info(TAG, "DeepLink : Intent received with URI:" + uri.toString());
                if (uri.getHost().equals("open")) {
                    List<String> pSegs = uri.getPathSegments();
                    if (pSegs.size() > 0) {
                        String tab = pSegs.get(0);
                        // There is no break, so every config whose key1 matches selects the same
                        // tab again.
                        for (TabConfigDataObject tc : tabConfigs) {
                            if (tc.getKey1().equals(tab)) {
                                Logger.info(TAG, "DeepLink : Opening tab for tag: " + tab);
                                selectTab(tab);
                            }
                        }
                    }
                }
            }
        }
    }

}
