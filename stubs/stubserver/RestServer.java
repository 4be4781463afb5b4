/*
 * Replacement for the restaurant's REST server, written for this project's tests and start.
 * It serves the endpoints the app calls under http://127.0.0.1:<port>/api/ from data held in
 * memory, loaded from a JSON data file (sample: stubs/data/sample.json). Every reply is
 * {"r": value}. Run standalone: java -cp <classes>:<gson jar> stubserver.RestServer <port> <data file>
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class RestServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String ZERO_GUID = "00000000-0000-0000-0000-000000000000";
    /** Master lists served by GET under their own name, filtered by the LastTimeSecondFromAndroid header. */
    private static final List<String> SYNC = Arrays.asList("TableGroup", "Table", "Menu", "InventoryAttribute",
            "InventoryPrice", "CurrentAccount", "PosExp", "Parameter", "Inventory", "Forex", "ForexRate");
    /** Lists of the posted receipt trees, kept flat and linked by prid / irid / pid / nprid. */
    private static final String POS = "Pos", RECEIPT = "InventoryReceipt", ITEM = "InventoryReceiptItem",
            TRANSFER = "PosTransferDetail";
    /** String keys of posted rows that are set to "" when missing, as the app calls methods on them. */
    private static final Map<String, String[]> STRINGS = Map.of(
            POS, new String[]{"uid", "et", "ex", "rex", "rd", "rt", "rdt", "clt", "lcco", "tfcc", "pc"},
            RECEIPT, new String[]{"uid", "rn", "rd", "rti"},
            ITEM, new String[]{"uid", "ex"},
            TRANSFER, new String[]{"td", "ex"});

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final JsonObject data;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    /** Per list: client row id (negative for rows new on the device) -> id given by this server. */
    private final Map<String, Map<Long, Long>> newIds = new HashMap<>();
    private final HttpServer http;
    private long nextId = 1;

    private RestServer(int port, JsonObject data) throws IOException {
        this.data = data;
        for (String list : Arrays.asList(POS, RECEIPT, ITEM, TRANSFER)) {
            for (JsonObject row : rows(data, list)) nextId = Math.max(nextId, num(row, "r") + 1);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    /** Loads the JSON data file and starts serving on 127.0.0.1:port (0 = any free port). */
    public static RestServer start(int port, String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            return new RestServer(port, JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The live data: the lists of the data file, plus what was posted (Pos, InventoryReceipt,
     *  InventoryReceiptItem, PosTransferDetail, CallerId, AccountSummary). */
    public JsonObject getData() {
        return data;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: stubserver.RestServer <port> <data file>");
            System.exit(2);
        }
        RestServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("REST server replacement on http://127.0.0.1:" + server.getPort() + "/api/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonElement r;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            String sessionId = exchange.getRequestHeaders().getFirst("SessionId");
            synchronized (this) {
                if (sessionId != null && !sessions.containsKey(sessionId.trim().toLowerCase())) {
                    code = 203;
                    r = JsonNull.INSTANCE;
                } else {
                    r = route(exchange.getRequestMethod() + " " + path[0], path.length > 1 ? path[1] : "",
                            exchange.getRequestHeaders().getFirst("LastTimeSecondFromAndroid"),
                            exchange.getRequestURI().getRawQuery(), body);
                }
            }
            if (r == null) {
                code = 404;
                r = JsonNull.INSTANCE;
            }
        } catch (JsonParseException | IllegalStateException e) {
            code = 400;
            r = JsonNull.INSTANCE;
        } catch (RuntimeException e) {
            code = 500;
            r = JsonNull.INSTANCE;
        }
        JsonObject reply = new JsonObject();
        reply.add("r", r);
        byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /** Answers one call; null means no such endpoint. */
    private JsonElement route(String call, String pathId, String since, String query, String body) {
        if (call.startsWith("GET ") && SYNC.contains(call.substring(4))) {
            return changedRows(call.substring(4), since);
        }
        switch (call) {
            case "POST UserPasswordLogin":
                return login(parse(body));
            case "DELETE UserPasswordLogin":
                return new JsonPrimitive(sessions.remove(pathId.toLowerCase()) != null);
            case "GET Pos":
                return openPos(since);
            case "POST PostPos":
                return postPos(body);
            case "POST AccountSummary":
                return accountSummary(parse(body));
            case "POST CallerId":
                return callerId(parse(body));
            case "POST LoyalityCardInfo":
                return loyalityCard(parse(body));
            case "GET RoomAccount":
                return accounts("RoomAccount", "biid", queryId(query));
            case "GET FolioAccount":
                return accounts("FolioAccount", "r", queryId(query));
            default:
                return null;
        }
    }

    /** Opens a session for the employee with that password; {"r":null} when none has it. */
    private JsonElement login(JsonElement body) {
        String password = body.isJsonObject() ? str(body.getAsJsonObject(), "Password") : "";
        for (JsonObject employee : rows(data, "Employee")) {
            if (!password.isEmpty() && password.equals(str(employee, "Password"))) {
                JsonObject session = employee.deepCopy();
                String id = UUID.randomUUID().toString();
                session.addProperty("SessionId", id);
                for (String list : new String[]{"UserRightList", "PrinterList"}) {
                    if (!session.has(list) || !session.get(list).isJsonArray()) session.add(list, new JsonArray());
                }
                sessions.put(id, session);
                return session;
            }
        }
        return JsonNull.INSTANCE;
    }

    private JsonArray changedRows(String list, String since) {
        LocalDateTime from = sinceTime(since);
        JsonArray out = new JsonArray();
        for (JsonObject row : rows(data, list)) {
            if (changedSince(row, from)) out.add(row.deepCopy());
        }
        return out;
    }

    /** Open pos rows (not closed, not deleted) changed since the header time, as trees: ir[iri[]],
     *  ptd[]; set-menu and add-on children (item type 12/13) lie flat in iri with pid = parent r. */
    private JsonArray openPos(String since) {
        LocalDateTime from = sinceTime(since);
        JsonArray out = new JsonArray();
        for (JsonObject pos : rows(data, POS)) {
            if (bool(pos, "isc") || bool(pos, "isd") || !changedSince(pos, from)) continue;
            JsonObject tree = pos.deepCopy();
            JsonArray receipts = new JsonArray();
            for (JsonObject receipt : rows(data, RECEIPT)) {
                if (num(receipt, "prid") != num(pos, "r")) continue;
                JsonObject receiptTree = receipt.deepCopy();
                JsonArray items = new JsonArray();
                for (JsonObject item : rows(data, ITEM)) {
                    if (num(item, "irid") == num(receipt, "r") && !bool(item, "isdlt")) items.add(item.deepCopy());
                }
                receiptTree.add("iri", items);
                receipts.add(receiptTree);
            }
            JsonArray transfers = new JsonArray();
            for (JsonObject transfer : rows(data, TRANSFER)) {
                if (num(transfer, "nprid") == num(pos, "r")) transfers.add(transfer.deepCopy());
            }
            tree.add("ir", receipts);
            tree.add("ptd", transfers);
            out.add(tree);
        }
        return out;
    }

    /** Saves one posted pos tree and answers with the saved rows, each keeping the keys it was sent
     *  with (the app matches items, children and transfer details by their "id"). */
    private JsonObject postPos(String body) {
        JsonObject in;
        try {
            in = parse(body).getAsJsonObject();
            for (JsonObject receipt : rows(in, "ir")) {
                for (JsonObject item : rows(receipt, "iri")) rows(item, "ri");
            }
            rows(in, "ptd");
        } catch (JsonParseException | IllegalStateException e) {
            return result(0, "PostPos expects one pos object with ir[iri[ri[]]] and ptd[]: " + e.getMessage(), null);
        }
        String now = LocalDateTime.now().format(TIME);
        JsonObject pos = upsert(POS, in, now, "ir", "ptd");
        pos.addProperty("iss", true);
        if (!str(pos, "pc").isEmpty() && !bool(pos, "isc")) {
            pos.addProperty("isc", true);
            pos.addProperty("clt", now);
        }
        JsonObject reply = pos.deepCopy();
        JsonArray receiptsOut = new JsonArray();
        for (JsonObject receiptIn : rows(in, "ir")) {
            JsonObject receipt = upsert(RECEIPT, receiptIn, now, "iri");
            receipt.addProperty("prid", num(pos, "r"));
            receipt.addProperty("is", true);
            JsonObject receiptOut = receipt.deepCopy();
            JsonArray itemsOut = new JsonArray();
            for (JsonObject itemIn : rows(receiptIn, "iri")) {
                JsonObject item = saveItem(itemIn, receipt, 0, now);
                JsonObject itemOut = item.deepCopy();
                JsonArray children = new JsonArray();
                for (JsonObject childIn : rows(itemIn, "ri")) {
                    children.add(saveItem(childIn, receipt, num(item, "r"), now).deepCopy());
                }
                itemOut.add("ri", children);
                itemsOut.add(itemOut);
            }
            receiptOut.add("iri", itemsOut);
            receiptsOut.add(receiptOut);
        }
        JsonArray transfersOut = new JsonArray();
        for (JsonObject transferIn : rows(in, "ptd")) {
            JsonObject transfer = upsert(TRANSFER, transferIn, now);
            transfer.addProperty("iss", true);
            for (String key : new String[]{"oprid", "nprid"}) renumber(transfer, key, POS);
            for (String key : new String[]{"oiriid", "niriid"}) renumber(transfer, key, ITEM);
            transfersOut.add(transfer.deepCopy());
        }
        reply.add("ir", receiptsOut);
        reply.add("ptd", transfersOut);
        return result(1, "", reply);
    }

    /** Saves an item (parent 0) or a child of the item with server id parentId. */
    private JsonObject saveItem(JsonObject in, JsonObject receipt, long parentId, String now) {
        JsonObject item = upsert(ITEM, in, now, "ri");
        item.addProperty("irid", num(receipt, "r"));
        item.addProperty("iss", true);
        if (parentId != 0) item.addProperty("pid", parentId);
        renumber(item, "rriidp", ITEM);
        return item;
    }

    /** Finds the stored row by uid (else by a positive r), copies the posted keys but the nested
     *  lists onto it or onto a new row with a new id, and stamps ua. */
    private JsonObject upsert(String list, JsonObject in, String now, String... nested) {
        JsonObject row = find(list, in);
        long r;
        if (row == null) {
            row = new JsonObject();
            array(data, list).add(row);
            r = nextId++;
        } else {
            r = num(row, "r");
        }
        for (Map.Entry<String, JsonElement> entry : in.entrySet()) {
            if (!Arrays.asList(nested).contains(entry.getKey())) row.add(entry.getKey(), entry.getValue().deepCopy());
        }
        for (String key : STRINGS.get(list)) {
            if (!row.has(key) || row.get(key).isJsonNull()) row.addProperty(key, "");
        }
        long clientId = num(in, "r");
        if (clientId != 0 && clientId != r) newIds.computeIfAbsent(list, k -> new HashMap<>()).put(clientId, r);
        row.addProperty("r", r);
        row.addProperty("ua", now);
        return row;
    }

    private JsonObject find(String list, JsonObject in) {
        String uid = str(in, "uid");
        long r = num(in, "r");
        boolean byUid = !uid.isEmpty() && !uid.equals(ZERO_GUID);
        if (!byUid && r <= 0) return null;
        for (JsonObject row : rows(data, list)) {
            if (byUid ? uid.equalsIgnoreCase(str(row, "uid")) : num(row, "r") == r) return row;
        }
        return null;
    }

    /** Points a reference at the server id when it holds a client id that was renumbered. */
    private void renumber(JsonObject row, String key, String list) {
        Long id = newIds.getOrDefault(list, Map.of()).get(num(row, key));
        if (num(row, key) < 0 && id != null) row.addProperty(key, id);
    }

    /** Marks the pos with r = PosId printed and records the printer. */
    private JsonObject accountSummary(JsonElement body) {
        JsonObject in = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        long posId = num(in, "PosId");
        for (JsonObject pos : rows(data, POS)) {
            if (num(pos, "r") == posId && posId > 0) {
                String now = LocalDateTime.now().format(TIME);
                pos.addProperty("isp", true);
                pos.addProperty("ua", now);
                JsonObject printed = new JsonObject();
                printed.addProperty("PosId", posId);
                printed.addProperty("PrinterName", str(in, "PrinterName"));
                printed.addProperty("At", now);
                array(data, "AccountSummary").add(printed);
                return result(1, "", pos.deepCopy());
            }
        }
        return result(0, "No pos with id " + posId, null);
    }

    private JsonObject callerId(JsonElement body) {
        if (!body.isJsonPrimitive()) return result(0, "CallerId expects the number as a JSON string", null);
        array(data, "CallerId").add(body.getAsString());
        return result(1, "", null);
    }

    /** The card with that r (number), or with that code, ProxyNo or NFC UID (string). */
    private JsonElement loyalityCard(JsonElement body) {
        if (!body.isJsonPrimitive()) return JsonNull.INSTANCE;
        JsonPrimitive key = body.getAsJsonPrimitive();
        String text = key.getAsString().trim();
        for (JsonObject card : rows(data, "LoyalityCard")) {
            boolean match = key.isNumber() ? num(card, "r") == key.getAsLong()
                    : !text.isEmpty() && (text.equalsIgnoreCase(str(card, "lcc")) || text.equalsIgnoreCase(str(card, "pn"))
                    || text.equalsIgnoreCase(str(card, "nfc")));
            if (match) {
                JsonObject reply = card.deepCopy();
                reply.remove("nfc");
                return reply;
            }
        }
        return JsonNull.INSTANCE;
    }

    /** id 0: every row of the list (the open accounts); else the rows whose key equals id. */
    private JsonArray accounts(String list, String key, long id) {
        JsonArray out = new JsonArray();
        for (JsonObject row : rows(data, list)) {
            if (id == 0 || num(row, key) == id) out.add(row.deepCopy());
        }
        return out;
    }

    private static JsonObject result(int status, String error, JsonObject pos) {
        JsonObject result = new JsonObject();
        result.addProperty("Status", status);
        result.addProperty("ErrorMessage", error);
        result.add("PosModel", pos == null ? JsonNull.INSTANCE : pos);
        return result;
    }

    /** Header time (epoch ms) as device wall-clock time less a 10-minute margin; null = no filter. */
    private static LocalDateTime sinceTime(String header) {
        try {
            long ms = Long.parseLong(header.trim());
            return ms < 0 ? null : LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).minusMinutes(10);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean changedSince(JsonObject row, LocalDateTime from) {
        String ua = str(row, "ua");
        if (from == null || ua.isEmpty()) return true;
        try {
            return !LocalDateTime.parse(ua.length() > 19 ? ua.substring(0, 19) : ua, TIME).isBefore(from);
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static long queryId(String query) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("id")) {
                try {
                    return Long.parseLong(URLDecoder.decode(kv[1], StandardCharsets.UTF_8).trim());
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return 0;
    }

    private static JsonElement parse(String body) {
        return body.trim().isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(body);
    }

    /** A JSON array member, created empty when missing; IllegalStateException when not an array. */
    private static JsonArray array(JsonObject owner, String key) {
        if (!owner.has(key) || owner.get(key).isJsonNull()) owner.add(key, new JsonArray());
        if (!owner.get(key).isJsonArray()) throw new IllegalStateException(key + " is not an array");
        return owner.getAsJsonArray(key);
    }

    /** The objects of a JSON array member; IllegalStateException when one is not an object. */
    private static List<JsonObject> rows(JsonObject owner, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement element : array(owner, key)) out.add(element.getAsJsonObject());
        return out;
    }

    private static String str(JsonObject row, String key) {
        JsonElement value = row.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static long num(JsonObject row, String key) {
        try {
            JsonElement value = row.get(key);
            return value != null && value.isJsonPrimitive() ? value.getAsNumber().longValue() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean bool(JsonObject row, String key) {
        JsonElement value = row.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }
}
