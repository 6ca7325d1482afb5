/*
 * Shows the imprint entry of the "texts" data as a header and an HTML body with clickable e-mail
 * addresses. It reads the cached "texts_imprint" entry as soon as its view is inflated, so
 * onViewCreated can draw it at once. While resumed it listens on "texts" and, on each update whose
 * status is NEW, reloads and redraws the entry on the UI thread.
 */
package com.pelrivo.android.hitradion1.library.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.data.TextsDataObject;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.data.DataResult;

public class ImprintFragment extends Fragment implements DataManager.DataListener<TextsDataObject> {

    static final private String TAG = "ImprintFragment";

    private TextsDataObject texts = null;

    private TextView headerView = null;
    private TextView bodyView = null;

    public ImprintFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        v = inflater.inflate(R.layout.fragment_imprint, container, false);

        headerView = v.findViewById(R.id.fragment_imprint_header_text);
        bodyView = v.findViewById(R.id.fragment_imprint_text);

        // Loading here, before onViewCreated, is what lets the null-result refresh there show text
        // without waiting for an update.
        texts = Application.getDataManager().getFirstData("texts", "texts_imprint", null, TextsDataObject.class);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshTexts(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates are received only between onResume and onPause, matching the unregister below.
        Application.getDataManager().registerListener(this, "texts", true);
    }

    @Override
    public void onPause() {
        super.onPause();
        Application.getDataManager().unregisterListener(this, "texts");
    }

    @Override
    public void onDataUpdated(final String dataId, final DataResult<TextsDataObject> result) {

        // The redraw is posted to the UI thread, as Android requires for changing views.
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
     * A null or non-NEW result just redraws the cached texts; a NEW result fetches the entry again
     * first. If that fetch returns null, texts is cleared and the views keep their previous text.
     */
    protected void refreshTexts(DataResult<TextsDataObject> result) {
        boolean refresh = false;

        if (result != null && DataResult.Status.NEW.equals(result.getStatus())) refresh = true;

        if (texts != null || refresh) {
            if (refresh) {
                texts = Application.getDataManager().getFirstData("texts", "texts_imprint", null, TextsDataObject.class);
            }

            if (texts != null) {
                headerView.setText(texts.getTitle());
                bodyView.setText(Html.fromHtml(texts.getDescription()));
                // Runs after setText, since Linkify works on the text already in the view; only
                // e-mail addresses become links.
                Linkify.addLinks(bodyView, Linkify.EMAIL_ADDRESSES);
            }
        }
    }
}
