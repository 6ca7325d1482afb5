/*
 * Gives the inherited update strategy the application's DataManager and narrows type names by
 * prefix, so "stream_live" becomes "stream". The same applies to names starting with tabconfig or
 * action, while other names go to the parent's rule.
 */
package com.pelrivo.android.hitradion1.library.data.update.strategy;

import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.data.update.strategy.impl.KonsoleLabsDataUpdateStrategy;

public class DataUpdateStrategy extends KonsoleLabsDataUpdateStrategy {


    @Override
    protected DataManager getDataManager() {
        return Application.getDataManager();
    }

    @Override
    protected String resolveType(String type) {
        if (type.startsWith("tabconfig")) {
            return "tabconfig";
        } else if (type.startsWith("stream")) {
            return "stream";
        } else if (type.startsWith("action")) {
            return "action";
        }else {
            return super.resolveType(type);
        }
    }

    @Override
    protected String resolveSubtype(String type) {
        // Every subtype resolves to the empty string, whatever type is passed in.
        return "";
    }

}
