/*
 * Checks that ArticleFragment, added on its own to a bare FragmentActivity, fills its title and
 * text views from the texts the backend serves once they arrive. An AppHost is created before the
 * test and closed after it.
 */
package com.pelrivo.android.hitradion1.library.tabs;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.AppHost;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.fragment.ArticleFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The article page (no tab hosts it), in a plain activity: it shows the texts the backend stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class ArticleFragmentTest {

    /**
     * Created anew in setUp and closed in tearDown, so each test runs with its own host.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void articleShowsTheTextsWhenTheyArrive() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ArticleFragment article = new ArticleFragment();
        // commitNow runs the transaction at once, so getView on the next line already returns the
        // inflated view; a plain commit would leave the fragment pending.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, article).commitNow();
        TextView title = article.getView().findViewById(R.id.fragment_article_title);
        // The texts arrive asynchronously, so the title is polled until it matches; the body is
        // read only after that.
        AppHost.until(() -> "Impressum".equals(title.getText().toString()));
        assertEquals("HITRADIO N1, Nürnberg. Verantwortlich für den Inhalt: die Redaktion.",
                ((TextView) article.getView().findViewById(R.id.fragment_article_text)).getText().toString());
    }
}
