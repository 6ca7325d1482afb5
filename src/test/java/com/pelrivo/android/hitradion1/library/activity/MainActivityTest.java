package com.pelrivo.android.hitradion1.library.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TabHost;

import com.pelrivo.android.hitradion1.library.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
    public void tabsComeFromTheBackend() {
        ActivityController<MainActivity> main = host.startMain();
        TabHost tabHost = main.get().findViewById(android.R.id.tabhost);
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            tabHost.setCurrentTab(i);
            tags.append(tabHost.getCurrentTabTag()).append(' ');
        }
        assertEquals("player traffic weather streaker reporter webview settings imprint ", tags.toString());
    }
}
