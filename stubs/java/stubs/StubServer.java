/*
 * Stand-in for the company's payment server (the real one is not available).
 * It is used to start the app locally and by the tests: a small in-memory
 * server that answers the app's /android/NAME requests from the state loaded
 * from a JSON data file (see stubs/server-data.json).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final String NOT_LOGGED_IN = "يجب تسجيل الدخول";
    private static final String NO_BALANCE = "رصيدك غير كافي";
    private static final String BAD_AMOUNT = "المبلغ غير صحيح";
    private static final String UNKNOWN_NUMBER = "الرقم غير موجود";

    private final JSONObject data;
    private final HttpServer server;
    private final ExecutorService executor;

    private StubServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static StubServer start(String dataFile) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        StubServer stub;
        try {
            stub = new StubServer(new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
        stub.server.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            Map<String, String> p = new HashMap<>();
            decode(ex.getRequestURI().getRawQuery(), p);
            try (InputStream in = ex.getRequestBody()) {
                decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
            }
            String path = ex.getRequestURI().getPath();
            String name = path.startsWith("/android/") ? path.substring("/android/".length()) : "";
            if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
            reply = answer(name, p).toString();
        } catch (Exception e) {
            reply = "{\"success\":\"\",\"error\":\"خطأ في الخادم\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void decode(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---- endpoints ----

    private synchronized JSONObject answer(String name, Map<String, String> p) throws JSONException {
        switch (name) {
            case "login": return login(p);
            case "logout": return ok("1");
            case "getAds": return ok("1").put("data", data.getJSONArray("ads"));
            case "getrad": {
                JSONObject rad = data.getJSONObject("rad");
                return ok("1").put("ad_id", rad.optString("ad_id")).put("ad_text", rad.optString("ad_text"));
            }
            case "getMobileUnits": return list("mobileUnits");
            case "getMtnUnits": return list("mtnUnits");
            case "getWhyUnits": return list("whyUnits");
            case "getSabaUnits": return list("sabaUnits");
            case "getMobileOffers": return list("mobileOffers");
            case "getMtnOffers": return list("mtnOffers");
            case "getSabaOffers": return list("sabaOffers");
            case "getAdslwLiner": return list("adslLiner");
            case "checkSolfa": {
                JSONObject sub = subscriber(p.get("mobile"));
                if (sub == null) return fail(UNKNOWN_NUMBER).put("solfa", "0");
                return ok("1").put("solfa", sub.optString("solfa"));
            }
            case "test": {
                JSONObject sub = subscriber(p.get("baseUrl"));
                String n = sub == null ? "" : sub.optString("name");
                return new JSONObject().put("Name", n.isEmpty() ? "لا يوجد اسم لهذا الرقم!" : n);
            }
            default: break;
        }
        JSONObject client = client(p.get("client_id"));
        switch (name) {
            case "getreportcuts": case "getBalance": case "queryBalance": case "paidOffer":
            case "actionBaga": case "billBalance": case "post": case "addEditOp":
                if (client == null) return fail(NOT_LOGGED_IN);
                break;
            default: return fail("طلب غير معروف");
        }
        switch (name) {
            case "getreportcuts": return report(client);
            case "getBalance": return ok(balanceText(client));
            case "queryBalance": {
                JSONObject sub = subscriber(p.get("mobile"));
                if (sub == null) return fail(UNKNOWN_NUMBER);
                return ok(sub.optString("status")).put("typepaid", sub.optString("typepaid"))
                        .put("data", data.getJSONArray("mobileOffers"))
                        .put("offers", sub.getJSONArray("packages"))
                        .put("userbalance", balanceText(client));
            }
            case "paidOffer": return paidOffer(client, p);
            case "actionBaga": return actionBaga(client, p);
            case "billBalance": {
                String mobile = p.getOrDefault("mobile", "");
                if (!mobile.matches("\\d{9}")) return fail("رقم الجوال يجب أن يكون 9 أرقام");
                BigDecimal amount = amount(p.get("amount"));
                if (amount == null) return fail(BAD_AMOUNT);
                String err = charge(client, amount);
                if (err != null) return fail(err);
                return ok("تم تسديد " + fmt(amount) + " ريال للرقم " + mobile)
                        .put("isinsert", "1").put("userbalance", balanceText(client));
            }
            case "post": return post(client, p);
            default: return addEditOp(client, p);
        }
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        String login = p.getOrDefault("clientlogin", "");
        String pass = p.getOrDefault("clientpass", "");
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.optString("login").equals(login) && a.optString("password").equals(pass)) {
                return ok("مرحباً بك " + a.optString("client_name"))
                        .put("client_id", a.optString("client_id"))
                        .put("client_name", a.optString("client_name"));
            }
        }
        return fail("اسم المستخدم أو كلمة المرور غير صحيحة");
    }

    private JSONObject report(JSONObject client) throws JSONException {
        BigDecimal pay = BigDecimal.ZERO, sim = BigDecimal.ZERO, transfer = BigDecimal.ZERO;
        JSONArray ops = client.getJSONArray("operations");
        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = ops.getJSONObject(i);
            BigDecimal a = new BigDecimal(op.optString("amount", "0"));
            switch (op.optString("kind")) {
                case "pay": pay = pay.add(a); break;
                case "sim": sim = sim.add(a); break;
                case "transfer": transfer = transfer.add(a); break;
                default: break;
            }
        }
        return ok("1").put("balance", balanceText(client))
                .put("priceallops", fmt(pay)).put("pricesim", fmt(sim)).put("dailymustyou", fmt(transfer))
                .put("summust", fmt(pay.add(sim).add(transfer)))
                .put("sumtoyou", fmt(new BigDecimal(client.optString("deposit", "0"))));
    }

    private JSONObject paidOffer(JSONObject client, Map<String, String> p) throws JSONException {
        String mobile = p.getOrDefault("mobile", "");
        if (mobile.isEmpty()) return fail(UNKNOWN_NUMBER);
        JSONObject offer = find(data.getJSONArray("mobileOffers"), "baga_key", p.get("offer_key"));
        if (offer == null) return fail("الباقة غير موجودة");
        BigDecimal amount = amount(p.get("amount"));
        if (amount == null) return fail(BAD_AMOUNT);
        String err = charge(client, amount);
        if (err != null) return fail(err);
        JSONObject sub = subscriber(mobile);
        if (sub == null) {
            sub = new JSONObject().put("name", "").put("solfa", "1").put("typepaid", "دفع مسبق")
                    .put("status", "الخط نشط").put("packages", new JSONArray())
                    .put("lineDue", "0").put("adslDue", "0");
            data.getJSONObject("subscribers").put(mobile, sub);
        }
        addPackage(sub, offer);
        BigDecimal price = new BigDecimal(offer.optString("baga_price", "0"));
        if ("2".equals(sub.optString("solfa")) && amount.compareTo(price.add(BigDecimal.valueOf(120))) >= 0) {
            sub.put("solfa", "1");
        }
        return ok("تم تفعيل " + offer.optString("baga_arname") + " للرقم " + mobile)
                .put("isinsert", "1").put("userbalance", balanceText(client));
    }

    private JSONObject actionBaga(JSONObject client, Map<String, String> p) throws JSONException {
        JSONObject sub = subscriber(p.get("mobile"));
        if (sub == null) return fail(UNKNOWN_NUMBER);
        String key = p.getOrDefault("bagakey", "");
        String action = p.getOrDefault("action", "");
        JSONObject offer = find(data.getJSONArray("mobileOffers"), "baga_key", key);
        JSONArray packages = sub.getJSONArray("packages");
        int idx = -1;
        for (int i = 0; i < packages.length(); i++) {
            if (key.equals(packages.getJSONObject(i).optString("offerId"))) idx = i;
        }
        String text;
        switch (action) {
            case "New": {
                if (offer == null) return fail("الباقة غير موجودة");
                String err = charge(client, new BigDecimal(offer.optString("baga_price", "0")));
                if (err != null) return fail(err);
                addPackage(sub, offer);
                text = "تم اشتراك الرقم في " + offer.optString("baga_arname");
                break;
            }
            case "Renew": {
                if (idx < 0) return fail("الرقم غير مشترك في هذه الباقة");
                if (offer == null) return fail("الباقة غير موجودة");
                String err = charge(client, new BigDecimal(offer.optString("baga_price", "0")));
                if (err != null) return fail(err);
                JSONObject pkg = packages.getJSONObject(idx);
                LocalDateTime now = LocalDateTime.now();
                LocalDateTime end;
                try {
                    end = LocalDateTime.parse(pkg.optString("offerEndDate"), DATE);
                } catch (RuntimeException e) {
                    end = now;
                }
                if (end.isBefore(now)) end = now;
                pkg.put("offerEndDate", end.plusDays(30).format(DATE));
                text = "تم تجديد " + offer.optString("baga_arname");
                break;
            }
            case "Remove": {
                if (idx < 0) return fail("الرقم غير مشترك في هذه الباقة");
                text = "تم إلغاء " + packages.getJSONObject(idx).optString("offerName");
                packages.remove(idx);
                break;
            }
            default: return fail("العملية غير معروفة");
        }
        return ok(text).put("userbalance", balanceText(client));
    }

    private JSONObject post(JSONObject client, Map<String, String> p) throws JSONException {
        String numtype = p.getOrDefault("numtype", "");
        String field = "4".equals(numtype) ? "lineDue" : "5".equals(numtype) ? "adslDue" : null;
        if (field == null) return fail("نوع الرقم غير معروف");
        String what = "4".equals(numtype) ? "الهاتف الثابت" : "الإنترنت ADSL";
        String mobile = p.getOrDefault("mobile", "");
        JSONObject sub = subscriber(mobile);
        if (sub == null) return fail(UNKNOWN_NUMBER);
        BigDecimal due = new BigDecimal(sub.optString(field, "0"));
        String action = p.getOrDefault("action", "");
        if ("query".equals(action)) {
            return ok("المبلغ المستحق على " + what + " للرقم " + mobile + " هو " + fmt(due) + " ريال")
                    .put("bagaprice", fmt(due));
        }
        if (!"bill".equals(action)) return fail("العملية غير معروفة");
        BigDecimal amount = amount(p.get("amount"));
        if (amount == null) return fail(BAD_AMOUNT);
        String err = charge(client, amount);
        if (err != null) return fail(err);
        sub.put(field, fmt(due.subtract(amount).max(BigDecimal.ZERO)));
        return ok("تم تسديد " + fmt(amount) + " ريال لفاتورة " + what + " للرقم " + mobile)
                .put("isinsert", "1").put("userbalance", balanceText(client));
    }

    private JSONObject addEditOp(JSONObject client, Map<String, String> p) throws JSONException {
        String metag = p.getOrDefault("metag", "");
        String prefix;
        switch (metag) {
            case "yem": prefix = "mobile"; break;
            case "mtn": prefix = "mtn"; break;
            case "saba": prefix = "saba"; break;
            case "why": prefix = "why"; break;
            default: return fail("الشبكة غير معروفة");
        }
        String tel = p.getOrDefault("tel", "");
        if (tel.isEmpty()) return fail("يجب إدخال الرقم");
        String unitId = p.getOrDefault("unit_id", "");
        BigDecimal price;
        String what;
        if (!unitId.isEmpty()) {
            String sec = p.getOrDefault("secmetag", "");
            JSONObject item;
            if ("fore".equals(sec)) {
                item = find(data.getJSONArray(prefix + "Units"), prefix + "_id", unitId);
                if (item == null) return fail("الفئة غير موجودة");
                price = new BigDecimal(item.optString(prefix + "_price", "0"));
                what = item.optString(prefix + "_unit") + " وحدة";
            } else if ("offer".equals(sec) && (metag.equals("mtn") || metag.equals("saba"))) {
                item = find(data.getJSONArray(metag + "Offers"), "id", unitId);
                if (item == null) return fail("الباقة غير موجودة");
                price = new BigDecimal(item.optString("offer_price", "0"));
                what = item.optString("offer_name");
            } else {
                return fail("نوع العملية غير معروف");
            }
        } else {
            BigDecimal count = amount(p.get("anothersum"));
            if (count == null) return fail(BAD_AMOUNT);
            price = count.multiply(new BigDecimal(data.optString("sabaUnitRate", "1")));
            what = fmt(count) + " وحدة";
        }
        if (price.signum() <= 0) return fail(BAD_AMOUNT);
        String err = charge(client, price);
        if (err != null) return fail(err);
        return ok("تم شحن " + what + " للرقم " + tel + " بمبلغ " + fmt(price) + " ريال")
                .put("userbalance", balanceText(client));
    }

    // ---- helpers ----

    private JSONObject list(String key) throws JSONException {
        return ok("1").put("data", data.getJSONArray(key));
    }

    private static JSONObject ok(String success) throws JSONException {
        return new JSONObject().put("success", success).put("error", "");
    }

    private static JSONObject fail(String error) throws JSONException {
        return new JSONObject().put("success", "").put("error", error);
    }

    private JSONObject client(String clientId) throws JSONException {
        if (clientId == null || clientId.isEmpty()) return null;
        return find(data.getJSONArray("accounts"), "client_id", clientId);
    }

    private JSONObject subscriber(String number) throws JSONException {
        if (number == null || number.isEmpty()) return null;
        return data.getJSONObject("subscribers").optJSONObject(number);
    }

    private static JSONObject find(JSONArray list, String field, String value) throws JSONException {
        if (value == null) return null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            if (value.equals(o.optString(field))) return o;
        }
        return null;
    }

    /** A request amount: a positive decimal, or null when missing, malformed or not positive. */
    private static BigDecimal amount(String s) {
        try {
            BigDecimal a = new BigDecimal(s.trim());
            return a.signum() > 0 ? a : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Takes price from the client's balance and records a "pay" operation; returns an error or null. */
    private static String charge(JSONObject client, BigDecimal price) throws JSONException {
        BigDecimal balance = new BigDecimal(client.optString("balance", "0"));
        if (price.compareTo(balance) > 0) return NO_BALANCE;
        client.put("balance", fmt(balance.subtract(price)));
        client.getJSONArray("operations").put(new JSONObject().put("kind", "pay").put("amount", fmt(price)));
        return null;
    }

    private static void addPackage(JSONObject sub, JSONObject offer) throws JSONException {
        LocalDateTime now = LocalDateTime.now();
        sub.getJSONArray("packages").put(new JSONObject()
                .put("offerId", offer.optString("baga_key"))
                .put("offerName", offer.optString("baga_arname"))
                .put("offerStartDate", now.format(DATE))
                .put("offerEndDate", now.plusDays(30).format(DATE)));
    }

    private static String balanceText(JSONObject client) {
        return fmt(new BigDecimal(client.optString("balance", "0")));
    }

    private static String fmt(BigDecimal d) {
        return d.stripTrailingZeros().toPlainString();
    }
}
