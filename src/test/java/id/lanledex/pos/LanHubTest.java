package id.lanledex.pos;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;

/** Aturan LanHub sendiri, di 127.0.0.1. */
public class LanHubTest {
    private final LanHub hub = new LanHub();
    private int port;

    @After public void close() { hub.stop(); }

    /** Koneksi mentah: kirim teks apa adanya, tutup sisi kirim, baca 1 baris. */
    private String raw(String text) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
            // Shutting down output marks the end of the input, so the server sees the whole text
            // (even an empty one) and answers before readLine.
            s.shutdownOutput();
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    private CompletableFuture<String> order(String body) {
        return CompletableFuture.supplyAsync(() -> {
            // Failures come back as text so that the tests can check the hub's message with
            // contains.
            try { return LanHub.request("127.0.0.1", port, "k", "order", body, 9000); }
            catch (Exception e) { return e.toString(); }
        });
    }

    /** Tunggu sampai pesanan masuk antrean, lalu pop. */
    private String popQueued() throws Exception {
        String popped;
        while ((popped = hub.pop()).equals("[]")) Thread.sleep(20);
        return popped;
    }

    @Test
    public void badLinesAreRefused() throws Exception {
        port = hub.start(0, "k");
        assertTrue(LanHub.request("127.0.0.1", port, "x", "ping", null, 2000).contains("kunci salah"));
        assertTrue(raw("k\tping\n").contains("format salah"));
        assertTrue(LanHub.request("127.0.0.1", port, "k", "cetak", null, 2000).contains("perintah tidak dikenal"));
        assertTrue(raw("").contains("kosong"));
    }

    @Test
    public void replyAndStateStayOneLine() throws Exception {
        port = hub.start(0, "k");
        assertFalse(hub.reply("r999", "{}"));
        // The newline inside the state is expected to come back as a space, so the state reply
        // stays one line: {"meja":\n4} is read as {"meja": 4}.
        hub.setState("{\"meja\":\n4}");
        assertEquals("{\"meja\": 4}", LanHub.request("127.0.0.1", port, "k", "state", null, 2000));
        CompletableFuture<String> phone = order("{}");
        String popped = popQueued();
        // The batch starts with [{"rid":", which is 9 characters, so the text from index 9 up to
        // the next quote is the rid.
        assertTrue(hub.reply(popped.substring(9, popped.indexOf('"', 9)), "{\"ok\":\ntrue}"));
        assertEquals("{\"ok\": true}", phone.get());
    }

    @Test
    public void orderBodyCannotBreakOrSpoofTheBatch() throws Exception {
        port = hub.start(0, "k");
        assertTrue(order("{\"meja\":").get().contains("format salah"));
        // This body tries to close its object and add a second entry with rid r9. The batch must
        // still hold one order whose body is only {"meja":1}.
        order("{\"meja\":1}},{\"rid\":\"r9\",\"body\":{}");
        JSONArray batch = new JSONArray(popQueued());
        assertEquals(1, batch.length());
        assertEquals("{\"meja\":1}", batch.getJSONObject(0).getJSONObject("body").toString());
    }

    @Test
    public void unansweredOrderTimesOut() throws Exception {
        port = hub.start(0, "k");
        // Nothing pops or replies, and the expected text is the hub's own message, not a
        // client-side socket error.
        assertTrue(order("{}").get().contains("kasir tidak merespons"));
    }

    @Test
    public void stopFreesWaitingPhone() throws Exception {
        port = hub.start(0, "k");
        CompletableFuture<String> phone = order("{}");
        popQueued();
        // Stop is called while the order is popped but unanswered, and the waiting phone must be
        // released with the hub's message.
        hub.stop();
        assertTrue(phone.get().contains("kasir berhenti"));
    }
}
