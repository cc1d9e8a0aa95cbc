/*
 * Exposes one process-wide LanHub to the web page as the Capacitor plugin "TwinsPrinter". Cashier
 * calls (status, start, stop, pop, reply, setState) act on the shared hub directly. Client calls
 * (request, scan) run on a cached thread pool because they wait on the network. Every method
 * resolves with a JSObject built from hub results or rejects with the exception message. Because
 * the hub and activityRestored are static, a recreated Activity can still ask whether the server
 * runs and learn that it was restored.
 */
package id.lanledex.pos;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Jembatan halaman web ↔ LanHub.
 *
 *   - Kasir: start/stop server, pop pesanan masuk, reply, setState.
 *   - Pelayan & dapur: request ke kasir, scan subnet mencari kasir.
 */
@CapacitorPlugin(name = "TwinsPrinter")
public class TwinsPrinterPlugin extends Plugin {

    /** Diisi MainActivity: true kalau Activity dipulihkan dari state tersimpan. */
    public static boolean activityRestored;

    // 1 hub per proses: Activity yang dibuat ulang tetap menemukan server jalan
    private static final LanHub hub = new LanHub();
    // request/scan menunggu jaringan berdetik-detik → jangan blok thread plugin
    private static final ExecutorService net = Executors.newCachedThreadPool();

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        r.put("running", hub.running());
        r.put("ip", LanHub.localIp());
        r.put("restored", activityRestored);
        call.resolve(r);
    }

    @PluginMethod
    public void start(PluginCall call) {
        try {
            JSObject r = new JSObject();
            // With no port option 0 is passed, and the page learns the real listening port only
            // from this returned value, which the tests read after starting without a port.
            r.put("port", hub.start(call.getInt("port", 0), call.getString("key")));
            r.put("ip", LanHub.localIp());
            call.resolve(r);
        } catch (IOException e) { call.reject(e.getMessage()); }   // port terpakai
    }

    @PluginMethod
    public void stop(PluginCall call) {
        hub.stop();
        call.resolve();
    }

    @PluginMethod
    public void pop(PluginCall call) {
        try {
            JSObject r = new JSObject();
            // hub.pop() yields a JSON array text ("[]" when nothing is queued), so wrapping it
            // parses it, and unparsable text ends in the rejection below.
            r.put("orders", new JSArray(hub.pop()));
            call.resolve(r);
        } catch (JSONException e) { call.reject(e.getMessage()); }
    }

    @PluginMethod
    public void reply(PluginCall call) {
        JSObject data = call.getObject("data");
        JSObject r = new JSObject();
        // A missing data object goes to the hub as Java null, not the text "null"; ok is false for
        // an unknown rid such as "r999".
        r.put("ok", hub.reply(call.getString("rid"), data == null ? null : data.toString()));
        call.resolve(r);
    }

    @PluginMethod
    public void setState(PluginCall call) {
        JSObject data = call.getObject("data");
        hub.setState(data == null ? null : data.toString());
        call.resolve();
    }

    @PluginMethod
    public void request(PluginCall call) {
        JSObject body = call.getObject("body");
        net.execute(() -> {
            try {
                // The default timeout is WAIT_MS plus 4000 ms, so a reply sent near the end of the
                // hub's wait still arrives before the socket gives up.
                String l = LanHub.request(call.getString("host"), call.getInt("port", 0), call.getString("key"),
                        call.getString("op"), body == null ? null : body.toString(),
                        call.getInt("timeout", (int) LanHub.WAIT_MS + 4000));   // pesanan menunggu kasir
                JSObject r = new JSObject();
                // The reply line must parse as a JSON object; any other text fails here and
                // rejects the call instead of resolving it.
                r.put("reply", new JSObject(l));
                call.resolve(r);
            } catch (IOException | JSONException e) { call.reject(e.getMessage()); }
        });
    }

    @PluginMethod
    public void scan(PluginCall call) {
        net.execute(() -> {
            String prefix = call.getString("prefix");
            if (prefix == null) {   // default: subnet /24 perangkat ini
                String ip = LanHub.localIp();
                prefix = ip.substring(0, ip.lastIndexOf('.') + 1);
            }
            JSObject r = new JSObject();
            r.put("hosts", new JSArray(LanHub.scan(prefix, call.getInt("port", 0), call.getString("key"),
                    call.getInt("timeout", 300))));
            call.resolve(r);
        });
    }
}
