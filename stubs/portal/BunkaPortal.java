/*
 * Stand-in for the BUNKA TV portal, the app's server, which is not part of this project: a small
 * HTTP server on loopback (the JDK's own), written from what the app's callers send and read, with
 * real in-memory state: accounts and sessions, balances, plans, subscriptions with playlist links,
 * invoices, dealers with clients and playlists, sellers with users, notifications, channels with a
 * computed programme schedule, and the channels' HLS streams. Sign-in is a plain stand-in (seeded
 * accounts). Billing answers unpaid: an invoice stays pending until test code calls markPaid, and
 * the free trial stays refused until test code calls setTrial(true).
 *
 * It also listens with HTTPS on loopback, same handler, with a self-signed certificate made at start
 * by the JDK's keytool (no key is kept); the channels' https logos point there. A device or test that
 * is to fetch them trusts certificate(), as a device trusts a certificate installed on it.
 *
 * Start: java stubs/portal/BunkaPortal.java [port]   (then run the app with -Dbunka.base=<printed base>)
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.*;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BunkaPortal {
    static final String CARD = "8600 1234 5678 9012";
    static final String[][] CHANNELS = {   // name, group, logo kind (s = https logo, h = http logo, - = none)
        {"Sport 24", "Sport", "s"}, {"Futbol TV", "Sport", "-"}, {"Kino Teatr", "Kino", "h"},
        {"Multik", "Bolalar", "s"}, {"Yangiliklar", "News, World", "-"}, {"Musiqa", "", "-"},
        {"", "Kino", "-"}, {"Bolajon", "Bolalar", "-"}};

    static final class Plan {
        final int id, price, days; final String name; final boolean trial;
        Plan(int id, String name, int price, int days, boolean trial) { this.id = id; this.name = name; this.price = price; this.days = days; this.trial = trial; }
        Map<String, Object> json() { return obj("id", id, "name", name, "price", price, "days", days, "trial", trial); }
    }
    static final class Sub { String state = "none"; long expires; int devices, maxDevices = 2, playlist = 1; String token = ""; boolean paused; }
    static final class Account {
        int id, owner; String login, pass, name; int balance; boolean seller, tg, confirm, trialUsed;
        final Map<Integer, Integer> prices = new LinkedHashMap<>(); final Sub sub = new Sub();
        final List<Map<String, Object>> payments = new ArrayList<>(), notes = new ArrayList<>();
    }
    static final class Dealer {
        int id, balance; String login, pass, name, token; final List<Client> clients = new ArrayList<>();
        final List<long[]> spent = new ArrayList<>();
    }
    static final class Client { int id, devices, watching; String name, phone; long seen; final Sub sub = new Sub(); }
    static final class Invoice { long id; int amount; long expires; String status = "pending", owner; boolean credited; }
    static final class Qr { String code, poll; long expires; Integer account; }

    final List<Plan> plans = List.of(new Plan(1, "1 oy", 30000, 30, false), new Plan(2, "3 oy", 80000, 90, false),
        new Plan(3, "Sinov", 0, 1, true), new Plan(4, "1 yil", 300000, 365, false));
    final Map<String, String[]> playlists = new LinkedHashMap<>();   // id -> name, groups ("*" all)
    final List<Account> accounts = new ArrayList<>();
    final List<Dealer> dealers = new ArrayList<>();
    final Map<String, Object[]> sessions = new HashMap<>();          // token -> {account id, confirmed}
    final Map<Long, Invoice> invoices = new LinkedHashMap<>();
    final Map<String, Qr> qrs = new HashMap<>();
    final Map<String, int[]> failures = new HashMap<>();             // login -> {count, until seconds}
    final Random rnd = new Random();
    int nextId = 100; long nextInvoice = 1; boolean trialOn, down;
    HttpServer server; String base, httpsBase; Certificate cert;

    public static void main(String[] a) throws Exception {
        BunkaPortal p = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println("BUNKA portal stand-in on " + p.base + " and " + p.httpsBase);
    }

    public static BunkaPortal start(int port) throws Exception {
        BunkaPortal p = new BunkaPortal();
        p.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        p.base = "http://127.0.0.1:" + p.server.getAddress().getPort();
        p.seed();
        p.server.createContext("/", p::handle);
        p.server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        p.server.start();
        HttpsServer tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(p.selfSigned()));
        p.httpsBase = "https://127.0.0.1:" + tls.getAddress().getPort();
        tls.createContext("/", p::handle);
        tls.setExecutor(p.server.getExecutor());
        tls.start();
        return p;
    }

    /** A new key and self-signed certificate for 127.0.0.1, made by keytool in a folder deleted after. */
    SSLContext selfSigned() throws Exception {
        Path dir = Files.createTempDirectory("portal-tls"), ks = dir.resolve("portal.p12");
        String pass = token();
        try {
            Process kt = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", pass, "-alias", "portal",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (kt.waitFor() != 0) throw new IllegalStateException("keytool failed");
            KeyStore k = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(ks)) { k.load(in, pass.toCharArray()); }
            cert = k.getCertificate("portal");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(k, pass.toCharArray());
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), null, null);
            return c;
        } finally {
            Files.deleteIfExists(ks); Files.delete(dir);
        }
    }

    public String base() { return base; }

    /** The HTTPS certificate that a device installs to trust this stand-in's https address. */
    public Certificate certificate() { return cert; }

    /** Test code only: the payment arrives for this invoice. */
    public synchronized void markPaid(long id) { Invoice i = invoices.get(id); if (i != null) i.status = "paid"; }

    /** Test code only: turns the free trial on or off. */
    public synchronized void setTrial(boolean on) { trialOn = on; }

    /** Test code only: while down, every request fails with 503, as a portal outage. */
    public synchronized void setDown(boolean on) { down = on; }

    /** Test code only: forgets every change and seeds the accounts again. */
    public synchronized void reset() {
        accounts.clear(); dealers.clear(); sessions.clear(); invoices.clear(); qrs.clear(); failures.clear();
        nextId = 100; nextInvoice = 1; trialOn = false; down = false; seed();
    }

    static long now() { return System.currentTimeMillis() / 1000; }
    String token() { return Long.toHexString(rnd.nextLong() & Long.MAX_VALUE) + Integer.toHexString(rnd.nextInt() & 0xffff); }

    void seed() {
        playlists.clear();
        playlists.put("1", new String[]{"Asosiy", "*"});
        playlists.put("2", new String[]{"Bolalar", "Bolalar"});
        playlists.put("3", new String[]{"Bo'sh", ""});
        Account ali = account("ali", "ali12345", "Ali Valiyev", 45000);
        ali.prices.put(2, 75000);
        account("dilnoza", "dilnoza1", "Dilnoza", 0).tg = true;
        Account nodir = account("nodir", "nodir123", "", 10000);
        nodir.tg = true; nodir.confirm = true; give(nodir.sub, plan(1));
        Account bosh = account("bosh", "bosh1234", "Bo'sh pleylist", 0);
        give(bosh.sub, plan(1)); bosh.sub.playlist = 3;
        Account seller = account("sotuvchi", "seller123", "Sotuvchi Aka", 500000);
        seller.seller = true;
        for (String[] u : new String[][]{{"jasur", "Jasur"}, {"malika", "Malika"}}) {
            Account a = account(u[0], u[0] + "123", u[1], 0); a.owner = seller.id; give(a.sub, plan(1));
        }
        account("zafar", "zafar123", "Zafar", 0).owner = -seller.id;   // served by the seller, not its own
        Dealer d = new Dealer();
        d.id = ++nextId; d.login = "diler"; d.pass = "diler123"; d.name = "Diler Markaz"; d.balance = 200000;
        for (int i = 1; i <= 65; i++) {
            Client c = client(d, "Mijoz " + i, "+99890" + (1000000 + i));
            if (i % 5 != 0) give(c.sub, plan(1));
            if (i % 13 == 0) c.sub.expires = now() + 86400;
            if (i % 7 == 0) { c.watching = 1; c.seen = now(); }
        }
        dealers.add(d);
    }

    Account account(String login, String pass, String name, int balance) {
        Account a = new Account(); a.id = ++nextId; a.login = login; a.pass = pass; a.name = name; a.balance = balance;
        accounts.add(a); return a;
    }

    Client client(Dealer d, String name, String phone) {
        Client c = new Client(); c.id = ++nextId; c.name = name; c.phone = phone; d.clients.add(c); return c;
    }

    Plan plan(int id) { for (Plan p : plans) if (p.id == id) return p; return null; }

    /** Starts or extends the subscription by the plan's days; a new subscription gets a playlist link. */
    void give(Sub s, Plan p) {
        long from = "active".equals(state(s)) ? s.expires : now();
        s.expires = from + p.days * 86400L; s.paused = false;
        if (s.token.isEmpty()) s.token = token();
    }

    static String state(Sub s) {
        if (s.token.isEmpty()) return s.expires == 0 ? "none" : "expired";
        if (s.paused) return "disabled";
        return s.expires > now() ? "active" : "expired";
    }

    String link(Sub s) { return s.token.isEmpty() ? "" : base + "/p/" + s.token + ".m3u"; }

    int price(Account a, Plan p) { return a.prices.getOrDefault(p.id, p.price); }

    void note(Account a, String text) { a.notes.add(obj("id", a.notes.size() + 1, "text", text, "at", now())); }

    // ── JSON ──
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, x) -> j.add(json(String.valueOf(k)) + ":" + json(x)));
            return j.toString();
        }
        if (v instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object x : c) j.add(json(x));
            return j.toString();
        }
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        StringBuilder b = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    /** Reads the flat JSON objects that the app sends (strings, numbers, booleans, null). */
    static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        int i = s.indexOf('{') + 1;
        while (i > 0 && i < s.length()) {
            int k0 = s.indexOf('"', i); if (k0 < 0) break;
            int k1 = end(s, k0);
            int c = s.indexOf(':', k1) + 1;
            while (Character.isWhitespace(s.charAt(c))) c++;
            String v; int next;
            if (s.charAt(c) == '"') { int e = end(s, c); v = unquote(s.substring(c + 1, e)); next = e + 1; }
            else { next = c; while (next < s.length() && ",}".indexOf(s.charAt(next)) < 0) next++; v = s.substring(c, next).trim(); }
            m.put(unquote(s.substring(k0 + 1, k1)), v);
            i = s.indexOf(',', next) + 1;
        }
        return m;
    }

    static int end(String s, int q) { int i = q + 1; while (s.charAt(i) != '"') i += s.charAt(i) == '\\' ? 2 : 1; return i; }

    static String unquote(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '\\') { b.append(ch); continue; }
            char n = s.charAt(++i);
            if (n == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
        }
        return b.toString();
    }

    static int num(Map<String, String> m, String k) {
        try { return Integer.parseInt(m.getOrDefault(k, "0")); } catch (NumberFormatException e) { return 0; }
    }

    // ── HTTP ──
    record Reply(int code, String type, byte[] body, String location) {
        static Reply of(int code, Object json) { return new Reply(code, "application/json", json(json).getBytes(StandardCharsets.UTF_8), null); }
        static Reply err(int code, String e) { return of(code, obj("error", e)); }
        static Reply text(String type, String s) { return new Reply(200, type, s.getBytes(StandardCharsets.UTF_8), null); }
    }

    void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = Optional.ofNullable(x.getRequestHeaders().getFirst("Authorization")).orElse("");
            String bearer = auth.startsWith("Bearer ") ? auth.substring(7) : null;
            Reply r;
            synchronized (this) { r = down ? Reply.err(503, "down") : route(x.getRequestMethod(), path, q, parse(body), bearer); }
            if (r.location != null) x.getResponseHeaders().set("Location", r.location);
            if (r.type != null) x.getResponseHeaders().set("Content-Type", r.type);
            x.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            x.getResponseBody().write(r.body);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            x.close();
        }
    }

    Reply route(String method, String path, Map<String, String> q, Map<String, String> b, String bearer) throws Exception {
        String[] seg = path.substring(1).split("/");
        if (path.startsWith("/p/") && path.endsWith(".m3u")) return playlist(path.substring(3, path.length() - 4));
        if (seg[0].equals("s") && seg.length == 3) return stream(seg[1], seg[2]);
        if (seg[0].equals("r") && seg.length == 2) return new Reply(302, null, new byte[0], "/s/" + seg[1] + "/index.m3u8");
        if (seg[0].equals("logo") || path.equals("/wm.png")) return new Reply(200, "image/png", png(), null);
        switch (path) {
            case "/api/site": return Reply.of(200, site());
            case "/api/epg/now": return epg(q.getOrDefault("t", ""));
            case "/api/login": return login(b);
            case "/api/qrl/new": {
                Qr r = new Qr(); r.code = token().substring(0, 6).toUpperCase(Locale.ROOT); r.poll = token(); r.expires = now() + 300;
                qrs.put(r.code, r);
                return Reply.of(200, obj("code", r.code, "poll", r.poll, "expires", r.expires));
            }
            case "/api/qrl/poll": {
                Qr r = qrs.get(q.getOrDefault("c", ""));
                if (r == null || !r.poll.equals(q.get("p")) || r.expires < now()) return Reply.of(200, obj("status", "expired"));
                if (r.account == null) return Reply.of(200, obj("status", "wait"));
                qrs.remove(r.code);
                Account a = byId(r.account);
                return Reply.of(200, obj("status", "ok", "session", session(a, true), "me", me(a)));
            }
            case "/api/dealer/login": {
                Dealer d = dealers.stream().filter(it -> it.login.equals(b.get("login"))).findFirst().orElse(null);
                if (d == null || !d.pass.equals(b.get("password"))) return Reply.err(401, "bad_login");
                d.token = token();
                return Reply.of(200, obj("token", d.token));
            }
        }
        if (path.startsWith("/api/dealer/")) {
            Dealer d = dealers.stream().filter(it -> it.token != null && it.token.equals(bearer)).findFirst().orElse(null);
            if (d == null) return Reply.err(401, "auth");
            return path.equals("/api/dealer/state") ? Reply.of(200, dealerState(d, q.containsKey("check"))) : dealerDo(d, b);
        }
        Object[] s = bearer == null ? null : sessions.get(bearer);
        if (s == null) return Reply.err(401, "auth");
        Account a = byId((Integer) s[0]);
        if (path.equals("/api/session/confirm")) { s[1] = true; note(a, "Yangi qurilmadan kirish tasdiqlandi"); return Reply.of(200, obj("ok", true)); }
        if (!(Boolean) s[1]) return Reply.err(428, "confirm");
        if (path.startsWith("/api/invoice/")) return invoice(a, seg, method);
        switch (path) {
            case "/api/me": return Reply.of(200, me(a));
            case "/api/session/remember": return Reply.of(200, obj("ok", true));
            case "/api/logout": sessions.remove(bearer); return Reply.of(200, obj("ok", true));
            case "/api/qrl/approve": {
                Qr r = qrs.get(b.getOrDefault("code", "").toUpperCase(Locale.ROOT));
                if (r == null || r.expires < now()) return Reply.err(404, "expired");
                r.account = a.id; return Reply.of(200, obj("ok", true));
            }
            case "/api/app/notify": {
                long after = q.containsKey("after") ? Long.parseLong(q.get("after")) : 0;
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> n : a.notes) if (((Number) n.get("id")).longValue() > after) items.add(n);
                return Reply.of(200, obj("items", items));
            }
            case "/api/buy": {
                Plan p = plan(num(b, "plan_id"));
                if (p == null || p.trial) return Reply.of(404, obj("error", "plan", "me", me(a)));
                int price = price(a, p);
                if (a.balance < price) return Reply.of(402, obj("error", "balance", "me", me(a)));
                a.balance -= price; give(a.sub, p);
                a.payments.add(0, obj("kind", "plan", "plan", p.name, "amount", price, "created", now(), "status", "done"));
                note(a, p.name + " tarifi faollashtirildi");
                return Reply.of(200, obj("ok", true, "me", me(a)));
            }
            case "/api/trial": {
                if (!trialOn) return Reply.err(403, "trial_off");
                if (a.trialUsed) return Reply.err(403, "trial_used");
                if (!a.tg) return Reply.err(403, "trial_tg");
                a.trialUsed = true; give(a.sub, plan(3)); note(a, "Bepul sinov faollashdi");
                return Reply.of(200, obj("ok", true, "me", me(a)));
            }
            case "/api/invoice": {
                int amount = num(b, "amount"), min = 1000;
                if (amount < min) return Reply.err(400, "amount");
                if (busy(amount)) { int alt = amount + 1; while (busy(alt)) alt++; return Reply.of(409, obj("error", "busy", "alt", alt)); }
                return Reply.of(200, invoiceJson(newInvoice("u" + a.id, amount), null));
            }
            case "/api/seller/state": case "/api/seller/do":
                if (!a.seller) return Reply.err(403, "auth");
                return path.endsWith("state") ? Reply.of(200, sellerState(a)) : sellerDo(a, b);
        }
        return Reply.err(404, "not_found");
    }

    Account byId(int id) { for (Account a : accounts) if (a.id == id) return a; return null; }

    String session(Account a, boolean confirmed) { String t = token(); sessions.put(t, new Object[]{a.id, confirmed}); return t; }

    Reply login(Map<String, String> b) {
        String login = b.getOrDefault("login", "").trim().toLowerCase(Locale.ROOT);
        int[] f = failures.computeIfAbsent(login, k -> new int[2]);
        if (f[0] >= 5 && f[1] > now()) return Reply.err(429, "rate");
        Account a = accounts.stream().filter(it -> it.login.equals(login)).findFirst().orElse(null);
        if (a == null || !a.pass.equals(b.get("password"))) {
            if (++f[0] >= 5) f[1] = (int) now() + 60;
            return Reply.err(401, "bad_login");
        }
        f[0] = 0;
        note(a, "Kirish: " + b.getOrDefault("device", "qurilma"));
        return Reply.of(200, obj("session", session(a, !a.confirm), "me", me(a)));
    }

    Map<String, Object> me(Account a) {
        Map<String, Object> prices = new LinkedHashMap<>();
        a.prices.forEach((k, v) -> prices.put(String.valueOf(k), v));
        String st = state(a.sub);
        return obj("id", a.id, "login", a.login, "name", a.name, "balance", a.balance, "seller", a.seller,
            "trial", !a.trialUsed, "prices", prices, "payments", a.payments.subList(0, Math.min(10, a.payments.size())),
            "sub", st.equals("none") ? null : obj("state", st, "expires_at", a.sub.expires, "devices", a.sub.devices,
                "max_devices", a.sub.maxDevices, "link", st.equals("active") ? link(a.sub) : ""));
    }

    Map<String, Object> site() {
        List<Object> ps = new ArrayList<>();
        for (Plan p : plans) if (!p.trial) ps.add(p.json());
        return obj("plans", ps, "auto_pay", true, "min_topup", 1000, "bot", "bunka_stand_in_bot",
            "wm", obj("on", true, "kind", "both", "img", "/wm.png", "text", "BUNKA", "pos", "tr", "size", 10, "opacity", 85, "anim", "none"));
    }

    // ── Channels, playlists, EPG, streams ──
    Sub subByToken(String t) {
        for (Account a : accounts) if (a.sub.token.equals(t)) return a.sub;
        for (Dealer d : dealers) for (Client c : d.clients) if (c.sub.token.equals(t)) return c.sub;
        return null;
    }

    List<Integer> channelsOf(Sub s) {
        String groups = playlists.getOrDefault(String.valueOf(s.playlist), new String[]{"", ""})[1];
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < CHANNELS.length; i++)
            if (groups.equals("*") || (!groups.isEmpty() && groups.equals(CHANNELS[i][1]))) out.add(i);
        return out;
    }

    String streamUrl(int i) {
        int n = i + 1;
        switch (i % 5) {
            case 0: return base + "/s/" + n + "/index.m3u8";
            case 1: return base + "/s/" + n + "/live";
            case 2: return base + "/s/" + n + "/stream";
            case 3: return base + "/r/" + n;
            default: return base + "/s/" + n + "/audio.wav";
        }
    }

    Reply playlist(String t) {
        Sub s = subByToken(t);
        if (s == null || !state(s).equals("active")) return Reply.err(404, "not_found");
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        for (int i : channelsOf(s)) {
            String[] c = CHANNELS[i];
            String logo = c[2].equals("s") ? httpsBase + "/logo/" + (i + 1) + ".png"
                : c[2].equals("h") ? base + "/logo/" + (i + 1) + ".png" : "";
            if (i == 5) b.append("#EXTINF:-1 tvg-name=\"").append(c[0]).append("\",\n#EXTGRP:Musiqa\n");
            else b.append("#EXTINF:-1 tvg-id=\"ch").append(i + 1).append("\" tvg-logo=\"").append(logo)
                .append("\" group-title=\"").append(c[1]).append("\",").append(c[0]).append('\n');
            b.append(streamUrl(i)).append('\n');
        }
        return Reply.text("audio/x-mpegurl", b.toString());
    }

    Reply epg(String t) {
        Sub s = subByToken(t);
        if (s == null) return Reply.err(404, "not_found");
        Map<String, Object> ch = new LinkedHashMap<>();
        long now = now();
        for (int i : channelsOf(s)) {
            String name = CHANNELS[i][0].isEmpty() ? "Kanal " + (channelsOf(s).indexOf(i) + 1) : CHANNELS[i][0];
            long len = (30 + (i * 7) % 60) * 60L, start = now - now % len;
            ch.put(name, obj("n", List.of(name + " · ko'rsatuv " + start / len, start, start + len),
                "x", List.of(name + " · ko'rsatuv " + (start / len + 1), start + len, start + 2 * len)));
        }
        return Reply.of(200, obj("ch", ch));
    }

    Reply stream(String n, String kind) {
        long seq = now() / 6;
        StringBuilder pl = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
        for (long k = seq; k < seq + 3; k++) pl.append("#EXTINF:6.0,\nseg").append(k).append(".ts\n");
        switch (kind) {
            case "index.m3u8": case "live": return Reply.text("application/vnd.apple.mpegurl", pl.toString());
            case "stream": return Reply.text("application/octet-stream", pl.toString());
            case "audio.wav": return new Reply(200, "audio/wav", wav(), null);
            default: return Reply.err(404, "not_found");
        }
    }

    /** A progressive stream: one second of a 440 Hz tone, 8 kHz 16-bit mono PCM. */
    static byte[] wav() {
        int n = 8000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 2 * n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return b.array();
    }

    static byte[] png() throws Exception {
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF7E81C)); g.fillRoundRect(0, 0, 64, 32, 10, 10); g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ── Invoices ──
    boolean busy(int amount) {
        for (Invoice i : invoices.values()) if (i.amount == amount && i.status.equals("pending") && i.expires > now()) return true;
        return false;
    }

    Invoice newInvoice(String owner, int amount) {
        Invoice i = new Invoice(); i.id = nextInvoice++; i.owner = owner; i.amount = amount; i.expires = now() + 30 * 60;
        invoices.put(i.id, i); return i;
    }

    Map<String, Object> invoiceJson(Invoice i, Account a) {
        if (i.status.equals("pending") && i.expires <= now()) i.status = "expired";
        Map<String, Object> m = obj("id", i.id, "amount", i.amount, "card", CARD, "expires_at", i.expires, "status", i.status);
        if (a != null) m.put("me", me(a));
        return m;
    }

    /** Credits the balance once for a paid invoice. */
    boolean credit(Invoice i) {
        if (!i.status.equals("paid") || i.credited) return false;
        i.credited = true; return true;
    }

    Reply invoice(Account a, String[] seg, String method) {
        Invoice i = seg.length > 2 ? invoices.get(Long.parseLong(seg[2])) : null;
        if (i == null || !i.owner.equals("u" + a.id)) return Reply.err(404, "not_found");
        if (seg.length > 3 && seg[3].equals("cancel")) {
            if (i.status.equals("pending")) i.status = "cancelled";
            return Reply.of(200, invoiceJson(i, a));
        }
        if (credit(i)) {
            a.balance += i.amount;
            a.payments.add(0, obj("kind", "topup", "plan", "", "amount", i.amount, "created", now(), "status", "done"));
            note(a, "Balans to'ldirildi: " + i.amount);
        }
        return Reply.of(200, invoiceJson(i, a));
    }

    // ── Sellers ──
    Map<String, Object> sellerState(Account s) {
        List<Object> users = new ArrayList<>();
        for (Account a : accounts) if (Math.abs(a.owner) == s.id && a.owner != 0) users.add(obj("id", a.id, "name", a.name,
            "login", a.login, "state", state(a.sub), "expires_at", a.sub.expires, "link", link(a.sub),
            "devices", a.sub.devices, "max_devices", a.sub.maxDevices, "own", a.owner == s.id));
        List<Object> ps = new ArrayList<>();
        for (Plan p : plans) ps.add(p.json());
        return obj("me", obj("name", s.name, "login", s.login, "balance", s.balance, "bot", "bunka_stand_in_bot"), "users", users, "plans", ps);
    }

    Reply sellerDo(Account s, Map<String, String> b) {
        Plan p = plan(num(b, "plan_id"));
        Account u = byId(num(b, "user_id"));
        switch (b.getOrDefault("action", "")) {
            case "create": {
                String login = b.getOrDefault("login", "");
                if (!login.matches("[a-z0-9_]{3,32}")) return Reply.err(400, "login");
                if (accounts.stream().anyMatch(a -> a.login.equals(login))) return Reply.err(409, "login_taken");
                if (b.getOrDefault("password", "").length() < 6) return Reply.err(400, "password");
                if (p == null) return Reply.err(404, "plan");
                if (s.balance < p.price) return Reply.err(402, "balance");
                s.balance -= p.price;
                Account a = account(login, b.get("password"), b.getOrDefault("name", ""), 0);
                a.owner = s.id; give(a.sub, p);
                return Reply.of(200, obj("ok", true, "user", obj("id", a.id, "login", a.login, "link", link(a.sub))));
            }
            case "give": {
                if (u == null || Math.abs(u.owner) != s.id) return Reply.err(404, "not_found");
                if (p == null || (p.trial && !state(u.sub).equals("none"))) return Reply.err(404, "plan");
                if (s.balance < p.price) return Reply.err(402, "balance");
                s.balance -= p.price; give(u.sub, p); note(u, p.name + " tarifi berildi");
                return Reply.of(200, obj("ok", true));
            }
            case "relink": {
                if (u == null || u.owner != s.id) return Reply.err(404, "not_found");
                u.sub.token = token();
                return Reply.of(200, obj("ok", true, "link", link(u.sub)));
            }
        }
        return Reply.err(400, "action");
    }

    // ── Dealers ──
    Map<String, Object> dealerState(Dealer d, boolean check) {
        Invoice open = null;
        for (Invoice i : invoices.values()) {
            if (!i.owner.equals("d" + d.id)) continue;
            if (check && credit(i)) d.balance += i.amount;
            if (i.status.equals("pending") && i.expires > now()) open = i;
        }
        List<Object> clients = new ArrayList<>();
        int watching = 0, today = 0, spent = 0;
        long day = now() - now() % 86400, month = now() - 30 * 86400L;
        for (Client c : d.clients) {
            watching += c.watching > 0 ? 1 : 0; today += c.seen >= day ? 1 : 0;
            clients.add(obj("id", c.id, "name", c.name, "phone", c.phone, "state", state(c.sub), "expires", c.sub.expires,
                "link", link(c.sub), "devices", c.devices, "max_devices", c.sub.maxDevices,
                "playlist", playlists.get(String.valueOf(c.sub.playlist))[0], "watching", c.watching));
        }
        for (long[] sp : d.spent) if (sp[0] >= month) spent += (int) sp[1];
        List<Object> ps = new ArrayList<>(), pls = new ArrayList<>();
        for (Plan p : plans) ps.add(p.json());
        playlists.forEach((id, v) -> pls.add(obj("id", Integer.parseInt(id), "name", v[0])));
        return obj("me", obj("name", d.name, "login", d.login, "balance", d.balance, "bot", "bunka_stand_in_bot"),
            "clients", clients, "stats", obj("watching", watching, "watched_today", today, "spent_month", spent),
            "plans", ps, "playlists", pls,
            "pay", obj("auto", true, "min", 1000, "invoice", open == null ? null : invoiceJson(open, null)));
    }

    Reply dealerDo(Dealer d, Map<String, String> b) {
        Plan p = plan(num(b, "plan_id"));
        Client c = d.clients.stream().filter(it -> it.id == num(b, "id")).findFirst().orElse(null);
        String action = b.getOrDefault("action", "");
        switch (action) {
            case "topup_new": {
                int amount = num(b, "amount");
                if (amount < 1000) return Reply.err(400, "amount");
                if (busy(amount)) { int alt = amount + 1; while (busy(alt)) alt++; return Reply.of(409, obj("error", "busy", "alt", alt)); }
                return Reply.of(200, obj("ok", true, "invoice", invoiceJson(newInvoice("d" + d.id, amount), null)));
            }
            case "topup_cancel":
                for (Invoice i : invoices.values()) if (i.owner.equals("d" + d.id) && i.status.equals("pending")) i.status = "cancelled";
                return Reply.of(200, obj("ok", true));
            case "client_add": case "client_extend": {
                if (action.equals("client_add")) {
                    if (b.getOrDefault("name", "").isBlank()) return Reply.err(400, "name");
                    c = new Client(); c.name = b.get("name"); c.phone = b.getOrDefault("phone", "");
                    int pl = num(b, "playlist_id"); c.sub.playlist = playlists.containsKey(String.valueOf(pl)) ? pl : 1;
                } else if (c == null) return Reply.err(404, "not_found");
                if (p == null || (p.trial && !state(c.sub).equals("none"))) return Reply.err(404, "plan");
                if (d.balance < p.price) return Reply.err(402, "balance");
                d.balance -= p.price; d.spent.add(new long[]{now(), p.price}); give(c.sub, p);
                if (action.equals("client_add")) { c.id = ++nextId; d.clients.add(c); }
                return Reply.of(200, obj("ok", true, "client", obj("id", c.id, "name", c.name, "link", link(c.sub))));
            }
        }
        if (c == null) return Reply.err(404, "not_found");
        switch (action) {
            case "client_pause": c.sub.paused = true; break;
            case "client_resume": c.sub.paused = false; break;
            case "client_regen": c.sub.token = token(); break;
            case "client_del": d.clients.remove(c); break;
            default: return Reply.err(400, "action");
        }
        return Reply.of(200, obj("ok", true));
    }
}
