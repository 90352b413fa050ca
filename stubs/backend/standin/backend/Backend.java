/*
 * Stand-in for the company backend the app talks to (staff login, e-contract server, signature
 * and PDF uploads, logs, address lists) and, through it, for the state registry (XYP: register
 * check, fingerprint check, passport data), neither of which can be reached here. One small HTTP
 * server on 127.0.0.1 answers every URL in res/values/strings.xml (/<key>, /e-contract/,
 * /e-contract/iptv, /pipelines/<id>) in the shapes the app parses, computed from the data files it
 * ships (system property standin.backend.data, default stubs/data) and from what it is sent, which
 * it keeps in a state folder (standin.backend.state, default target/backend-state). Fingerprint
 * matching is handed on to SourceAFIS (com.machinezoo.sourceafis:sourceafis, 500 dpi, threshold 40).
 *
 * Start: Backend.start() (idempotent; tests and the start launcher call it) or
 * java -cp ... standin.backend.Backend. Port: standin.backend.port, default 8765.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public final class Backend {

    static final double THRESHOLD = 40;

    private static Backend running;

    private final HttpServer server;
    private final Store store;
    private final int port;
    private final File stateDir;

    private Backend(HttpServer server, Store store, int port, File stateDir) {
        this.server = server;
        this.store = store;
        this.port = port;
        this.stateDir = stateDir;
    }

    /**
     * Starts the server once per JVM and returns it. Robolectric loads this class again in each
     * sandbox class loader, so the running HttpServer is also kept in the system properties
     * (a JDK type every loader shares) and a later loader hands that one back.
     */
    public static synchronized Backend start() throws IOException {
        if (running != null)
            return running;
        int port = Integer.getInteger("standin.backend.port", 8765);
        File stateDir = new File(System.getProperty("standin.backend.state", "target/backend-state"));
        String key = "standin.backend.server." + port;
        Object shared = System.getProperties().get(key);
        if (shared instanceof HttpServer) {
            running = new Backend((HttpServer) shared, null, port, stateDir);
            return running;
        }
        Store store = new Store(new File(System.getProperty("standin.backend.data", "stubs/data")), stateDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Backend backend = new Backend(server, store, port, stateDir);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.getProperties().put(key, server);
        running = backend;
        return backend;
    }

    public static void main(String[] args) throws IOException {
        Backend b = start();
        System.out.println("backend stand-in listening on http://127.0.0.1:" + b.port + "/ (state: "
                + b.stateDir.getAbsolutePath() + ")");
    }

    public int port() {
        return port;
    }

    /** The folder where everything received is kept. */
    public File stateDir() {
        return stateDir;
    }

    public static synchronized void stop() {
        if (running == null)
            return;
        System.getProperties().remove("standin.backend.server." + running.port);
        running.server.stop(0);
        running = null;
    }

    /** One answer: status, content type and body. */
    private static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Answer json(int status, JsonObject o) {
        return new Answer(status, "application/json; charset=UTF-8", Store.GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Answer json(JsonObject o) {
        return json(200, o);
    }

    private static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Number)
                o.addProperty((String) keyValues[i], (Number) v);
            else if (v instanceof JsonElement)
                o.add((String) keyValues[i], (JsonElement) v);
            else
                o.addProperty((String) keyValues[i], (String) v);
        }
        return o;
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            Request req = Request.read(ex);
            log(req);
            a = route(req);
        } catch (Exception e) {
            e.printStackTrace();
            a = json(500, obj("code", 500, "message", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", a.type);
        ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(a.body);
        }
    }

    /** One line per request in state/requests.log: time, method, path and the parameter names. */
    private void log(Request req) throws IOException {
        File f = new File(stateDir, "requests.log");
        f.getParentFile().mkdirs();
        String line = Store.now() + " " + req.method + " " + req.path + " " + req.params.keySet()
                + (req.files.isEmpty() ? "" : " files " + req.files.keySet()) + "\n";
        synchronized (store) {
            Files.write(f.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private Answer route(Request req) throws IOException {
        String path = req.path;
        if (path.startsWith("/pipelines/"))
            return pipelineImage(path.substring("/pipelines/".length()));
        switch (path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path) {
            case "/login": return login(req);
            case "/check_register": return checkRegister(req);
            case "/checkSignatureAgreement": return checkSignatureAgreement(req);
            case "/finger_print": return fingerPrint(req);
            case "/passpord_scan_info": return passportScan(req);
            case "/sendSPS": return sendSps(req);
            case "/saveLog": return saveLog(req);
            case "/sendLog": return sendLog(req);
            case "/sendSign": return contractHtml(req, "mobile", false);
            case "/sendSignPipeline": return contractHtml(req, "mobile", true);
            case "/sendSignIPTV": return contractHtml(req, "iptv", false);
            case "/sendSignIptvPipeline": return contractHtml(req, "iptv", true);
            case "/sendSignDealer": return contractHtml(req, "dealer", false);
            case "/e-contract": return econtract(req, "mobile");
            case "/e-contract/iptv": return econtract(req, "iptv");
            case "/sendUserSign": return sendUserSign(req);
            case "/getSignature": return getSignature(req);
            case "/getSignatureIPTV": return getSignatureIptv(req);
            case "/duureg": return districts();
            case "/khoroo": return khoroos(req);
            case "/bair": return buildings(req);
            case "/sendPdf": return upload(req, "sendPdf", "mobile");
            case "/sendPdfIPTV": return upload(req, "sendPdfIPTV", "iptv");
            case "/sendPdfIPTVCorp": return upload(req, "sendPdfIPTVCorp", "iptv");
            case "/sendDealer": return upload(req, "sendDealer", "dealer");
            case "/cancelContractUrl": return cancelContract(req);
            default: return json(404, obj("code", 404, "message", "Хаяг олдсонгүй: " + path));
        }
    }

    // ---- staff --------------------------------------------------------------------------------

    private Answer login(Request req) {
        JsonObject s = store.staffByName(req.get("username"));
        if (s == null)
            return json(obj("result_code", 1002, "result_message", "Хэрэглэгчийн нэр бүртгэлгүй байна"));
        if (!req.get("password").equals(Store.str(s, "password")))
            return json(obj("result_code", 1001, "result_message", "Нууц үг буруу байна"));
        // the app reads the given name under the key "fistname"
        return json(obj("result_code", 1000, "result_message", "Амжилттай нэвтэрлээ",
                "id", Store.str(s, "id"), "lastname", Store.str(s, "lastname"), "fistname", Store.str(s, "firstname"),
                "email", Store.str(s, "email"), "position", Store.str(s, "position"), "phone", Store.str(s, "phone"),
                "vpn", Store.str(s, "vpn"), "register", Store.str(s, "register"),
                "department", Store.str(s, "department"), "division", Store.str(s, "division")));
    }

    // ---- state registry (XYP) -----------------------------------------------------------------

    private Answer checkRegister(Request req) {
        JsonObject p = store.person(req.get("regNum"));
        if (p == null)
            return json(obj("result_code", 1001, "success", 0,
                    "message", "Регистрийн дугаар " + req.get("regNum") + " улсын бүртгэлд олдсонгүй"));
        return json(obj("result_code", 1000, "xyp", "Иргэний бүртгэлийн мэдээлэл амжилттай олдлоо: "
                + Store.str(p, "surname") + " " + Store.str(p, "lastname") + " " + Store.str(p, "firstname")));
    }

    private Answer checkSignatureAgreement(Request req) {
        List<JsonObject> cs = store.contractsOf(req.get("cus_reg"));
        if (cs.isEmpty())
            return json(obj("success", 0, "message", "Харилцагчийн гэрээ олдсонгүй: " + req.get("cus_reg")));
        return json(obj("success", 1, "message", "Харилцагч " + Store.str(cs.get(0), "name") + ": "
                + cs.size() + " гэрээтэй"));
    }

    /** The person as the registry answers it; the register with lower-case letters, as XYP sends it. */
    private static JsonObject xyp(JsonObject p, boolean passport) {
        JsonObject o = obj("regnum", Store.str(p, "regnum").toLowerCase(java.util.Locale.ROOT),
                "lastname", Store.str(p, "lastname"), "firstname", Store.str(p, "firstname"),
                "surname", Store.str(p, "surname"), "birthDateAsText", Store.str(p, "birthDateAsText"),
                "birthPlace", Store.str(p, "birthPlace"), "gender", Store.str(p, "gender"),
                "nationality", Store.str(p, "nationality"), "civilId", Store.str(p, "civilId"),
                "passportIssueDate", Store.str(p, "passportIssueDate"),
                "passportExpireDate", Store.str(p, "passportExpireDate"), "image", Store.str(p, "portrait"));
        if (passport)
            o.addProperty("passportAddress", Store.str(p, "passportAddress"));
        return o;
    }

    private Answer fingerPrint(Request req) throws IOException {
        byte[] image = req.base64("image");
        JsonObject p = store.person(req.get("regNum"));
        FingerprintTemplate probe = null;
        if (image != null) {
            try {
                probe = new FingerprintTemplate(image, 500);
            } catch (RuntimeException notAnImage) {
                probe = null;
            }
        }
        double score = p == null || probe == null ? 0 : new FingerprintMatcher(store.finger(p)).match(probe);
        // the score is kept with what was received
        req.params.put("score", String.format(java.util.Locale.US, "%.1f", score));
        store.record("finger_print", req.get("regNum"), req,
                image == null ? null : Collections.singletonMap("finger", image), "image");
        if (probe == null)
            return json(obj("result_code", 1001, "result_message", "Хурууны хээний зураг уншигдсангүй"));
        if (p == null)
            return json(obj("result_code", 1000, "xyp", "Регистрийн дугаар " + req.get("regNum") + " улсын бүртгэлд олдсонгүй"));
        if (score < THRESHOLD)
            return json(obj("result_code", 1000, "xyp", "Хурууны хээ таарсангүй"));
        return json(obj("result_code", 1000, "result_message", "Амжилттай",
                "xyp", Store.GSON.toJson(xyp(p, false)),
                "address_info", Store.GSON.toJson(obj("fullAddress", Store.str(p, "address")))));
    }

    private Answer passportScan(Request req) {
        JsonObject p = store.person(req.get("regNum"));
        if (p == null)
            return json(obj("result_code", 1001, "result_msg", "Регистрийн дугаар " + req.get("regNum") + " улсын бүртгэлд олдсонгүй"));
        return json(obj("result_code", 1000, "xyp", Store.GSON.toJson(xyp(p, true))));
    }

    private Answer sendSps(Request req) throws IOException {
        if (store.person(req.get("reg")) == null)
            return json(obj("code", 1001, "success", 0, "message", "Иргэн бүртгэлгүй: " + req.get("reg")));
        String id = store.record("sendSPS", req.get("reg"), req, null);
        return json(obj("code", 1000, "success", 1, "message", "СПС-д амжилттай илгээлээ", "id", id));
    }

    private Answer saveLog(Request req) throws IOException {
        if (req.get("reg_num").isEmpty())
            return json(obj("result_code", 1001, "message", "Регистрийн дугаар ирсэнгүй"));
        byte[] portrait = req.base64("portrait");
        store.record("saveLog", req.get("reg_num"), req,
                portrait == null ? null : Collections.singletonMap("portrait", portrait), "portrait");
        return json(obj("result_code", 1000, "message", "Мэдээлэл амжилттай хадгалагдлаа"));
    }

    // ---- contracts ----------------------------------------------------------------------------

    private static Answer notFound(String message) {
        return json(404, obj("code", 1001, "message", message));
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The contract HTML for the number, from its type's template, filled with its data. */
    private Answer contractHtml(Request req, String service, boolean pipeline) throws IOException {
        JsonObject c = store.contract(req.get("phone"), service);
        if (c == null)
            return notFound("Гэрээ олдсонгүй: " + req.get("phone"));
        JsonObject s = store.staffById(req.get("staff_id"));
        String staff = s == null ? req.get("staff_id")
                : Store.str(s, "lastname") + " " + Store.str(s, "firstname") + " (" + req.get("staff_id") + ")";
        boolean corporate = c.has("corporate") && c.get("corporate").getAsBoolean();
        String html = store.template(Store.str(c, "type"))
                .replace("%PHONE%", escape(Store.str(c, "phone")))
                .replace("%DATE%", escape(Store.str(c, "createdAt")))
                .replace("%TYPE%", escape(Store.str(c, "type")))
                .replace("%KIND%", corporate ? "байгууллага" : "хувь хүн")
                .replace("%NAME%", escape(Store.str(c, "name")))
                .replace("%REGISTER%", escape(Store.str(c, "register")))
                .replace("%STAFF%", escape(staff))
                // a pipeline contract carries the certificate image the pipeline screen fills in
                .replace("%PIPELINE%", pipeline
                        ? "<p>Гэрчилгээ: <img height=\"120\" width=\"200\" src=\"{pipeline_placeholder}\" /></p>" : "");
        return new Answer(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private Answer econtract(Request req, String service) {
        JsonObject c = store.contract(req.get("phone"), service);
        if (c == null)
            return notFound("Гэрээ олдсонгүй: " + req.get("phone"));
        return json(obj("econtract_arr", obj("phone", Store.str(c, "phone"), "createdAt", Store.str(c, "createdAt")),
                "econtract_cust_arr", obj("personGivenName", Store.str(c, "name"), "personRegNo", Store.str(c, "register")),
                "econtract_type_arr", obj("code", Store.str(c, "type"), "service", service)));
    }

    private Answer sendLog(Request req) throws IOException {
        if (req.get("phone").isEmpty())
            return json(obj("code", 1001, "message", "Дугаар ирсэнгүй"));
        store.record("sendLog", req.get("phone"), req, null);
        return json(obj("code", 1000, "message", "Лог хадгалагдлаа"));
    }

    // ---- signatures ---------------------------------------------------------------------------

    private Answer sendUserSign(Request req) throws IOException {
        byte[] photo = req.base64("photo");
        if (photo == null || Store.extension(photo).equals(".bin"))
            return json(obj("success", 0, "message", "Гарын үсгийн зураг ирсэнгүй"));
        if (store.contract(req.get("mobile"), null) == null)
            return json(obj("success", 0, "message", "Гэрээ олдсонгүй: " + req.get("mobile")));
        store.record("sendUserSign", req.get("mobile"), req, Collections.singletonMap("photo", photo), "photo");
        store.signature(req.get("mobile"), "user", photo);
        return json(obj("success", 1, "message", "Гарын үсэг хадгалагдлаа"));
    }

    /**
     * The signature image ids stored for a contract (served under /pipelines/<id>). With type 1 the
     * IPTV pipeline screen sends the customer's register in "phone", so both are looked for.
     */
    private Answer getSignature(Request req) {
        String phone = req.get("phone");
        JsonObject found = null;
        for (JsonObject c : store.contracts) {
            if ("1".equals(req.get("type")) && !"iptv".equals(Store.str(c, "service")))
                continue;
            boolean byPhone = phone.equals(Store.str(c, "phone"))
                    && (req.get("register").isEmpty() || Store.register(req.get("register")).equals(Store.register(Store.str(c, "register"))));
            if (byPhone || Store.register(phone).equals(Store.register(Store.str(c, "register")))) {
                found = c;
                break;
            }
        }
        if (found == null)
            return json(obj("code", 1001, "result", "Гэрээ олдсонгүй: " + phone));
        JsonObject s = store.signatures(Store.str(found, "phone"));
        return json(obj("code", 1000, "phone", Store.str(found, "phone"),
                "image1", Store.str(s, "user"), "image2", Store.str(s, "staff"), "image3", Store.str(s, "owner")));
    }

    private Answer getSignatureIptv(Request req) throws IOException {
        String phone = req.get("phone");
        if (store.contract(phone, "iptv") == null)
            return notFound("Гэрээ олдсонгүй: " + phone);
        JsonObject s = store.signatures(phone);
        if (s == null)
            return json(obj("phone", phone, "message", "Гарын үсэг хадгалагдаагүй"));
        JsonObject o = obj("phone", phone);
        o.addProperty("id", s.get("id").getAsInt());
        o.addProperty("userSign", dataUri(Store.str(s, "user")));
        o.addProperty("staffSign", dataUri(Store.str(s, "staff")));
        o.addProperty("ownerSign", dataUri(Store.str(s, "owner")));
        o.addProperty("created_at", Store.str(s, "created_at"));
        return json(o);
    }

    /** A stored image as a data: URI the contract's img src can take; null when none. */
    private String dataUri(String file) throws IOException {
        byte[] b = file == null ? null : store.signatureFile(file);
        if (b == null)
            return null;
        return "data:image/" + (file.endsWith(".png") ? "png" : "jpeg") + ";base64," + Base64.getEncoder().encodeToString(b);
    }

    private Answer pipelineImage(String id) throws IOException {
        byte[] b = store.signatureFile(id);
        if (b == null)
            return notFound("Зураг олдсонгүй: " + id);
        return new Answer(200, id.endsWith(".png") ? "image/png" : "image/jpeg", b);
    }

    // ---- address lists ------------------------------------------------------------------------

    private Answer districts() {
        JsonArray list = new JsonArray();
        for (JsonObject d : store.districts)
            list.add(obj("districtId", Store.str(d, "districtId"), "districtName", Store.str(d, "districtName")));
        return json(obj("code", 1000, "message", "Амжилттай", "district_list", list));
    }

    private JsonObject khoroo(JsonObject district, String id) {
        for (JsonElement k : district.getAsJsonArray("khoroos"))
            if (id.equals(Store.str(k.getAsJsonObject(), "khorooId")))
                return k.getAsJsonObject();
        return null;
    }

    private Answer khoroos(Request req) {
        JsonObject d = store.district(req.get("districtId"));
        if (d == null)
            return json(obj("code", 1001, "message", "Дүүрэг олдсонгүй: " + req.get("districtId")));
        JsonArray list = new JsonArray();
        for (JsonElement k : d.getAsJsonArray("khoroos"))
            list.add(obj("khorooId", Store.str(k.getAsJsonObject(), "khorooId"),
                    "khorooName", Store.str(k.getAsJsonObject(), "khorooName")));
        return json(obj("code", 1000, "message", "Амжилттай", "khoroo_list", list));
    }

    private Answer buildings(Request req) {
        JsonObject d = store.district(req.get("districtId"));
        JsonObject k = d == null ? null : khoroo(d, req.get("khorooId"));
        if (k == null)
            return json(obj("code", 1001, "message", "Хороо олдсонгүй: " + req.get("districtId") + "/" + req.get("khorooId")));
        return json(obj("code", 1000, "message", "Амжилттай", "building_info", k.getAsJsonArray("buildings")));
    }

    // ---- uploads ------------------------------------------------------------------------------

    /**
     * A signed contract's PDF (part "file") with its images, for the number in "phone". Kept in
     * state/<endpoint>/; the IPTV signature parts become the number's stored signatures.
     */
    private Answer upload(Request req, String endpoint, String service) throws IOException {
        Request.Part pdf = req.files.get("file");
        if (pdf == null || !Store.extension(pdf.data).equals(".pdf"))
            return json(obj("success", 0, "message", "Гэрээний PDF файл ирсэнгүй"));
        String phone = req.get("phone");
        if (store.contract(phone, service) == null)
            return json(obj("success", 0, "message", "Гэрээ олдсонгүй: " + phone));
        String id = store.record(endpoint, phone, req, null);
        String[][] roles = {{"userSign", "user"}, {"staffSign", "staff"}, {"ownerSign", "owner"}};
        for (String[] r : roles)
            if (req.files.containsKey(r[0]))
                store.signature(phone, r[1], req.files.get(r[0]).data);
        return json(obj("success", 1, "message", "Гэрээ амжилттай хадгалагдлаа", "id", id));
    }

    private Answer cancelContract(Request req) throws IOException {
        Request.Part sign = req.files.get("file");
        if (sign == null || Store.extension(sign.data).equals(".bin"))
            return json(obj("code", 1001, "message", "Гарын үсгийн файл ирсэнгүй"));
        String number = req.get("contract_nmbr");
        if (store.contract(number, null) == null)
            return json(obj("code", 1002, "message", "Гэрээ олдсонгүй: " + number));
        String id = store.record("cancelContractUrl", number, req, null);
        return json(obj("code", 1000, "message", "Цуцлах хүсэлт бүртгэгдлээ", "id", id));
    }
}
