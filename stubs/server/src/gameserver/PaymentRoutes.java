// Stand-in for the payment part of the game's server (Sakasho /v2/payment product and transaction routes); answers are computed from the requests.
package gameserver;

import static gameserver.GameServer.obj;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import gameserver.GameServer.Reply;
import gameserver.GameServer.Seen;

/**
 * Google Play products and the transaction life cycle of a Play purchase: a transaction is created
 * "open", then closed with the Play receipt, or ended by an update as "cancelled" (state 0) or
 * "failed" (state 1). Settling a transaction twice answers ALREADY_CLOSED, ALREADY_CANCELLED or
 * ALREADY_FINISHED (409). {@link GameServer#reset()} installs them.
 */
public final class PaymentRoutes {
    private static final String TRANSACTION = "/v2/payment/transaction";
    private static final Map<String, JSONObject> transactions = new ConcurrentHashMap<>();
    private static final AtomicInteger lastId = new AtomicInteger();

    private PaymentRoutes() {
    }

    /** Registers the payment routes and forgets earlier transactions; ids start again at tx1. */
    public static void install() {
        transactions.clear();
        lastId.set(0);
        GameServer.handle("GET", "/v2/payment/product/*", PaymentRoutes::product);
        GameServer.handle("GET", "/v2/payment/products", PaymentRoutes::products);
        GameServer.handle("POST", TRANSACTION, PaymentRoutes::create);
        GameServer.handle("POST", TRANSACTION + "/*", PaymentRoutes::close);
        GameServer.handle("PUT", TRANSACTION + "/*", PaymentRoutes::update);
    }

    /** The Play SKU of a product id. */
    public static String platformProductId(int productId) {
        return "ga2.product." + productId;
    }

    /** A transaction as the server keeps it (product_id, the create body's fields, state, and on close iab and recovery), or null. */
    public static JSONObject transaction(String transactionId) {
        return transactions.get(transactionId);
    }

    private static JSONObject productJson(int id, Seen r) {
        return obj("id", id, "platform_product_id", platformProductId(id),
                "currency_id", r.query.getOrDefault("currency_id", ""));
    }

    /** GET /v2/payment/product/{id}: {"product":{"id","platform_product_id","currency_id"}}. */
    private static Reply product(Seen r) throws Exception {
        String id = r.path.substring("/v2/payment/product/".length());
        if (!id.matches("\\d+")) return Reply.error(404, "INVALID_PARAMETER", "no such product: " + id);
        return Reply.json(200, obj("product", productJson(Integer.parseInt(id), r)));
    }

    /** GET /v2/payment/products?page&ipp...: {"products":[ipp products of that page]}. */
    private static Reply products(Seen r) throws Exception {
        int page = Math.max(1, Integer.parseInt(r.query.getOrDefault("page", "1")));
        int ipp = Math.max(0, Integer.parseInt(r.query.getOrDefault("ipp", "20")));
        JSONArray list = new JSONArray();
        for (int i = 0; i < ipp; i++) {
            JSONObject p = productJson((page - 1) * ipp + i + 1, r);
            GameServer.put(p, "type", r.query.getOrDefault("type", ""));
            list.put(p);
        }
        return Reply.json(200, obj("products", list, "page", page, "ipp", ipp));
    }

    /** POST /v2/payment/transaction: {"transaction_id","product_id","state":"open"}. */
    private static Reply create(Seen r) throws Exception {
        JSONObject body = r.json();
        if (!body.has("product_id")) return Reply.error(400, "INVALID_PARAMETER", "product_id required");
        String id = "tx" + lastId.incrementAndGet();
        JSONObject tx = new JSONObject(body.toString());
        tx.put("transaction_id", id);
        tx.put("state", "open");
        transactions.put(id, tx);
        return Reply.json(200, obj("transaction_id", id, "product_id", tx.get("product_id"), "state", "open"));
    }

    /** POST /v2/payment/transaction/{id}/close with {"iab":{...}[,"recovery":true]}. */
    private static Reply close(Seen r) throws Exception {
        String rest = r.path.substring(TRANSACTION.length() + 1);
        if (!rest.endsWith("/close")) return Reply.error(404, "INVALID_PARAMETER", "no such route: " + r.path);
        String id = GameServer.decode(rest.substring(0, rest.length() - "/close".length()));
        JSONObject body = r.json();
        if (body.optJSONObject("iab") == null) return Reply.error(400, "INVALID_PARAMETER", "iab required");
        synchronized (transactions) {
            JSONObject tx = transactions.get(id);
            Reply settled = settledError(id, tx);
            if (settled != null) return settled;
            tx.put("state", "closed");
            tx.put("iab", body.getJSONObject("iab"));
            tx.put("recovery", body.optBoolean("recovery"));
            return Reply.json(200, obj("transaction_id", id, "product_id", tx.get("product_id"), "state", "closed",
                    "recovery", body.optBoolean("recovery")));
        }
    }

    /** PUT /v2/payment/transaction/{id} with {"product_id","state"}: 0 cancelled by the user, 1 failed. */
    private static Reply update(Seen r) throws Exception {
        String id = GameServer.decode(r.path.substring(TRANSACTION.length() + 1));
        JSONObject body = r.json();
        int state = body.optInt("state", -1);
        if (state != 0 && state != 1) return Reply.error(400, "INVALID_PARAMETER", "state must be 0 or 1");
        synchronized (transactions) {
            JSONObject tx = transactions.get(id);
            Reply settled = settledError(id, tx);
            if (settled != null) return settled;
            tx.put("state", state == 0 ? "cancelled" : "failed");
            return Reply.json(200, obj("transaction_id", id, "product_id", tx.get("product_id"), "state", tx.get("state")));
        }
    }

    private static Reply settledError(String id, JSONObject tx) throws Exception {
        if (tx == null) return Reply.error(404, "INVALID_PARAMETER", "no such transaction: " + id);
        switch (tx.getString("state")) {
            case "closed":
                return Reply.error(409, "ALREADY_CLOSED", "transaction " + id + " is closed");
            case "cancelled":
                return Reply.error(409, "ALREADY_CANCELLED", "transaction " + id + " is cancelled");
            case "failed":
                return Reply.error(409, "ALREADY_FINISHED", "transaction " + id + " is finished");
            default:
                return null;
        }
    }
}
