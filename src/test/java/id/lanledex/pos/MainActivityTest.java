/*
 * Robolectric tests for MainActivity. start() reports a system WebView package and runs the
 * activity through its lifecycle, and the shadow ServiceWorkerController fills a gap in
 * Robolectric. The tests check that the plugin is registered and the first page is loaded, that
 * the page sets the status bar colour through the TwinsBar interface, and that the back button
 * asks the page through evaluated JavaScript. TwinsPrinterPluginTest reuses start, web and the
 * shadow.
 */
package id.lanledex.pos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** Bagian host: Robolectric tidak punya penyedia WebView untuk service worker. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        public static ServiceWorkerController getInstance() {
            // Returning null settings and ignoring the client lets activity setup make these calls
            // without a real WebView provider.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Jalankan MainActivity seperti Android, dengan WebView sistem versi 120. */
    static ActivityController<MainActivity> start() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0.6099.43";
        // This must be set before the activity is built, because setup() runs onCreate, where the
        // WebView is created.
        ShadowWebView.setCurrentWebViewPackage(webview);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static ShadowWebView web(MainActivity a) {
        return shadowOf(a.getBridge().getWebView());
    }

    @Test
    public void startsWithPluginPageAndBlueBar() {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        assertFalse(TwinsPrinterPlugin.activityRestored);
        assertNotNull(a.getBridge().getPlugin("TwinsPrinter"));
        WebView wv = a.getBridge().getWebView();
        assertTrue(web(a).getLastLoadedUrl().startsWith("https://localhost"));
        assertTrue(wv.getSettings().getUseWideViewPort());
        assertTrue(wv.getSettings().getLoadWithOverviewMode());
        assertEquals(Color.parseColor("#1a44cc"), a.getWindow().getStatusBarColor());
        // Masking with LIGHT_STATUS_BAR checks that the flag is clear, so the status bar icons
        // stay light over the blue bar.
        assertEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // recreate() tears the Activity down and rebuilds it from saved state, which is what sets
        // activityRestored.
        c.recreate();
        assertTrue(TwinsPrinterPlugin.activityRestored);
    }

    @Test
    public void pageSetsStatusBarColour() throws Exception {
        MainActivity a = start().get();
        Object bar = web(a).getJavascriptInterface("TwinsBar");
        // The bar's class is not visible here, so set is found by reflection and made accessible
        // before it is invoked.
        Method set = bar.getClass().getMethod("set", String.class);
        set.setAccessible(true);
        set.invoke(bar, "#00aa55");
        // The colour only changes once the main looper runs, so the looper is idled before each
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.parseColor("#00aa55"), a.getWindow().getStatusBarColor());
        // Text that is not a colour must leave the previous colour in place.
        set.invoke(bar, "bukan warna");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.parseColor("#00aa55"), a.getWindow().getStatusBarColor());
    }

    @Test
    public void backAsksThePageFirst() {
        MainActivity a = start().get();
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web(a).getLastEvaluatedJavascript().contains("twinsBack"));
        // The page's answer decides the outcome: "1" means the page handled back and the activity
        // stays, while "0" lets it finish.
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(a.isFinishing());
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(a.isFinishing());

        // A second activity is needed for the "null" case because the first one is already
        // finishing.
        MainActivity b = start().get();
        b.getOnBackPressedDispatcher().onBackPressed();
        web(b).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(b.isFinishing());
    }
}
