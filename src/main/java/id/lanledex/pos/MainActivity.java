/*
 * Starts the Capacitor web app with TwinsPrinterPlugin registered, then adapts the WebView and the
 * status bar to the page. Before the bridge starts, it stores in a static flag on the plugin
 * whether the activity is being restored. It then widens the viewport and exposes a TwinsBar.set
 * bridge so page script can recolor the status bar. The back button is routed through
 * window.twinsBack so the page can consume it. setBar serves both the startup color and the script
 * bridge.
 */
package id.lanledex.pos;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tandai di static (dibaca plugin) apakah ini proses baru atau
        // Activity yang dipulihkan dari state tersimpan.
        TwinsPrinterPlugin.activityRestored = (savedInstanceState != null);
        // Capacitor requires plugins to be registered before super.onCreate builds the bridge.
        registerPlugin(TwinsPrinterPlugin.class);
        super.onCreate(savedInstanceState);
        try {   // buka viewport ke lebar asli
            WebSettings ws = getBridge().getWebView().getSettings();
            ws.setUseWideViewPort(true);
            ws.setLoadWithOverviewMode(true);
        } catch (Exception ignored) {}
        try {   // warna awal status bar: biru
            setBar("#1a44cc");
            // halaman web memanggil TwinsBar.set("#hex") → samakan warna bar
            getBridge().getWebView().addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void set(final String hex) {
                    // JavascriptInterface methods run on a WebView background thread, so the
                    // window change is posted to the UI thread.
                    runOnUiThread(() -> setBar(hex));
                }
            }, "TwinsBar");
        } catch (Exception ignored) {}
        // Tombol kembali: tanya halaman dulu lewat window.twinsBack(). Kalau
        // halaman menanganinya (hasil bukan 0/null) → JANGAN keluar app.
        // Kalau hasil 0/null → keluar seperti biasa.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                try {
                    getBridge().getWebView().evaluateJavascript(
                        "(function(){try{return window.twinsBack?window.twinsBack():0}catch(e){return 0}})()",
                        value -> {
                            // evaluateJavascript returns the JSON-encoded result, so undefined or
                            // null arrive as "null" and 0 as "0"; any other value, such as true,
                            // keeps the app open.
                            if (value == null || value.trim().equals("0") || value.trim().equals("null")) {
                                finish();        // halaman tidak menangani → keluar app
                            }
                        });
                } catch (Exception e) { finish(); }
            }
        });
    }

    private void setBar(String hex) {
        try {
            Window w = getWindow();
            // parseColor throws on a malformed string; the catch leaves the bar as it was.
            w.setStatusBarColor(Color.parseColor(hex));
            View v = w.getDecorView();
            // ikon di bar SELALU terang (SYSTEM_UI_FLAG_LIGHT_STATUS_BAR dimatikan)
            v.setSystemUiVisibility(v.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } catch (Exception ignored) {}
    }
}
