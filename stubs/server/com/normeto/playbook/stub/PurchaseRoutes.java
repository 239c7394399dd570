// Part of the stub API server (stubs/server), the stand-in for the app's own server used by the start and the tests.
package com.normeto.playbook.stub;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static com.normeto.playbook.stub.StubServer.obj;

/**
 * Buying picture books past their trial pages: orders for WeChat Pay (pay_type 3) and Alipay
 * (pay_type 2), the payment providers' notice that an order is paid, and exchange cards. An order
 * unlocks its book for its user only when the provider's notice comes: the billing stand-ins send
 * it (POST /api/v3/pay/notify?out_trade_no=ORDER) just before they answer paid, which they do only
 * when a test says so. purchase_type 1 buys the book, 2 rents it for a day; an exchange card buys
 * it. A user's cards are its "exchange_cards".
 */
public class PurchaseRoutes {

    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static int sNextUserId = 9001;

    private final StubServer mServer;
    /** Order number -> user_id, book_id, purchase_type. */
    private final Map<String, JsonObject> mOrders = new HashMap<>();
    private int mNextOrder = 1;

    private PurchaseRoutes(StubServer server) {
        mServer = server;
    }

    static void add(StubServer server) {
        PurchaseRoutes p = new PurchaseRoutes(server);
        server.route("POST", "/api/v3/pay/purchase", p::purchase);
        server.route("POST", "/api/v3/pay/notify", p::notifyPaid);
        server.route("GET", "/api/v3/exchange/cards", call -> obj("num", cards(call.requireUser())));
        server.route("POST", "/api/v3/exchange/book", p::exchange);
        server.route("GET", "/api/v3/pay/agreement_url", call -> obj("url", server.baseUrl() + "/web/pay_agreement.html"));
        server.route("GET", "/api/v3/exchange/activity_url", call -> obj("url", server.baseUrl() + "/web/activity.html"));
        server.route("GET", "/web/(pay_agreement|activity).html", call -> new StubServer.Body("text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body>" + call.path.group(1) + "</body></html>").getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A logged-in (WeChat) user the server knows, holding the given exchange cards; for tests.
     */
    public static JsonObject addWeChatUser(StubServer server, int exchangeCards) {
        JsonObject user = new JsonObject();
        int id = sNextUserId++;
        user.addProperty("id", id);
        user.addProperty("user_id", id);
        user.addProperty("nickname", "微信用户" + id);
        user.addProperty("type", "wechat");
        user.addProperty("secret_key", UUID.randomUUID().toString().substring(0, 16));
        user.addProperty("exchange_cards", exchangeCards);
        server.addUser(user);
        return user;
    }

    private static int cards(JsonObject user) {
        return user.has("exchange_cards") ? user.get("exchange_cards").getAsInt() : 0;
    }

    /**
     * Takes book_id, pay_type and purchase_type; answers WeChat's prepay fields or Alipay's order
     * string, both naming the new order.
     */
    private Object purchase(StubServer.Call call) {
        JsonObject user = call.requireUser();
        JsonObject body = call.json();
        int bookId = body.get("book_id").getAsInt();
        int purchaseType = body.get("purchase_type").getAsInt();
        JsonObject seed = mServer.seedBook(bookId);
        JsonObject pictures = seed.getAsJsonObject("pictures");
        if (pictures == null || (purchaseType != 1 && purchaseType != 2)) {
            throw new StubServer.StubError(400, "bad_request", "nothing to buy");
        }
        String order = "order-" + mNextOrder++;
        mOrders.put(order, obj("user_id", user.get("id").getAsInt(), "book_id", bookId, "purchase_type", purchaseType));
        int fee = pictures.get(purchaseType == 1 ? "buyout_fee" : "rent_fee").getAsInt();
        switch (body.get("pay_type").getAsInt()) {
            case 3:
                // partnerid and sign are fixed strings, and the prepay id is simply the order
                // number. In real WeChat Pay, the prepay id comes from WeChat's unified order. The
                // sign is a signature the merchant computes over the other fields, and the WeChat
                // SDK checks it.
                return obj("appid", "YOUR_WX_APP_ID", "partnerid", "stub-partner", "prepayid", order,
                        "noncestr", UUID.randomUUID().toString(), "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
                        "package", "Sign=WXPay", "sign", "stub-sign");
            case 2:
                // This order string carries no app_id, sign or sign_type, so Alipay's SDK would
                // refuse it. Here it only names the order, the book's title, the fee divided by
                // 100 with two decimals (a fee of 990 gives "9.90") and the notify address.
                return obj("orderinfo", String.format("out_trade_no=\"%s\"&subject=\"%s\"&total_fee=\"%.2f\"&notify_url=\"%s\"",
                        order, seed.get("title").getAsString(), fee / 100f, mServer.baseUrl() + "/api/v3/pay/notify"));
            default:
                throw new StubServer.StubError(400, "bad_request", "unknown pay_type");
        }
    }

    /**
     * The provider's notice that out_trade_no is paid: unlocks the order's book for its user.
     */
    private Object notifyPaid(StubServer.Call call) {
        JsonObject order = mOrders.get(call.query.get("out_trade_no"));
        if (order == null) {
            throw new StubServer.StubError(404, "not_found", "no order " + call.query.get("out_trade_no"));
        }
        unlock(order.get("user_id").getAsInt(), order.get("book_id").getAsInt(),
                order.get("purchase_type").getAsInt() == 1 ? Long.MAX_VALUE : System.currentTimeMillis() + DAY);
        return obj("result", "ok");
    }

    private Object exchange(StubServer.Call call) {
        JsonObject user = call.requireUser();
        int bookId = call.json().get("book_id").getAsInt();
        if (cards(user) <= 0 || !mServer.seedBook(bookId).has("pictures")) {
            throw new StubServer.StubError(400, "no_card", "no exchange card");
        }
        user.addProperty("exchange_cards", cards(user) - 1);
        unlock(user.get("id").getAsInt(), bookId, Long.MAX_VALUE);
        return obj("result", "ok");
    }

    private void unlock(int userId, int bookId, long until) {
        mServer.mUnlocked.computeIfAbsent(userId, u -> new HashMap<>()).merge(bookId, until, Math::max);
    }
}
