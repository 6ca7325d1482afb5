// Stand-in for the IMA SDK's ImaSdkFactory, because the IMA SDK is not served here. Only the members in use.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

public class ImaSdkFactory {

    private static ImaSdkFactory instance;

    private ImaSdkFactory() {
    }

    public static synchronized ImaSdkFactory getInstance() {
        if (instance == null) {
            instance = new ImaSdkFactory();
        }
        return instance;
    }

    public CompanionAdSlot createCompanionAdSlot() {
        // The slot keeps what it is given, but nothing reads it.
        return new CompanionAdSlot() {
            private ViewGroup container;
            private int width;
            private int height;

            @Override
            public void setContainer(ViewGroup container) {
                this.container = container;
            }

            @Override
            public void setSize(int width, int height) {
                this.width = width;
                this.height = height;
            }
        };
    }
}
