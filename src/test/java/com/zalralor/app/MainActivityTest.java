/*
 * Starts the launcher screen after installing the keystore provider and web view package, and
 * checks that its Capacitor bridge holds the ZalralorNative plugin and answers a page call.
 */
package com.zalralor.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalralor.stubs.AndroidKeyStoreProvider;
import com.zalralor.stubs.WebViewPackage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void device() {
        AndroidKeyStoreProvider.install();
        WebViewPackage.install();
    }

    @Test
    public void startsTheBridgeWithTheNativePlugin() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getBridge().getPlugin("ZalralorNative"));
        // clearFillIndex takes no options, so an empty object is enough to prove the round trip.
        assertTrue(Page.call(activity, "clearFillIndex", "{}").getBool("success"));
    }
}
