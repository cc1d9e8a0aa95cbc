package id.lanledex.pos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Panggilan halaman ke plugin lewat "androidBridge", HP lain lewat LanHub.request ke 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class TwinsPrinterPluginTest {
    private ActivityController<MainActivity> app;
    private int n;

    @Before public void open() { app = MainActivityTest.start(); }
    @After public void close() throws Exception { call("stop", "{}"); }

    /** Kirim seperti halaman; jawaban = fromNative terakhir dengan callbackId ini. */
    private JSONObject call(String method, String options) throws Exception {
        // Ids t1, t2 and so on are unique within a test, so an earlier answer is never taken for
        // this one.
        String id = "t" + (++n);
        MainActivity a = app.get();
        ((MessageHandler) MainActivityTest.web(a).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"TwinsPrinter\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // Up to 1500 rounds of about 20 ms (about 30 s) are allowed. The main looper is idled each
        // round so that answers resolved on pool threads, from request and scan, get evaluated.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = MainActivityTest.web(a).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // The answer script wraps a JSON object in a call, and the text between the first
                // '(' and the last ')' is that object, with its success and data fields.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("tanpa jawaban: " + method);
    }

    private int start(String key) throws Exception {
        return call("start", "{\"key\":\"" + key + "\"}").getJSONObject("data").getInt("port");
    }

    @Test
    public void cashierServesPhones() throws Exception {
        int port = start("k1");
        assertTrue(LanHub.request("127.0.0.1", port, "k1", "ping", null, 2000).contains("\"app\":\"twinspos\""));
        call("setState", "{\"data\":{\"meja\":3}}");
        assertEquals("{\"meja\":3}", LanHub.request("127.0.0.1", port, "k1", "state", null, 2000));

        ExecutorService phones = Executors.newFixedThreadPool(2);
        Future<String> one = phones.submit(() -> LanHub.request("127.0.0.1", port, "k1", "order", "{\"meja\":1}", 9000));
        Future<String> two = phones.submit(() -> LanHub.request("127.0.0.1", port, "k1", "order", "{\"meja\":2}", 9000));
        // The pause lets both orders reach the queue, so a single pop returns both in one batch.
        Thread.sleep(1000);
        JSONArray orders = call("pop", "{}").getJSONObject("data").getJSONArray("orders");
        assertEquals(2, orders.length());
        for (int i = 0; i < 2; i++) {
            JSONObject o = orders.getJSONObject(i);
            // Each reply echoes the order's table number, so each phone getting its own number
            // shows that replies are routed by rid.
            JSONObject r = call("reply", "{\"rid\":\"" + o.getString("rid") + "\",\"data\":{\"untuk\":"
                    + o.getJSONObject("body").getInt("meja") + "}}");
            assertTrue(r.getJSONObject("data").getBoolean("ok"));
        }
        assertEquals("{\"untuk\":1}", one.get());
        assertEquals("{\"untuk\":2}", two.get());
    }

    @Test
    public void clientRequestAnswersOrRejects() throws Exception {
        // An empty key still starts the hub, and ping answers with it.
        String req = "{\"host\":\"127.0.0.1\",\"port\":" + start("") + ",\"op\":\"ping\",\"timeout\":2000}";
        JSONObject r = call("request", req);
        assertEquals("twinspos", r.getJSONObject("data").getJSONObject("reply").getString("app"));
        call("stop", "{}");
        // After stop the request cannot connect, so the call is rejected and success is false.
        assertFalse(call("request", req).getBoolean("success"));
    }

    @Test
    public void scanFindsHubWithItsKey() throws Exception {
        String opt = "{\"port\":" + start("k2") + ",\"timeout\":300,\"prefix\":\"127.0.0.\",\"key\":";
        String hosts = call("scan", opt + "\"k2\"}").getJSONObject("data").getJSONArray("hosts").toString();
        assertTrue(hosts.contains("\"127.0.0.1\""));
        // A hub answering with a different key is not counted, so a wrong key finds no hosts.
        assertEquals(0, call("scan", opt + "\"salah\"}").getJSONObject("data").getJSONArray("hosts").length());
    }

    @Test
    public void statusTellsRestoredAndRunning() throws Exception {
        // recreate() comes first so that status reports restored as true; running then follows
        // start and stop.
        app.recreate();
        assertTrue(call("status", "{}").getJSONObject("data").getBoolean("restored"));
        start("");
        assertTrue(call("status", "{}").getJSONObject("data").getBoolean("running"));
        call("stop", "{}");
        assertFalse(call("status", "{}").getJSONObject("data").getBoolean("running"));
    }
}
