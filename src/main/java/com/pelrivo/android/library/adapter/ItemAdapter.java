/*
 * Adapts a list of ListItem objects for a ListView by delegating view creation, view type and
 * enabled state to the item at each requested position. The list given to the constructor is held
 * by reference, not copied, so changes to it show in the adapter once the view is told the data
 * changed.
 */
package com.pelrivo.android.library.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelrivo.android.library.listitem.ListItem;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends BaseAdapter {
    private int viewTypeCount;
    private List<ListItem> items = new ArrayList<>();

    @Override
    public Object getItem(int position) {
        return this.itemAt(position);
    }

    /**
     * viewTypeCount must cover every value the items return from getViewType, because
     * getItemViewType passes those values straight through.
     */
    public ItemAdapter(int viewTypeCount, List<ListItem> list) {
        super();
        this.viewTypeCount = viewTypeCount;
        this.items = list;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * same as getItem({@link #getItem(int)}) but return the item as ListItem type
     */
    public ListItem itemAt(int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return items.get(position).getView(view, position);
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    /**
     * checks if the item at position of the list is available
     */
    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // An empty list yields true.
        for (ListItem item : items) {
            if (!item.isEnabled()) {
                return false;
            }
        }
        return true;
    }

}
