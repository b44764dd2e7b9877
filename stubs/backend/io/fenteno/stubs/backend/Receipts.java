/*
 * Part of the stand-in backend (StandInBackend, test code only, not part of the SDK): web redemptions
 * and web checkout receipts, answered from data/redemptions.json, data/web_checkout.json and the
 * receipts it keeps:
 *   POST app/{sha1}/redemptions {"token": T}: a token of redemptions.json whose "expires_at" is still
 *        ahead gets a new receipt (TRANSMITTING) with its subscriptions and purchase context ("replay"
 *        true once the token was redeemed before); a token past its date gets 410
 *        EXPIRED_REDEMPTION_TOKEN with a hint of its e-mail ("j***@example.com"); others 404
 *        INVALID_REDEMPTION_TOKEN.
 *   POST app/{sha1}/receipts {"purchase_token": T, ...}: a store purchase's receipt; a token that
 *        store_receipts.json lists gets its subscriptions ({"subscriptions": [...]}), others 422
 *        INVALID_PURCHASE_TOKEN. Each body received is kept (see StandInBackend.storeReceipts()).
 *   POST app/{sha1}/web_checkout/{provider}/receipts: a new unpaid receipt (no status yet).
 *   GET  checkout/{page}?client_reference_id=ID: the checkout page a web_checkout action opens; pays
 *        receipt ID on that page of web_checkout.json, whose "declined" reason, if any, fails it.
 *   GET  app/{sha1}/web_checkout/{provider}/receipts/{id}: 404 while unpaid, then one status per
 *        poll: TRANSMITTING, then (checkouts) VERIFYING, then COMPLETED with the subscriptions bought
 *        or FAILED with the decline reason; the last status stays.
 */
package io.fenteno.stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Receipts {
    private static final Pattern APP = Pattern.compile(
            "^/app/([0-9a-f]{40})/(redemptions|receipts|web_checkout/([a-z]+)/receipts(?:/([A-Za-z0-9_]+))?)/?$");
    private static final Pattern PAGE = Pattern.compile("^/checkout/([A-Za-z0-9_-]+)/?$");

    private static final class Receipt {
        final String id;
        final List<String> steps = new ArrayList<>();
        JSONArray subscriptions = new JSONArray();
        String errorMessage;

        Receipt(String id) {
            this.id = id;
        }
    }

    private final Path data;
    private final Predicate<String> knownKeySha1;
    private final Map<String, Receipt> receipts = new HashMap<>();
    private final Set<String> redeemedTokens = new HashSet<>();
    final List<String> storeReceipts = new ArrayList<>();

    Receipts(Path data, Predicate<String> knownKeySha1) {
        this.data = data;
        this.knownKeySha1 = knownKeySha1;
    }

    /** The answer {code, body} to a request of this part, or null when the path is not one of it. */
    synchronized String[] answer(String method, String path, String query, String body) throws IOException {
        try {
            return answerJson(method, path, query, body);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private String[] answerJson(String method, String path, String query, String body) throws IOException, JSONException {
        Matcher page = PAGE.matcher(path);
        if (method.equals("GET") && page.matches()) return pay(page.group(1), param(query, "client_reference_id"));
        Matcher app = APP.matcher(path);
        if (!app.matches()) return null;
        if (!knownKeySha1.test(app.group(1))) return new String[]{"403", "{\"error\":\"unknown api key\"}"};
        if (method.equals("POST") && app.group(2).equals("redemptions")) {
            return redeem(new JSONObject(body).optString("token"));
        }
        if (method.equals("POST") && app.group(2).equals("receipts")) {
            storeReceipts.add(body);
            JSONObject receipt = json("store_receipts.json").optJSONObject(new JSONObject(body).optString("purchase_token"));
            return receipt != null ? new String[]{"200", receipt.toString()}
                    : error(422, "INVALID_PURCHASE_TOKEN", "This purchase token is not valid.", null);
        }
        if (method.equals("POST") && app.group(4) == null) {
            Receipt receipt = newReceipt(app.group(3));
            return new String[]{"201", "{\"receipt\":" + receiptJson(receipt, null) + "}"};
        }
        if (method.equals("GET") && app.group(4) != null) return poll(receipts.get(app.group(4)));
        return new String[]{"404", "{\"error\":\"not found\"}"};
    }

    private String[] redeem(String token) throws IOException, JSONException {
        JSONObject redemption = json("redemptions.json").optJSONObject(token);
        if (redemption == null) {
            return error(404, "INVALID_REDEMPTION_TOKEN", "This redemption link is not valid.", null);
        }
        String email = redemption.getString("email");
        if (!Instant.parse(redemption.getString("expires_at")).isAfter(Instant.now())) {
            String hint = email.charAt(0) + "***" + email.substring(email.indexOf('@'));
            return error(410, "EXPIRED_REDEMPTION_TOKEN", "This redemption link has expired.", hint);
        }
        Receipt receipt = newReceipt("redemption");
        receipt.subscriptions = redemption.getJSONArray("subscriptions");
        receipt.steps.add("TRANSMITTING");
        receipt.steps.add("COMPLETED");
        JSONObject context = new JSONObject(redemption.getJSONObject("purchase_context").toString());
        context.put("replay", !redeemedTokens.add(token));
        return new String[]{"200", new JSONObject()
                .put("receipt", new JSONObject(receiptJson(receipt, "TRANSMITTING")))
                .put("purchases", new JSONObject().put("subscriptions", receipt.subscriptions))
                .put("purchase_context", context)
                .toString()};
    }

    private String[] pay(String pageName, String receiptId) throws IOException, JSONException {
        JSONObject page = json("web_checkout.json").optJSONObject(pageName);
        Receipt receipt = receiptId == null ? null : receipts.get(receiptId);
        if (page == null || receipt == null || !receipt.steps.isEmpty()) {
            return new String[]{"404", "{\"error\":\"no such checkout\"}"};
        }
        receipt.steps.add("TRANSMITTING");
        receipt.steps.add("VERIFYING");
        String declined = page.optString("declined", null);
        if (declined != null) {
            receipt.errorMessage = declined;
            receipt.steps.add("FAILED");
        } else {
            receipt.subscriptions = page.getJSONArray("subscriptions");
            receipt.steps.add("COMPLETED");
        }
        return new String[]{"200", "{\"paid\":" + (declined == null) + "}"};
    }

    private String[] poll(Receipt receipt) throws JSONException {
        if (receipt == null || receipt.steps.isEmpty()) {
            return new String[]{"404", "{\"error\":{\"code\":\"RECEIPT_NOT_PAID\",\"message\":\"No payment for this receipt yet.\"}}"};
        }
        String status = receipt.steps.size() > 1 ? receipt.steps.remove(0) : receipt.steps.get(0);
        String purchases = status.equals("COMPLETED")
                ? ",\"purchases\":" + new JSONObject().put("subscriptions", receipt.subscriptions) : "";
        return new String[]{"200", "{\"receipt\":" + receiptJson(receipt, status) + purchases + "}"};
    }

    private Receipt newReceipt(String kind) {
        Receipt receipt = new Receipt("rcpt_" + kind + "_" + (receipts.size() + 1));
        receipts.put(receipt.id, receipt);
        return receipt;
    }

    private static String receiptJson(Receipt receipt, String status) throws JSONException {
        JSONObject json = new JSONObject().put("id", receipt.id).put("validation_status", status);
        if ("FAILED".equals(status)) json.put("error_message", receipt.errorMessage);
        return json.toString();
    }

    private static String[] error(int code, String errorCode, String message, String emailHint) throws JSONException {
        JSONObject body = new JSONObject().put("error", new JSONObject().put("code", errorCode).put("message", message));
        if (emailHint != null) body.put("email_hint", emailHint);
        return new String[]{String.valueOf(code), body.toString()};
    }

    private JSONObject json(String name) throws IOException, JSONException {
        return new JSONObject(Files.readString(data.resolve(name), StandardCharsets.UTF_8));
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }
}
