/*
 * Lists the supported regions, each paired with a two-letter code kept in the public code field.
 */
package com.pelrivo.android.hitradion1.library.region;

/**
 * All available regions
 */
public enum Region {
    AUGSBURG("au"),
    NORDSCHWABEN("ns"),
    SUEDSCHWABEN("ss");

    public String code;

    Region(String code) {
        this.code = code;
    }
}
