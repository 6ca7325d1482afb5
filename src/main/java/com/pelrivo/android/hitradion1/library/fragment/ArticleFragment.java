/*
 * Shows the imprint entry of the "texts" data as a title and an HTML body, with e-mail addresses
 * turned into links, inside a list layout whose adapter starts empty. onCreateView binds the two
 * text views, and onViewCreated draws whatever entry is already cached. Between onResume and
 * onPause the fragment listens on "texts", moves each update to the UI thread and, when its status
 * is NEW, reloads the "texts_imprint" entry and redraws it. The texts field is the only state
 * shared between these callbacks.
 */
package com.pelrivo.android.hitradion1.library.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.data.TextsDataObject;
import com.pelrivo.android.hitradion1.library.listitem.ListItemTypes;
import com.pelrivo.android.library.adapter.ItemAdapter;
import com.pelrivo.android.library.listitem.ListItem;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.data.DataResult;

import java.util.ArrayList;
import java.util.List;

public class ArticleFragment extends ListFragment implements DataManager.DataListener<TextsDataObject> {

    static final private String TAG = "ArticleFragment";

    /**
     * Last loaded imprint entry; it stays null until a NEW result arrives, and while it is null
     * refreshTexts leaves the views untouched.
     */
    private TextsDataObject texts = null;

    private TextView titleView = null;
    private TextView bodyView = null;

    public ArticleFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        v = inflater.inflate(R.layout.fragment_article, container, false);

        titleView = v.findViewById(R.id.fragment_article_title);
        bodyView = v.findViewById(R.id.fragment_article_text);

        List<ListItem> adapterItems = new ArrayList<ListItem>();
        // The adapter gets an empty item list, and its view type count is the number of
        // SettingItemType constants.
        ItemAdapter adapter = new ItemAdapter(ListItemTypes.SettingItemType.values().length, adapterItems);
        setListAdapter(adapter);

        return v;


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null result causes no reload, so only an already cached texts value is drawn here.
        refreshTexts(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only while the fragment is resumed and is paired with the unregister
        // in onPause.
        Application.getDataManager().registerListener(this, "texts", true);
    }

    @Override
    public void onPause() {
        super.onPause();
        Application.getDataManager().unregisterListener(this, "texts");
    }

    @Override
    public void onDataUpdated(final String dataId, final DataResult<TextsDataObject> result) {

        // The view changes run on the UI thread, which Android requires for touching views,
        // whatever thread delivers the update.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DataResult.Status.NEW.equals(result.getStatus())) {
                    refreshTexts(result);
                }
            }
        });
    }

    /**
     * Redraws from the cached entry, or first reloads it when result is non-null with status NEW.
     * With a null result and null texts nothing happens; if a NEW reload returns null, texts
     * becomes null and the old text stays on screen.
     */
    protected void refreshTexts(DataResult<TextsDataObject> result) {
        boolean refresh = false;

        if (result != null && DataResult.Status.NEW.equals(result.getStatus())) refresh = true;

        if (texts != null || refresh) {
            if (refresh) {
                texts = Application.getDataManager().getFirstData("texts", "texts_imprint", null, TextsDataObject.class);
            }

            if (texts != null) {

                titleView.setText(texts.getTitle());
                // The description is parsed as HTML before display; setText must come first
                // because Linkify scans the text already in the view, and it marks only e-mail
                // addresses.
                bodyView.setText(Html.fromHtml(texts.getDescription()));
                Linkify.addLinks(bodyView, Linkify.EMAIL_ADDRESSES);
            }
        }
    }
}
