/*
 * Runs a one-line-per-request TCP relay between a point-of-sale host and client devices on the
 * same network, together with the static client calls that reach it. Each accepted connection is
 * handled on the shared daemon pool. handle() reads one tab-separated line, checks the key, and
 * then either answers at once (ping, state) or passes an order to order(). order() queues a Req
 * and blocks until the host drains the queue with pop() and answers with reply(), or until WAIT_MS
 * passes. The host must keep calling pop() and reply() while the server runs. request(), scan()
 * and localIp() need no running server.
 */
package id.lanledex.pos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LAN Hub: kasir (server) ↔ pelayan & dapur (client) di Wi-Fi yang sama.
 *
 *   - Server TCP di port yang diberikan (paralel — tiap koneksi ditangani terpisah).
 *   - Framing: 1 baris per pesan, UTF-8, diakhiri "\n", tab pemisah kolom:
 *       "kunci\tperintah\tjson"
 *   - Balasan: 1 baris JSON.
 *
 * Server HANYA meneruskan perintah untuk kasir memproses (pop → proses di
 * kasir → reply). Server TIDAK memegang data menu/meja/pesanan.
 *
 * Perangkat lain mencari host lewat scan() — tidak perlu IP manual.
 */
public class LanHub {

    /** Pembuat socket untuk sisi client (null → new Socket()). */
    public interface SocketMaker { Socket make() throws IOException; }

    /**
     * Counted in chars after carriage returns are dropped; once a line grows past this, readLine
     * returns null and handle answers as for an empty request.
     */
    static final int MAX_LINE = 2_000_000;   // batas panjang 1 baris masuk
    /**
     * How long order() waits on a Req's latch; after that the Req is dropped from pending and
     * queue and the caller gets an error line.
     */
    static final long WAIT_MS = 6000;        // tunggu balasan kasir

    /**
     * Volatile so accept loops on other threads see start/stop replace or null it; a loop exits
     * once this no longer refers to its own socket.
     */
    private volatile ServerSocket server;
    /**
     * Runs one accept loop per start() plus one task per live connection; daemon threads do not
     * keep the JVM alive.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "lanhub");
        t.setDaemon(true);
        return t;
    });

    // ── Sisi server (kasir) ──
    private final ConcurrentLinkedQueue<Req> queue = new ConcurrentLinkedQueue<>();
    /**
     * Holds each Req until reply() removes it, its wait times out, or stop() releases it; queue
     * holds the same objects only until pop() drains them, so an order can be popped yet still
     * pending.
     */
    private final ConcurrentHashMap<String, Req> pending = new ConcurrentHashMap<>();
    /**
     * Source of rids r1, r2, …; start() does not reset it, so rids stay unique for this object's
     * lifetime.
     */
    private final AtomicLong seq = new AtomicLong();
    /**
     * Empty means handle accepts any key.
     */
    private volatile String key = "";
    /**
     * Returned verbatim for the state command; setState keeps it on one line.
     */
    private volatile String state = "{\"ok\":true}";
    private volatile long lastPop = 0;

    /**
     * One waiting order: the normalized JSON body, the reply text set by reply() or stop(), and a
     * one-shot latch that the connection thread blocks on.
     */
    static class Req {
        final String rid;
        final String body;
        volatile String reply;
        final CountDownLatch latch = new CountDownLatch(1);
        Req(String rid, String body) { this.rid = rid; this.body = body; }
    }

    // ── Server: mulai/berhenti ──

    /** Mulai server LAN. Return port yang dipakai. */
    public synchronized int start(int port, String key) throws IOException {
        // Stopping first closes any previous socket and releases its waiters before the new bind.
        stop();
        this.key = key == null ? "" : key;
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        // Binds on all interfaces; port 0 lets the system pick a free port, and the actual number
        // is returned.
        s.bind(new InetSocketAddress(port));
        server = s;
        // The loop is given s rather than reading the field, so it can tell when a later start()
        // has replaced it.
        pool.execute(() -> accept(s));
        return s.getLocalPort();
    }

    public synchronized void stop() {
        ServerSocket s = server;
        // Nulling the field before close makes accept() treat the resulting exception as shutdown
        // instead of retrying.
        server = null;
        if (s != null) try { s.close(); } catch (IOException ignored) {}
        // bebaskan semua pemanggil yang masih menunggu
        for (Req r : pending.values()) { r.reply = "{\"ok\":false,\"err\":\"kasir berhenti\"}"; r.latch.countDown(); }
        pending.clear();
        // Orders never popped are dropped here; their callers were already released above because
        // each is registered in pending before it is queued.
        queue.clear();
    }

    public boolean running() { return server != null; }

    /**
     * Each accepted socket gets its own pool task, so a client blocked in order() never stops new
     * connections being accepted.
     */
    private void accept(ServerSocket s) {
        while (server == s && !s.isClosed()) {
            try {
                Socket c = s.accept();
                pool.execute(() -> handle(c));
            } catch (IOException e) {
                // Any other accept error is retried while this socket is still the current server.
                if (server != s) break;   // server ditutup
            }
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again.
     */
    private static String esc(String m) {
        return m.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    private static String err(String m) {
        return "{\"ok\":false,\"err\":\"" + esc(m) + "\"}";
    }

    // ── Tangani 1 koneksi klien (server) ──
    private void handle(Socket c) {
        try (Socket sock = c) {
            // An idle client triggers a read timeout, which is caught below; the socket is closed
            // with no reply written.
            sock.setSoTimeout(8000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8), 8192);
            String line = readLine(in);
            String out;
            if (line == null) {
                out = err("kosong");
            } else {
                // Splits only at the first two tabs, so the body may itself contain tabs;
                // "abc<TAB>order<TAB>{...}" gives key abc, op order, body {...}.
                int tab1 = line.indexOf('\t');
                int tab2 = tab1 < 0 ? -1 : line.indexOf('\t', tab1 + 1);
                if (tab1 < 0 || tab2 < 0) {
                    out = err("format salah");
                } else {
                    String k = line.substring(0, tab1);
                    String op = line.substring(tab1 + 1, tab2);
                    String body = line.substring(tab2 + 1);
                    // The key is checked before every command, including ping, so a scan with the
                    // wrong key gets an ok:false reply and skips this host.
                    if (!key.isEmpty() && !key.equals(k)) {
                        out = err("kunci salah");
                    } else if (op.equals("ping")) {
                        out = "{\"ok\":true,\"app\":\"twinspos\"}";
                    } else if (op.equals("state")) {
                        out = state;
                    } else if (op.equals("order")) {
                        // Blocks this connection's thread for up to WAIT_MS.
                        out = order(body);
                    } else {
                        out = err("perintah tidak dikenal");
                    }
                }
            }
            OutputStream os = sock.getOutputStream();
            // The reply stays one line only because state, reply() and the fixed messages have no
            // newlines.
            os.write((out + "\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
        } catch (IOException ignored) { /* koneksi putus — biarkan klien coba lagi */ }
    }

    /** Baca sampai "\n" dengan batas ukuran (jangan biarkan klien jahat
     *  bikin RAM penuh). Lewat batas atau kosong di akhir stream → null. */
    private static String readLine(BufferedReader in) throws IOException {
        // Reads one char at a time so the size check runs before the line can grow far past
        // MAX_LINE; a '\r' is dropped anywhere, not only before '\n'.
        StringBuilder sb = new StringBuilder();
        int ch;
        while ((ch = in.read()) != -1) {
            if (ch == '\n') return sb.toString();
            if (ch != '\r') sb.append((char) ch);
            // Checked after appending, so a line of MAX_LINE + 1 chars is rejected.
            if (sb.length() > MAX_LINE) return null;
        }
        // End of stream without '\n' still yields the partial text; only an empty remainder gives
        // null.
        return sb.length() == 0 ? null : sb.toString();
    }

    // ── Logika kasir-only ──

    private String order(String body) {
        // tulis ulang jadi 1 objek JSON utuh: pop() menyisipkannya apa adanya ke batch
        try { body = new JSONObject(body).toString(); } catch (JSONException e) { return err("format salah"); }
        // The Req is put in pending before it is queued, so pop() never hands out a rid that
        // reply() cannot find.
        Req r = new Req("r" + seq.incrementAndGet(), body);
        pending.put(r.rid, r);
        queue.add(r);
        try {
            // On timeout the Req leaves both collections; if pop() had already taken it, the
            // host's later reply() returns false.
            if (!r.latch.await(WAIT_MS, TimeUnit.MILLISECONDS)) {
                pending.remove(r.rid);
                queue.remove(r);
                return err("kasir tidak merespons");
            }
        } catch (InterruptedException e) {
            return err("terputus");
        }
        return r.reply == null ? err("tanpa balasan") : r.reply;
    }

    /** Dipanggil kasir (lewat plugin): ambil semua pesanan masuk antrean. */
    public String pop() {
        lastPop = System.currentTimeMillis();
        // Bodies are spliced in raw, which is why order() re-serializes them; two orders give
        // [{"rid":"r1","body":{...}},{"rid":"r2","body":{...}}] and an empty queue gives [].
        StringBuilder sb = new StringBuilder("[");
        Req r;
        boolean first = true;
        // Orders added while draining may be included or left for the next call.
        while ((r = queue.poll()) != null) {
            if (!first) sb.append(',');
            first = false;
            sb.append("{\"rid\":\"").append(r.rid).append("\",\"body\":")
              .append(r.body).append('}');
        }
        return sb.append(']').toString();
    }

    /** Dipanggil kasir: balas 1 pesanan. */
    public boolean reply(String rid, String json) {
        // Removal makes each reply one-shot: a repeat, or a reply after timeout or stop(), returns
        // false.
        Req r = pending.remove(rid);
        if (r == null) return false;
        // 1 baris: "\n" di balasan akan memotong pembacaan baris di klien.
        r.reply = (json == null ? "{\"ok\":true}" : json).replace("\n", " ").replace("\r", " ");
        // Wakes the order() thread, which writes r.reply back to the client.
        r.latch.countDown();
        return true;
    }

    /** Kasir push ringkasan ke server — dijawab untuk perintah "state".
     *  Bukan sumber data utama (kasir tetap proses pesanan). */
    public void setState(String json) {
        // Null or empty input is ignored and the previous summary is kept.
        if (json != null && !json.isEmpty()) state = json.replace("\n", " ").replace("\r", " ");
    }

    // ── Sisi client (pelayan & dapur) ──

    /** Kirim 1 perintah ke host, return 1 baris balasan JSON.
     *  @throws IOException kalau gagal connect / tanpa balasan. */
    public static String request(String host, int port, String key, String op, String body, int timeoutMs)
            throws IOException {
        return request(null, host, port, key, op, body, timeoutMs);
    }

    /** Varian dengan pembuat socket sendiri (mk null → Socket biasa). */
    public static String request(SocketMaker mk, String host, int port,
                                 String key, String op, String body, int timeoutMs) throws IOException {
        // A null mk gives a plain Socket; otherwise the caller's socket is used as made.
        try (Socket s = (mk == null ? new Socket() : mk.make())) {
            // Connecting is capped at 4 s so an unreachable host fails fast, while reads use the
            // full timeoutMs so a slow order reply is not cut short.
            s.connect(new InetSocketAddress(host, port), Math.min(timeoutMs, 4000));
            s.setSoTimeout(timeoutMs);
            OutputStream os = s.getOutputStream();
            // Newlines in body become spaces because the server reads exactly one line; a null key
            // is sent as empty and a null body as {}.
            os.write((((key == null ? "" : key) + "\t" + op + "\t"
                    + (body == null ? "{}" : body.replace("\n", " ").replace("\r", " ")))
                    + "\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // Only the first line is read; the server closes the socket after writing it.
            String l = in.readLine();
            if (l == null) throw new IOException("tanpa balasan");
            return l;
        }
    }

    /** Cari host di subnet prefix (/24 = 1..254). Return IP-IP yang jawab ping dengan ok:true.
     *  Paralel (48 thread), per IP timeout connectMs. */
    public static List<String> scan(String prefix, int port, String key, int connectMs) {
        return scan(null, prefix, port, key, connectMs);
    }

    public static List<String> scan(SocketMaker mk, String prefix, int port, String key, int connectMs) {
        final List<String> found = Collections.synchronizedList(new ArrayList<>());
        // With 48 threads, 254 unreachable hosts take about six rounds of connectMs each.
        ExecutorService ex = Executors.newFixedThreadPool(48);
        for (int i = 1; i <= 254; i++) {
            final String ip = prefix + i;
            ex.execute(() -> {
                try (Socket s = (mk == null ? new Socket() : mk.make())) {
                    s.connect(new InetSocketAddress(ip, port), connectMs);
                    s.setSoTimeout(1200);
                    s.getOutputStream().write(((key == null ? "" : key) + "\tping\t{}\n")
                            .getBytes(StandardCharsets.UTF_8));
                    s.getOutputStream().flush();
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    String l = in.readLine();
                    // Uses a substring test instead of JSON parsing; a wrong-key reply carries
                    // ok:false and is left out.
                    if (l != null && l.contains("\"ok\":true")) found.add(ip);
                } catch (IOException ignored) { /* bukan kasir / tidak terjangkau */ }
            });
        }
        ex.shutdown();
        // Waits at most 20 s in total, then interrupts any probes still running; only IPs found by
        // then are returned.
        try { ex.awaitTermination(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        ex.shutdownNow();
        List<String> r = new ArrayList<>(found);
        Collections.sort(r);
        return r;
    }

    /** IP perangkat ini di LAN (buat ditampilkan "bikin server di IP ini").
     *  Skip loopback; utamakan wlan/eth; HINDARI rmnet/ccmni/tun (data seluler
     *  / VPN); interface lain dipakai hanya kalau tidak ada wlan/eth. */
    public static String localIp() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            String best = "";
            while (nis != null && nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                if (!ni.isUp() || ni.isLoopback()) continue;
                String n = ni.getName() == null ? "" : ni.getName();
                if (n.startsWith("rmnet") || n.startsWith("ccmni") || n.startsWith("tun")) continue; // seluler/VPN
                Enumeration<InetAddress> as = ni.getInetAddresses();
                while (as.hasMoreElements()) {
                    InetAddress a = as.nextElement();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        String ip = a.getHostAddress();
                        // The first IPv4 on a wlan or eth interface wins at once; otherwise the
                        // first IPv4 from any other allowed interface is kept as a fallback.
                        if (n.startsWith("wlan") || n.startsWith("eth")) return ip;   // Wi-Fi/Ethernet → pasti
                        if (best.isEmpty()) best = ip;                                // simpan, sisa siklus cari wlan
                    }
                }
            }
            // Empty string when no interface qualifies or enumeration throws.
            return best;   // hanya jaringan "tak dikenal" → pakai itu, kalau ada
        } catch (Exception e) { return ""; }
    }
}
