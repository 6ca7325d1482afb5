/*
 * Drives the tabs of MainActivity, which AppHost starts before each test. A test switches the
 * TabHost to a tab, waits until the app has stored that tab's data, and reads what the tab's
 * fragment shows. For feed tabs it then serves a new feed and switches away and back so the tab
 * asks again. rows and texts flatten a list into one string per row, which assertRows matches as
 * regular expressions, and feed builds the JSON a feed answer carries. The web view and settings
 * tests instead drive the ShadowWebView and the preferences, and check the intents the app starts.
 */
package com.pelrivo.android.hitradion1.library.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelrivo.android.hitradion1.library.AppHost;
import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.hitradion1.library.data.TextsDataObject;
import com.pelrivo.android.hitradion1.library.data.TrafficDataObject;
import com.pelrivo.android.hitradion1.library.listitem.ListEntry;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.util.Preferences;
import com.pelrivo.stubs.backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentTabsTest {

    /**
     * Matches the timestamp a message row shows: two digits, a period, a month word, the year
     * 2025, a dash and HH:MM followed by Uhr.
     */
    private static final String TIME = "\\d\\d\\. \\w+ 2025 - \\d\\d:\\d\\d Uhr";

    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        main = host.startMain().get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Switches tabs and idles the looper so the fragment transaction runs. The fragment is found
     * under the tag with 0 appended, e.g. "traffic" gives "traffic0".
     */
    private Fragment show(String tag) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        AppHost.idle();
        return main.getSupportFragmentManager().findFragmentByTag(tag + "0");
    }

    /** the tab's feed as the app stored it at its start; the tab's own ask then finds it up to date */
    private static void stored(String key, String selection, Class<? extends DataObject> type) {
        // Polls the DataManager until an entry of this type exists under the key and selection. A
        // null selection is passed as is.
        AppHost.until(() -> Application.getDataManager().getFirstData(key, selection, null, type) != null);
    }

    /** the tab shows newer data: another tab and back, so it asks the backend again (its first ask answered) */
    private Fragment showAgain(String tag, String typ, String feed) {
        // The new feed is set only after the tab's first request for this typ reached the backend,
        // so that first request is not the one the new feed answers.
        AppHost.until(() -> host.backend.getRequests().contains("/data?typ=" + typ + "&ver=1"));
        host.backend.setFeed(typ, "", feed);
        // Switching to the player tab and back is what makes the tab ask the backend again.
        show("player");
        return show(tag);
    }

    /** each row of the fragment's list: its kind (traffic and streaker) and the texts it shows */
    private static List<String> rows(Fragment fragment) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The prefix is the first letter of the entry's type name plus a colon, e.g. "H:" for
            // the road headers in the traffic test. Items that are not a ListEntry get no prefix.
            String kind = item instanceof ListEntry ? ((ListEntry) item).getType().name().charAt(0) + ":" : "";
            // A null convertView makes the adapter build a fresh row for each item.
            rows.add(kind + texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /**
     * Recurses depth-first. A TextView gives its text and a ViewGroup joins its children's texts
     * with "|". An empty first text therefore leaves a leading "|", which is why the message
     * patterns start with \|.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }
        StringBuilder texts = new StringBuilder();
        // The instanceof test sits in the loop condition, so a view that is neither a TextView nor
        // a ViewGroup runs zero times and gives "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(i > 0 ? "|" : "").append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * rows come in pairs of k1 value and d JSON. With six arguments, i runs 0, 2 and 4, giving i
     * and s values 1, 2 and 3. JSONObject.quote escapes the quotes inside d. An odd count throws
     * on rows[i + 1].
     */
    private static String feed(String typ, String... rows) {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < rows.length; i += 2) {
            data.append(i > 0 ? "," : "").append("{\"i\":\"").append(i / 2 + 1).append("\",\"s\":\"").append(i / 2 + 1)
                    .append("\",\"v\":\"2\",\"i1\":\"1765400000\",\"k1\":\"").append(rows[i]).append("\",\"d\":")
                    .append(JSONObject.quote(rows[i + 1])).append('}');
        }
        return "{\"eof\":1,\"typ\":\"" + typ + "\",\"subtyp\":\"\",\"ver\":\"2\",\"minver\":\"2\",\"data\":[" + data + "]}";
    }

    private static void assertRows(List<String> rows, String... expected) {
        // The size is checked first, with the whole list as the message. String.matches then
        // requires each row to match its pattern in full, not just a part of it.
        assertEquals(rows.toString(), expected.length, rows.size());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(rows.get(i) + " !~ " + expected[i], rows.get(i).matches(expected[i]));
        }
    }

    @Test
    public void trafficGroupsMessagesUnderTheirRoadAndRefreshes() {
        stored("traffic", null, TrafficDataObject.class);
        Fragment traffic = show("traffic");
        // Eight rows: three roads with one message each, then A6's header with an N row whose text
        // is empty.
        AppHost.until(() -> rows(traffic).size() == 8);
        assertRows(rows(traffic),
                "H:A3", "M:\\|" + TIME + "\\|Nürnberg-Nord - Kreuz Nürnberg\\|Stau auf 3 km Länge",
                "H:A9", "M:\\|" + TIME + "\\|Feucht - Nürnberg-Ost\\|Baustelle, ein Fahrstreifen gesperrt",
                "H:A73", "M:\\|" + TIME + "\\|Fürth - Erlangen\\|Unfall, rechter Fahrstreifen blockiert",
                "H:A6", "N:");

        // the new feed: A9 first with two messages, A3 without any
        showAgain("traffic", "traffic", feed("traffic",
                "A9", "{\"t\": \"Feucht\", \"d\": \"Stau\"}", "A9", "{\"t\": \"Altdorf\", \"d\": \"Glätte\"}",
                "A3", "{\"t\": \"Keine Meldungen\", \"d\": \"Alles frei\"}"));
        // Five rows: A9's header with its two messages in the order given, then A3's header and an
        // N row showing A3's d text.
        AppHost.until(() -> rows(traffic).size() == 5);
        assertRows(rows(traffic), "H:A9", "M:\\|" + TIME + "\\|Feucht\\|Stau", "M:\\|" + TIME + "\\|Altdorf\\|Glätte",
                "H:A3", "N:Alles frei");
    }

    @Test
    public void streakerListsMessagesAndRefreshes() {
        stored("streaker", null, TrafficDataObject.class);
        Fragment streaker = show("streaker");
        AppHost.until(() -> rows(streaker).size() == 2);
        assertRows(rows(streaker), "M:\\|" + TIME + "\\|Nachrichten\\|Neue Ampeln am Plärrer",
                "M:\\|" + TIME + "\\|Sport\\|Der Club gewinnt 2:1");

        // The streaker feed uses an empty k1, and its rows carry no header.
        showAgain("streaker", "streaker", feed("streaker", "", "{\"t\": \"Wetter\", \"d\": \"Sonne satt\"}"));
        AppHost.until(() -> rows(streaker).size() == 1);
        assertRows(rows(streaker), "M:\\|" + TIME + "\\|Wetter\\|Sonne satt");
    }

    @Test
    public void imprintShowsTheBackendsTextAndRefreshes() {
        // The imprint is stored under the texts key with the texts_imprint selection.
        stored("texts", "texts_imprint", TextsDataObject.class);
        Fragment imprint = show("imprint");
        TextView title = imprint.getView().findViewById(R.id.fragment_imprint_header_text);
        TextView body = imprint.getView().findViewById(R.id.fragment_imprint_text);
        // Waits until the title has any text at all; the exact values are asserted afterwards.
        AppHost.until(() -> title.length() > 0);
        assertEquals("Impressum", title.getText().toString());
        assertEquals("HITRADIO N1, Nürnberg. Verantwortlich für den Inhalt: die Redaktion.", body.getText().toString());

        // The new entry uses k1 "imprint" and carries its body in s as HTML.
        showAgain("imprint", "texts", feed("texts", "imprint", "{\"t\": \"Impressum neu\", \"s\": \"<b>Kontakt:</b> info@n1.example\"}"));
        AppHost.until(() -> ((TextView) imprint.getView().findViewById(R.id.fragment_imprint_header_text)).getText().toString().equals("Impressum neu"));
        TextView newBody = imprint.getView().findViewById(R.id.fragment_imprint_text);
        // The <b> markup is rendered away, leaving only its text in the body.
        assertEquals("Kontakt: info@n1.example", newBody.getText().toString());
        assertEquals(1, newBody.getUrls().length); // the e-mail address is a link
    }

    @Test
    public void webViewLoadsTheTabsUrlWithItsButtonsAndOpensExternLinksInTheBrowser() {
        // Showing the tab alone loads the start page under the backend's base URL.
        View view = show("webview").getView();
        WebView web = view.findViewById(R.id.fragment_webview_webview);
        String start = Backend.BASE_URL + "/web/index.html";
        assertEquals(start, shadowOf(web).getLastLoadedUrl());

        // the engine shows the start page, then follows a link the client leaves to it
        ShadowWebView engine = shadowOf(web);
        WebViewClient client = engine.getWebViewClient();
        // The history entry and the finished callback are supplied by hand. The button states are
        // read after onPageFinished.
        engine.pushEntryToHistory(start);
        client.onPageFinished(web, start);
        View back = view.findViewById(R.id.fragment_webview_backButton);
        View forward = view.findViewById(R.id.fragment_webview_forwardButton);
        // With only the start page in history there is nothing to go back to.
        assertFalse(back.isEnabled());
        String next = Backend.BASE_URL + "/web/news.html";
        // false leaves loading to the WebView, so the test then loads next itself.
        assertFalse(client.shouldOverrideUrlLoading(web, next));
        web.loadUrl(next);
        engine.pushEntryToHistory(next);
        client.onPageFinished(web, next);
        // After a page finishes, the progress view is gone, back is enabled and forward is not.
        assertEquals(View.GONE, view.findViewById(R.id.fragment_webview_progress).getVisibility());
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        back.performClick();
        assertEquals(start, web.getUrl());
        // onPageFinished is repeated after going back so the buttons reflect the start page before
        // forward is pressed.
        client.onPageFinished(web, start);
        forward.performClick();
        assertEquals(next, web.getUrl());
        // The start button loads the start URL again and shows the progress view.
        view.findViewById(R.id.fragment_webview_startButton).performClick();
        assertEquals(start, engine.getLastLoadedUrl());
        assertEquals(View.VISIBLE, view.findViewById(R.id.fragment_webview_progress).getVisibility());

        String extern = Backend.BASE_URL + "/web/shop.html?openExtern=1";
        // A link with openExtern=1 is taken from the WebView (true), and an ACTION_VIEW intent
        // with that exact URL is started instead.
        assertTrue(client.shouldOverrideUrlLoading(web, extern));
        Intent browser = host.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(extern, browser.getDataString());
    }

    @Test
    public void settingsShowAndSaveTheirTogglesAndLeadToTheDeveloper() {
        // Saved before the tab is shown, so the HQ toggle must start checked while all other
        // toggles start unchecked.
        Preferences.putBoolean(main, "HQ_STREAM_ONLY_IN_WLAN", true);
        Fragment settings = show("settings");
        ListView list = settings.getView().findViewById(android.R.id.list);
        List<String> titles = new ArrayList<String>();
        View developer = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String title = ((TextView) row.findViewById(R.id.listitem_settings_toggle_title)).getText().toString();
            titles.add(title);
            ToggleButton toggle = row.findViewById(R.id.listitem_settings_toggle_toggle);
            // The only row without a toggle is the developer row; it is kept for the click at the
            // end.
            if (toggle == null) {
                developer = row;
                continue;
            }
            assertEquals(title, title.startsWith("HQ"), toggle.isChecked());
            if (title.startsWith("Push") || title.startsWith("Stream")) {
                // Only the Push and Stream toggles are clicked; Tracking stays off, which is
                // checked below.
                toggle.performClick();
            }
        }
        // Sorted so the assertion does not depend on the order of the rows.
        titles.sort(null);
        assertEquals(Arrays.asList("Entwickler", "HQ-Stream nur im WLAN", "Push-Nachrichten", "Stream automatisch starten",
                "Tracking deaktivieren"), titles);
        assertTrue(Preferences.getBoolean(main, "AUTO_START_STREAM"));
        assertTrue(Preferences.getBoolean(main, "PUSH_ENABLED"));
        assertFalse(Preferences.getBoolean(main, "DISABLE_TRACKING"));
        // push on: the registration is sent again, now for the main push
        AppHost.until(() -> host.backend.getPosts().stream().anyMatch(p -> "1".equals(p.fields.get("reg_main"))));

        // The developer row opens an AlertDialog, and only its positive button starts the browser
        // intent.
        developer.performClick();
        AppHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent page = host.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().startsWith("https://www.app-developer.example/?app="));
    }
}
