// Replacement of the Valvolix app's back-end server, for running and testing the app here: an HTTP server on this machine that keeps its state in memory and answers every DataAPI endpoint from it.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * The app's back end: users, balances, earnings, today's task counts, quiz questions, FAQ,
 * notifications, support messages, redeem methods and transfer requests, all in memory.
 * {@link #handle} computes every reply; the HTTP handler only parses the form and calls it.
 */
public class BackendServer {

    public static final int VERIFY_BONUS = 10, REFERRAL_BONUS = 5;
    public static final int IMPRESSION_REWARD = 2, INSTALL_REWARD = 5, VIDEO_REWARD = 3;
    public static final int MAX_GAME_AMOUNT = 100;
    public static final int DEFAULT_IMPRESSIONS = 5, DEFAULT_INSTALLS = 3, DEFAULT_VIDEOS = 3, DEFAULT_IMPRESSION_TIME = 5;
    public static final String PACKAGE_URL = "market://details?id=com.valvolix";
    public static final String INCOME_TYPE = "Points";
    public static final List<String> ENDPOINTS = List.of("init", "sign_up", "login", "share_message", "question",
            "impression", "verify", "click_config", "task", "ads_app", "video_task", "charges", "update_profile",
            "transfer_request", "domestic_transfer_request", "transfer_history", "domestic_transfer_history",
            "redeem_methods", "faq", "notification", "support", "purse");

    /** Logo n is a disc of colour n % 8; the quiz asks for that colour. */
    public static final String[] COLOR_NAMES = {"Red", "Green", "Blue", "Yellow", "Orange", "Purple", "Black", "Pink"};
    private static final Color[] COLORS = {new Color(0xE53935), new Color(0x43A047), new Color(0x1E88E5),
            new Color(0xFDD835), new Color(0xFB8C00), new Color(0x8E24AA), new Color(0x212121), new Color(0xEC407A)};

    private static final Map<Integer, BackendServer> RUNNING = new HashMap<>();
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern LOGO = Pattern.compile("/logo/(\\d{1,6})\\.png");
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    // ---- state -------------------------------------------------------------------------------

    private static class User {
        String id, username, password, mobile, email = "", referralCode, parentId;
        String status = "active", mobileStatus = "0", barcodeStatus = "0", barcode = "";
        int balance, nextQuestion;
        boolean verified;
        Counts counts = new Counts();
        final List<Earning> earnings = new ArrayList<>();
        final List<Transfer> transfers = new ArrayList<>();
    }

    private record Earning(String name, int amount, boolean referral, String date) {
    }

    /** One user's Today-Offer counts; a new day starts from zero. */
    private static class Counts {
        final LocalDate day = LocalDate.now();
        int impOk, impFail, instOk, instFail, vidOk, vidFail;
    }

    private static class Method {
        String id, name, rate, point, chargeType, charge, currency, appLink, paytmNumber = "", paytmMessage = "";
        int min, max, icon;
        boolean domestic, whatsApp, barcode, gmail;
    }

    private static class Transfer {
        String txnId, method, accountId, email, type, currency, chargeType, charge, amount, chargeAmount, finalAmount, date;
        String status = "pending", reason = "";
        int point;
        boolean domestic;
    }

    private record Question(int logo, String a, String b, String c, String d, String answer) {
    }

    /** A notification for everyone (userId null) or for one user. */
    private record Note(String userId, String title, String message, String date) {
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final int port;
    private final Random random = new Random();

    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Question> questions = new ArrayList<>();
    private final List<String[]> faq = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final List<String[]> support = new ArrayList<>(); // {userId, message, date}
    private final List<Method> methods = new ArrayList<>();
    private int nextUserId, nextTxn, minVersionCode;
    private int quotaImpressions, quotaInstalls, quotaVideos, impressionTime;
    private boolean selfReferral;

    // ---- life cycle --------------------------------------------------------------------------

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        this.port = http.getAddress().getPort();
        reset();
        http.start();
    }

    /** Starts the server on the port (0: any free port), or returns the one already running there. */
    public static synchronized BackendServer start(int port) {
        BackendServer running = RUNNING.get(port);
        if (running != null) return running;
        try {
            BackendServer s = new BackendServer(port);
            RUNNING.put(s.port, s);
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot start the back-end server on port " + port, e);
        }
    }

    public void stop() {
        synchronized (BackendServer.class) {
            RUNNING.remove(port, this);
        }
        http.stop(0);
        pool.shutdownNow();
    }

    /** Back to the seed data: no users, default settings, the seeded methods, questions, FAQ and notifications. */
    public synchronized void reset() {
        users.clear();
        support.clear();
        nextUserId = 1;
        nextTxn = 1001;
        minVersionCode = 1;
        quotaImpressions = DEFAULT_IMPRESSIONS;
        quotaInstalls = DEFAULT_INSTALLS;
        quotaVideos = DEFAULT_VIDEOS;
        impressionTime = DEFAULT_IMPRESSION_TIME;
        selfReferral = false;

        methods.clear();
        methods.add(method("1", "Paytm", true, 100, 5000, "10", "100", "percentage", "2", "INR",
                "market://details?id=net.one97.paytm", 8, true, true, false));
        methods.get(0).paytmNumber = "9876500000";
        methods.get(0).paytmMessage = "Save our Paytm number 9876500000 and send us your transaction ID on WhatsApp.";
        methods.add(method("2", "Bank Transfer", true, 500, 10000, "10", "100", "fixed", "5", "INR", "", 9, false, false, false));
        methods.add(method("3", "PayPal", false, 1000, 20000, "1", "100", "percentage", "5", "USD",
                "market://details?id=com.paypal.android.p2pmobile", 10, false, false, true));

        questions.clear();
        questions.add(new Question(0, "Red", "Green", "Blue", "Yellow", "a"));
        questions.add(new Question(1, "Blue", "Green", "Red", "Black", "b"));
        questions.add(new Question(2, "Yellow", "Pink", "Blue", "Green", "c"));
        questions.add(new Question(3, "Orange", "Purple", "Red", "Yellow", "d"));
        questions.add(new Question(4, "Orange", "Black", "Pink", "Blue", "a"));
        questions.add(new Question(5, "Green", "Purple", "Orange", "Red", "b"));

        faq.clear();
        faq.add(new String[]{"How do I earn points?", "Play the games (lucky spinner, lucky number, logo quiz, dice) and do Today's Offer tasks: impressions, app installs and videos."});
        faq.add(new String[]{"How many tasks can I do a day?", dailyTasksText()});
        faq.add(new String[]{"What is the parent code?", "The referral code of the friend who invited you. Enter it once on the Verify screen to get " + VERIFY_BONUS + " points; your friend gets " + REFERRAL_BONUS + "."});
        faq.add(new String[]{"How do I redeem my points?", "Open Redeem, choose a method, verify your mobile number and enter the points. For Paytm, 100 points = 10 INR and the minimum is 100 points."});
        faq.add(new String[]{"When is my redeem request paid?", "Requests stay pending until they are processed. Their state is shown on the History tab."});

        notes.clear();
        LocalDate today = LocalDate.now();
        notes.add(new Note(null, "Welcome to Valvolix", "Earn points with games, quizzes and Today's Offer, then redeem them to Paytm, a bank account or PayPal.", today.minusDays(2).format(DAY)));
        notes.add(new Note(null, "Daily tasks", dailyTasksText(), today.minusDays(1).format(DAY)));
        notes.add(new Note(null, "Refer and earn", "Share your referral code: a friend who verifies with it gets " + VERIFY_BONUS + " points and you get " + REFERRAL_BONUS + ".", today.format(DAY)));
    }

    private String dailyTasksText() {
        return "Today's Offer has " + quotaImpressions + " impressions (" + IMPRESSION_REWARD + " points each), " + quotaInstalls
                + " installs (" + INSTALL_REWARD + " each) and " + quotaVideos + " videos (" + VIDEO_REWARD + " each). It starts again every day.";
    }

    private static Method method(String id, String name, boolean domestic, int min, int max, String rate, String point,
                                 String chargeType, String charge, String currency, String appLink, int icon,
                                 boolean whatsApp, boolean barcode, boolean gmail) {
        Method m = new Method();
        m.id = id; m.name = name; m.domestic = domestic; m.min = min; m.max = max; m.rate = rate; m.point = point;
        m.chargeType = chargeType; m.charge = charge; m.currency = currency; m.appLink = appLink; m.icon = icon;
        m.whatsApp = whatsApp; m.barcode = barcode; m.gmail = gmail;
        return m;
    }

    // ---- settings for tests ------------------------------------------------------------------

    /** status: "active", "block" or "pending". */
    public synchronized void setUserStatus(String userId, String status) {
        User u = users.get(userId);
        if (u == null) throw new IllegalArgumentException("No user " + userId);
        u.status = status;
    }

    public synchronized void setMinVersionCode(int code) {
        minVersionCode = code;
    }

    /** Turns on the self/referral split: charges sends isSelfReferral "1" and transfers must fit the chosen kind. */
    public synchronized void setSelfReferral(boolean on) {
        selfReferral = on;
    }

    public synchronized void setQuotas(int impressions, int installs, int videos) {
        quotaImpressions = impressions;
        quotaInstalls = installs;
        quotaVideos = videos;
    }

    public synchronized void setImpressionTime(int seconds) {
        impressionTime = seconds;
    }

    /** Credits points as an earning (shown in the purse); referral earnings count as referral coins. */
    public synchronized void addEarning(String userId, String name, int amount, boolean referral) {
        User u = users.get(userId);
        if (u == null) throw new IllegalArgumentException("No user " + userId);
        credit(u, name, amount, referral);
    }

    public synchronized int getBalance(String userId) {
        User u = users.get(userId);
        if (u == null) throw new IllegalArgumentException("No user " + userId);
        return u.balance;
    }

    /** Sets a transfer's status (e.g. "success", "reject"); moving to reject/fail gives the points back. */
    public synchronized void setTransferStatus(String transactionId, String status, String reason) {
        for (User u : users.values())
            for (Transfer t : u.transfers)
                if (t.txnId.equals(transactionId)) {
                    if (refunded(status) && !refunded(t.status)) u.balance += t.point;
                    if (!refunded(status) && refunded(t.status)) u.balance -= t.point;
                    t.status = status;
                    t.reason = reason == null ? "" : reason;
                    return;
                }
        throw new IllegalArgumentException("No transfer " + transactionId);
    }

    /** The support messages a user sent, oldest first. */
    public synchronized List<String> getSupportMessages(String userId) {
        List<String> list = new ArrayList<>();
        for (String[] s : support) if (s[0].equals(userId)) list.add(s[1]);
        return list;
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher logo = LOGO.matcher(path);
            if (logo.matches()) {
                send(ex, 200, "image/png", logoPng(Integer.parseInt(logo.group(1))));
                return;
            }
            Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
            form.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String json = handle(path, form);
            int code = ENDPOINTS.contains(endpoint(path)) ? 200 : 404;
            send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Parses a URL-encoded form (UTF-8); empty pieces are skipped and a piece without '=' has the value "". */
    public static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        if (body == null) return form;
        for (String piece : body.split("&")) {
            if (piece.isEmpty()) continue;
            int eq = piece.indexOf('=');
            String key = eq < 0 ? piece : piece.substring(0, eq);
            String value = eq < 0 ? "" : piece.substring(eq + 1);
            form.put(decode(key), decode(value));
        }
        return form;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A square PNG with one disc whose colour is picked by n. */
    public static byte[] logoPng(int n) {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 200);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(COLORS[n % COLORS.length]);
        g.fillOval(20, 20, 160, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private String logoUrl(int n) {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + port + "/logo/" + n + ".png";
    }

    // ---- replies -----------------------------------------------------------------------------

    private static String endpoint(String path) {
        String p = path == null ? "" : path;
        if (p.startsWith("/api/")) p = p.substring(5);
        else if (p.startsWith("/")) p = p.substring(1);
        return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    /** The JSON reply for a request to path ("/api/init" or "init") with the posted form fields. */
    public synchronized String handle(String path, Map<String, String> form) {
        Map<String, String> f = form == null ? Map.of() : form;
        String ep = endpoint(path);
        if (!ENDPOINTS.contains(ep)) return fail("Unknown endpoint: " + ep).toString();
        if (ep.equals("sign_up")) return signUp(f).toString();
        if (ep.equals("login")) return login(f).toString();
        User u = users.get(p(f, "user_id"));
        if (u == null) return fail("User not found").toString();
        JsonObject r;
        switch (ep) {
            case "init": r = init(u, f); break;
            case "share_message": r = ok("Join Valvolix and earn rewards with games and daily offers! Use my referral code "
                    + u.referralCode + " as your parent code: https://play.google.com/store/apps/details?id=com.valvolix"); break;
            case "question": r = question(u); break;
            case "impression": r = impression(u, f); break;
            case "verify": r = verify(u, f); break;
            case "click_config": r = counts(ok(null), u); break;
            case "task": r = task(u); break;
            case "ads_app": r = taskReport(u, p(f, "click_status"), "install"); break;
            case "video_task": r = taskReport(u, p(f, "video_status"), "video"); break;
            case "charges": r = charges(u, f); break;
            case "update_profile": r = updateProfile(u, f); break;
            case "transfer_request": r = transfer(u, f, false); break;
            case "domestic_transfer_request": r = transfer(u, f, true); break;
            case "transfer_history": r = history(u, f, false); break;
            case "domestic_transfer_history": r = history(u, f, true); break;
            case "redeem_methods": r = redeemMethods(p(f, "type")); break;
            case "faq": r = faqList(); break;
            case "notification": r = notifications(u); break;
            case "support": r = support(u, f); break;
            default: r = purse(u); break;
        }
        return r.toString();
    }

    private static String p(Map<String, String> f, String key) {
        String v = f.get(key);
        return v == null ? "" : v.trim();
    }

    /** A JSON object of key/value pairs, every value sent as a string. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
        return o;
    }

    private static JsonObject put(JsonObject r, Object... kv) {
        obj(kv).entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
        return r;
    }

    private static JsonObject ok(String message) {
        return message == null ? obj("status", "success") : obj("status", "success", "message", message);
    }

    private static JsonObject fail(String message) {
        return obj("status", "fail", "message", message);
    }

    private static JsonObject fail(User u, String message) {
        return put(fail(message), "balance", u.balance);
    }

    private static void credit(User u, String name, int amount, boolean referral) {
        u.balance += amount;
        u.earnings.add(new Earning(name, amount, referral, LocalDateTime.now().format(MINUTE)));
    }

    private User byUsername(String username) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    private User byCode(String code) {
        for (User u : users.values()) if (u.referralCode.equalsIgnoreCase(code)) return u;
        return null;
    }

    private boolean mobileTaken(String mobile, User except) {
        for (User u : users.values()) if (u != except && u.mobile.equals(mobile)) return true;
        return false;
    }

    private String newReferralCode(String username) {
        StringBuilder prefix = new StringBuilder();
        for (char c : username.toUpperCase().toCharArray())
            if (prefix.length() < 3 && ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) prefix.append(c);
        while (true) {
            StringBuilder code = new StringBuilder(prefix);
            while (code.length() < 6) code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            if (byCode(code.toString()) == null) return code.toString();
        }
    }

    /** user_status, content and the fields Constant.setData takes. */
    private JsonObject userData(JsonObject r, User u) {
        put(r, "user_status", u.status, "balance", u.balance, "income_type", INCOME_TYPE,
                "is_ads_clickable", "1", "is_dialog_cancelable", "0");
        r.add("content", obj("user_id", u.id, "username", u.username, "email", u.email,
                "mobile_no", u.mobile, "referral_code", u.referralCode));
        r.add("banner_ids", adIds("banner"));
        r.add("full_screen_ids", adIds("full"));
        r.add("video_ids", adIds("video"));
        return r;
    }

    private static JsonArray adIds(String kind) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < 5; i++) a.add(kind + "-" + i);
        return a;
    }

    private static String statusMessage(User u, String welcome) {
        switch (u.status) {
            case "block": return "Your account has been blocked. Please contact support.";
            case "pending": return "Your account is waiting for approval. Please log in again later.";
            default: return welcome;
        }
    }

    private JsonObject signUp(Map<String, String> f) {
        String username = p(f, "username"), password = f.getOrDefault("password", ""), mobile = p(f, "mobile_no"), code = p(f, "referral_code");
        if (username.isEmpty() || password.trim().isEmpty() || mobile.isEmpty())
            return fail("Please enter the user name, password and mobile number");
        if (byUsername(username) != null) return fail("This user name is already taken");
        if (mobileTaken(mobile, null)) return fail("This mobile number is already registered");
        User parent = code.isEmpty() ? null : byCode(code);
        if (!code.isEmpty() && parent == null) return fail("Invalid referral code");
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.username = username;
        u.password = password;
        u.mobile = mobile;
        u.referralCode = newReferralCode(username);
        u.parentId = parent == null ? null : parent.id;
        users.put(u.id, u);
        return userData(ok("Registration successful. Welcome, " + username + "!"), u);
    }

    private JsonObject login(Map<String, String> f) {
        User u = byUsername(p(f, "username"));
        if (u == null || !u.password.equals(f.getOrDefault("password", ""))) return fail("Invalid user name or password");
        return userData(ok(statusMessage(u, "Welcome back, " + u.username + "!")), u);
    }

    private JsonObject init(User u, Map<String, String> f) {
        if (!p(f, "email").isEmpty()) u.email = p(f, "email");
        try {
            if (Integer.parseInt(p(f, "version_code")) < minVersionCode) {
                return obj("status", "update", "package_name", PACKAGE_URL,
                        "message", "A new version of Valvolix is available. Please update the app to continue.");
            }
        } catch (NumberFormatException ignored) {
            // no version code sent: nothing to compare
        }
        return userData(ok(statusMessage(u, "Welcome back, " + u.username + "!")), u);
    }

    private JsonObject question(User u) {
        Question q = questions.get(u.nextQuestion++ % questions.size());
        return put(ok(null), "question", "What colour is this logo?", "logo", logoUrl(q.logo()), "a", q.a(),
                "b", q.b(), "c", q.c(), "d", q.d(), "answer", q.answer(), "balance", u.balance);
    }

    private JsonObject verify(User u, Map<String, String> f) {
        String code = p(f, "referral_code");
        if (u.verified) return fail(u, "Your account is already verified");
        if (code.isEmpty()) return fail(u, "Please enter the parent code");
        if (code.equalsIgnoreCase(u.referralCode)) return fail(u, "You cannot use your own referral code");
        User parent = byCode(code);
        if (parent == null) return fail(u, "Invalid parent code");
        if (u.id.equals(parent.parentId)) return fail(u, "You cannot use the code of a friend you referred");
        u.parentId = parent.id;
        u.verified = true;
        credit(u, "Verify", VERIFY_BONUS, false);
        credit(parent, "Referral", REFERRAL_BONUS, true);
        String today = LocalDate.now().format(DAY);
        notes.add(new Note(u.id, "Account verified", "You got " + VERIFY_BONUS + " points for verifying with the code of " + parent.username + ".", today));
        notes.add(new Note(parent.id, "Referral bonus", u.username + " verified with your code: you got " + REFERRAL_BONUS + " points.", today));
        return put(ok("Your account is verified. You got " + VERIFY_BONUS + " points."), "balance", u.balance);
    }

    private Counts today(User u) {
        if (!LocalDate.now().equals(u.counts.day)) u.counts = new Counts();
        return u.counts;
    }

    /** Adds balance and the nine task counts (totals are the day's quotas). */
    private JsonObject counts(JsonObject r, User u) {
        Counts c = today(u);
        return put(r, "balance", u.balance,
                "totalImpression", quotaImpressions, "successImpression", c.impOk, "failImpression", c.impFail,
                "totalInstall", quotaInstalls, "successInstall", c.instOk, "failInstall", c.instFail,
                "totalVideo", quotaVideos, "successVideo", c.vidOk, "failVideo", c.vidFail);
    }

    private JsonObject impression(User u, Map<String, String> f) {
        String status = p(f, "impression_status");
        if (f.containsKey("earn_amount")) { // a game's win
            if (!status.equals("1")) return counts(fail("This game result was not counted"), u);
            int amount;
            try {
                amount = (int) Double.parseDouble(p(f, "earn_amount"));
            } catch (NumberFormatException e) {
                return counts(fail("Invalid amount"), u);
            }
            if (amount < 0 || amount > MAX_GAME_AMOUNT) return counts(fail("Invalid amount"), u);
            if (amount == 0) return counts(fail("Better luck next time! You won no points this time."), u);
            String name = p(f, "name").isEmpty() ? "game" : p(f, "name");
            credit(u, name, amount, false);
            return counts(ok("Congratulations! You won " + amount + " points."), u);
        }
        return taskReport(u, status, "impression");
    }

    /** A Today-Offer result: "1" counts a success and pays the reward, "0" counts a fail. */
    private JsonObject taskReport(User u, String status, String kind) {
        Counts c = today(u);
        boolean impression = kind.equals("impression"), install = kind.equals("install");
        int done = impression ? c.impOk + c.impFail : install ? c.instOk + c.instFail : c.vidOk + c.vidFail;
        int quota = impression ? quotaImpressions : install ? quotaInstalls : quotaVideos;
        if (!status.equals("1") && !status.equals("0")) return counts(fail("Invalid " + kind + " status"), u);
        if (done >= quota) return counts(fail("Today's " + kind + " tasks are already complete"), u);
        if (status.equals("1")) {
            int reward = impression ? IMPRESSION_REWARD : install ? INSTALL_REWARD : VIDEO_REWARD;
            if (impression) c.impOk++;
            else if (install) c.instOk++;
            else c.vidOk++;
            String label = Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
            credit(u, label, reward, false);
            return counts(ok(label + " successful! You earned " + reward + " points."), u);
        }
        if (impression) c.impFail++;
        else if (install) c.instFail++;
        else c.vidFail++;
        String why = impression ? "Impression failed: the page was left before the timer ended."
                : install ? "Invalid click: no app was installed, so this install is counted as failed."
                : "Video failed: it was closed before the end.";
        return counts(ok(why), u);
    }

    private JsonObject task(User u) {
        Counts c = today(u);
        JsonObject r = ok(null);
        if (c.impOk + c.impFail < quotaImpressions) {
            r.addProperty("task", "impression");
            r.addProperty("impression_time", String.valueOf(impressionTime));
            r.addProperty("message", "Stay on this page for " + impressionTime + " seconds to earn " + IMPRESSION_REWARD + " points.");
        } else if (c.instOk + c.instFail < quotaInstalls) {
            boolean full = (c.instOk + c.instFail) % 2 == 0;
            r.addProperty("task", "install");
            r.addProperty("clickOn", full ? "full" : "banner");
            r.addProperty("message", (full ? "Tap the full-screen button, open the ad" : "Open one of the banner ads")
                    + " and install the app to earn " + INSTALL_REWARD + " points.");
        } else if (c.vidOk + c.vidFail < quotaVideos) {
            r.addProperty("task", "video");
            r.addProperty("message", "Watch the video to the end to earn " + VIDEO_REWARD + " points.");
        } else {
            r.addProperty("task", "complete");
            r.addProperty("message", "You have completed all of today's tasks. Come back tomorrow!");
        }
        return counts(r, u);
    }

    private Method method(String name) {
        for (Method m : methods) if (m.name.equalsIgnoreCase(name)) return m;
        return null;
    }

    /** {self, referral}: what is left of each kind of earning after the transfers not given back. */
    private static int[] coins(User u) {
        int self = 0, referral = 0;
        for (Earning e : u.earnings) {
            if (e.referral()) referral += e.amount();
            else self += e.amount();
        }
        for (Transfer t : u.transfers) {
            if (refunded(t.status)) continue;
            if (t.type.equals("referral")) referral -= t.point;
            else self -= t.point;
        }
        if (self < 0) { referral += self; self = 0; }
        if (referral < 0) { self += referral; referral = 0; }
        return new int[]{self, referral};
    }

    private static boolean refunded(String status) {
        String s = status.toLowerCase();
        return s.contains("reject") || s.contains("fail");
    }

    private JsonObject charges(User u, Map<String, String> f) {
        Method m = method(p(f, "name"));
        if (m == null) return fail(u, "Unknown redeem method");
        int[] coins = coins(u);
        return put(ok(m.name + ": " + m.point + " " + INCOME_TYPE + " = " + m.rate + " " + m.currency),
                "balance", u.balance, "isSelfReferral", flag(selfReferral), "isWhatsApp", flag(m.whatsApp),
                "isBarcode", flag(m.barcode), "isGmail", flag(m.gmail), "paytmNumber", m.paytmNumber,
                "paytmMessage", m.paytmMessage, "name", m.currency, "rate", m.rate, "point", m.point, "charge", m.charge,
                "charge_type", m.chargeType, "minimum_point_self", m.min, "maximum_point_self", m.max,
                "minimum_point_referral", m.min, "maximum_point_referral", m.max, "currency", m.currency,
                "self_coin", coins[0], "referral_coin", coins[1], "barcode_status", u.barcodeStatus,
                "mobile_status", u.mobileStatus);
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    private JsonObject updateProfile(User u, Map<String, String> f) {
        if (f.containsKey("mobile_no")) {
            String mobile = p(f, "mobile_no");
            if (!mobile.matches("\\d{10}")) return fail(u, "Please enter a valid 10-digit mobile number");
            if (mobileTaken(mobile, u)) return fail(u, "This mobile number is used by another account");
            u.mobile = mobile;
            u.mobileStatus = "1";
            return put(ok("Your mobile number is verified"), "mobile_status", u.mobileStatus);
        }
        if (f.containsKey("barcode_photo")) {
            String photo = f.get("barcode_photo");
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(photo);
            } catch (IllegalArgumentException e) {
                bytes = new byte[0];
            }
            if (bytes.length == 0) return fail(u, "Please select the barcode first");
            u.barcode = photo;
            u.barcodeStatus = "1";
            return put(ok("Your barcode is uploaded"), "barcode_status", u.barcodeStatus);
        }
        return fail(u, "Nothing to update");
    }

    private JsonObject transfer(User u, Map<String, String> f, boolean domestic) {
        Method m = method(p(f, "name"));
        if (m == null) return fail(u, "Unknown redeem method");
        if (m.domestic != domestic) return fail(u, m.name + " cannot be used for this request");
        String account = p(f, "account_id");
        if (account.isEmpty()) return fail(u, "Please enter the " + m.name + " ID");
        int point;
        try {
            point = Integer.parseInt(p(f, "point"));
        } catch (NumberFormatException e) {
            point = 0;
        }
        if (point <= 0) return fail(u, "Please enter a valid number of " + INCOME_TYPE);
        if (point > u.balance) return fail(u, "You don't have enough " + INCOME_TYPE + " in your wallet");
        if (point < m.min) return fail(u, "Minimum transfer " + INCOME_TYPE + " is: " + m.min);
        if (point > m.max) return fail(u, "Maximum transfer " + INCOME_TYPE + " is: " + m.max);
        String type = p(f, "type").equals("referral") ? "referral" : "self";
        if (selfReferral) {
            if (!p(f, "type").equals("self") && !p(f, "type").equals("referral"))
                return fail(u, "Please choose self or referral " + INCOME_TYPE);
            int[] coins = coins(u);
            if (point > (type.equals("self") ? coins[0] : coins[1]))
                return fail(u, "You have insufficient " + type + " " + INCOME_TYPE);
        }
        double amount = point * Double.parseDouble(m.rate) / Double.parseDouble(m.point);
        double chargeAmount = m.chargeType.contains("percentage") ? amount * Double.parseDouble(m.charge) / 100 : Double.parseDouble(m.charge);
        Transfer t = new Transfer();
        t.txnId = "TXN" + nextTxn++;
        t.method = m.name;
        t.domestic = m.domestic;
        t.accountId = account;
        t.email = p(f, "email");
        t.type = type;
        t.point = point;
        t.currency = m.currency;
        t.chargeType = m.chargeType;
        t.charge = m.charge;
        t.amount = money(amount);
        t.chargeAmount = money(chargeAmount);
        t.finalAmount = money(Math.max(0, amount - chargeAmount));
        t.date = LocalDateTime.now().format(SECOND);
        u.balance -= point;
        u.transfers.add(t);
        notes.add(new Note(u.id, "Redeem request received", "Your request " + t.txnId + " for " + point + " " + INCOME_TYPE
                + " to " + m.name + " is pending.", LocalDate.now().format(DAY)));
        return put(ok("Your request for " + point + " " + INCOME_TYPE + " to " + m.name + " is received and pending. Transaction ID: "
                + t.txnId), "balance", u.balance, "transaction_id", t.txnId);
    }

    private static String money(double v) {
        return BigDecimal.valueOf(Math.round(v * 100) / 100.0).stripTrailingZeros().toPlainString();
    }

    private JsonObject history(User u, Map<String, String> f, boolean domestic) {
        Method m = method(p(f, "name"));
        if (m != null && m.domestic != domestic) m = null;
        int children = 0, active = 0;
        for (User c : users.values())
            if (u.id.equals(c.parentId)) {
                children++;
                if (c.status.equals("active")) active++;
            }
        String activePercentage = String.valueOf(children == 0 ? 0 : active * 100 / children);
        JsonArray list = new JsonArray();
        for (int i = u.transfers.size() - 1; i >= 0; i--) {
            Transfer t = u.transfers.get(i);
            if (t.domestic != domestic || (m != null && !t.method.equals(m.name))) continue;
            list.add(obj("name", t.method, "account_id", t.accountId, "amount", t.amount, "charge", t.charge,
                    "charge_amount", t.chargeAmount, "final_amount", t.finalAmount, "transaction_id", t.txnId,
                    "request_date", t.date, "status", t.status, "charge_type", t.chargeType,
                    "active_percentage", activePercentage, "point", t.point, "reason", t.reason));
        }
        JsonObject r = put(ok(list.size() == 0 ? "No History Found" : null), "balance", u.balance,
                "isWhatsApp", flag(m != null && m.whatsApp));
        r.add("content", list);
        return r;
    }

    private JsonObject redeemMethods(String type) {
        boolean domestic = type.equalsIgnoreCase("domestic");
        JsonArray list = new JsonArray();
        for (Method m : methods) {
            if (m.domestic != domestic) continue;
            list.add(obj("name", m.name, "id", m.id, "min_point", m.min, "max_point", m.max, "rate", m.rate,
                    "point", m.point, "charge_type", m.chargeType, "charge", m.charge, "app_link", m.appLink,
                    "app_icon", logoUrl(m.icon), "currency", m.currency));
        }
        return list(ok(null), list);
    }

    private JsonObject faqList() {
        JsonArray list = new JsonArray();
        for (String[] qa : faq) list.add(obj("question", qa[0], "answer", qa[1]));
        return list(ok(null), list);
    }

    private JsonObject notifications(User u) {
        JsonArray list = new JsonArray();
        for (int i = notes.size() - 1; i >= 0; i--) {
            Note n = notes.get(i);
            if (n.userId() == null || n.userId().equals(u.id))
                list.add(obj("title", n.title(), "message", n.message(), "date", n.date()));
        }
        return list(ok(null), list);
    }

    private JsonObject support(User u, Map<String, String> f) {
        String message = p(f, "message");
        if (message.isEmpty()) return fail("Please enter your message");
        support.add(new String[]{u.id, message, LocalDateTime.now().format(MINUTE)});
        return ok("Thank you! We received your message (ticket #" + support.size() + ") and will answer soon.");
    }

    private JsonObject purse(User u) {
        JsonArray list = new JsonArray();
        for (int i = u.earnings.size() - 1; i >= 0; i--) {
            Earning e = u.earnings.get(i);
            list.add(obj("name", e.name(), "amount", e.amount(), "date", e.date()));
        }
        return list(put(ok(null), "balance", u.balance), list);
    }

    private static JsonObject list(JsonObject r, JsonArray content) {
        r.add("content", content);
        return r;
    }
}
