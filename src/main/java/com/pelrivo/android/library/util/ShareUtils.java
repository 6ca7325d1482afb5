package com.pelrivo.android.library.util;

/**
 * Sharing of the app's content.
 */
public class ShareUtils {

    /**
     * What is shared: a title (the subject) and a text.
     */
    public static class ShareInfo {

        private final String title;
        private final String text;

        /**
         * Both fields are final and set only here, so a ShareInfo never changes after it is built.
         */
        public ShareInfo(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }
}
