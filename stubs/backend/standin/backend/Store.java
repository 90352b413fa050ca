/*
 * Stand-in part of the backend server (see Backend): the company's and the state registry's data
 * as shipped in the data folder (staff.json, registry.json, contracts.json, addresses.json,
 * templates/<type>.html, the reference finger image), and the state folder that keeps everything
 * the server receives (records per endpoint, the signatures stored per contract number).
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Store {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final File dataDir;
    final File stateDir;
    final List<JsonObject> staff = new ArrayList<>();
    final List<JsonObject> persons = new ArrayList<>();
    final List<JsonObject> contracts = new ArrayList<>();
    final List<JsonObject> districts = new ArrayList<>();
    private final Map<String, FingerprintTemplate> fingers = new HashMap<>();
    private final File signatureDir;
    private final File signatureIndex;
    /** Contract number -> {id, user, staff, owner, created_at}: file names in signatureDir. */
    private final JsonObject signatures;
    private int sequence;

    Store(File dataDir, File stateDir) throws IOException {
        this.dataDir = dataDir;
        this.stateDir = stateDir;
        load("staff.json", "staff", staff);
        load("registry.json", "persons", persons);
        load("contracts.json", "contracts", contracts);
        load("addresses.json", "districts", districts);
        signatureDir = new File(stateDir, "signatures");
        signatureDir.mkdirs();
        signatureIndex = new File(signatureDir, "index.json");
        signatures = signatureIndex.isFile() ? readJson(signatureIndex) : new JsonObject();
    }

    private void load(String file, String key, List<JsonObject> into) throws IOException {
        for (JsonElement e : readJson(new File(dataDir, file)).getAsJsonArray(key))
            into.add(e.getAsJsonObject());
    }

    private static JsonObject readJson(File f) throws IOException {
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, JsonObject.class);
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Register numbers compare without case and surrounding blanks ("уб99010112" = "УБ99010112"). */
    static String register(String s) {
        return s == null ? "" : s.trim().toUpperCase(Locale.ROOT);
    }

    JsonObject staffByName(String username) {
        for (JsonObject s : staff)
            if (username.equals(str(s, "username")))
                return s;
        return null;
    }

    JsonObject staffById(String id) {
        for (JsonObject s : staff)
            if (id.equals(str(s, "id")))
                return s;
        return null;
    }

    JsonObject person(String regNum) {
        for (JsonObject p : persons)
            if (register(regNum).equals(register(str(p, "regnum"))))
                return p;
        return null;
    }

    /** The contract for the number, of the given service (null: any service). */
    JsonObject contract(String phone, String service) {
        for (JsonObject c : contracts)
            if (phone.equals(str(c, "phone")) && (service == null || service.equals(str(c, "service"))))
                return c;
        return null;
    }

    List<JsonObject> contractsOf(String regNum) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : contracts)
            if (register(regNum).equals(register(str(c, "register"))))
                found.add(c);
        return found;
    }

    JsonObject district(String id) {
        for (JsonObject d : districts)
            if (id.equals(str(d, "districtId")))
                return d;
        return null;
    }

    String template(String type) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, "templates/" + type + ".html").toPath()),
                StandardCharsets.UTF_8);
    }

    /** The person's reference finger as a SourceAFIS template (500 dpi), built once. */
    synchronized FingerprintTemplate finger(JsonObject person) throws IOException {
        String file = str(person, "finger");
        FingerprintTemplate t = fingers.get(file);
        if (t == null) {
            t = new FingerprintTemplate(Files.readAllBytes(new File(dataDir, file).toPath()), 500);
            fingers.put(file, t);
        }
        return t;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Keeps one received request: folder state/<endpoint>/<time>-<n>-<key>/ with fields.json (the
     * text parameters, minus those named in skip) and every file part (and the given extra files)
     * under its part name. Returns the folder's name, used as the record id.
     */
    synchronized String record(String endpoint, String key, Request req, Map<String, byte[]> extra,
                               String... skip) throws IOException {
        String id = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + "-" + (++sequence)
                + (key.isEmpty() ? "" : "-" + key.replaceAll("[^\\p{L}\\p{N}]", "_"));
        File dir = new File(new File(stateDir, endpoint), id);
        dir.mkdirs();
        JsonObject fields = new JsonObject();
        for (Map.Entry<String, String> p : req.params.entrySet())
            if (!List.of(skip).contains(p.getKey()))
                fields.addProperty(p.getKey(), p.getValue());
        for (Map.Entry<String, Request.Part> f : req.files.entrySet()) {
            fields.addProperty(f.getKey() + ".file", f.getValue().fileName);
            Files.write(new File(dir, f.getKey() + extension(f.getValue().data)).toPath(), f.getValue().data);
        }
        if (extra != null)
            for (Map.Entry<String, byte[]> f : extra.entrySet())
                Files.write(new File(dir, f.getKey() + extension(f.getValue())).toPath(), f.getValue());
        fields.addProperty("received_at", now());
        write(new File(dir, "fields.json"), fields);
        return id;
    }

    /** Stores a signature image (role user, staff or owner) as the contract number's latest. */
    synchronized void signature(String phone, String role, byte[] image) throws IOException {
        JsonObject entry = signatures.has(phone) ? signatures.getAsJsonObject(phone) : new JsonObject();
        int n = entry.has("id") ? entry.get("id").getAsInt() + 1 : 1;
        String file = phone + "-" + role + "-" + n + extension(image);
        Files.write(new File(signatureDir, file).toPath(), image);
        entry.addProperty("id", n);
        entry.addProperty(role, file);
        entry.addProperty("created_at", now());
        signatures.add(phone, entry);
        write(signatureIndex, signatures);
    }

    synchronized JsonObject signatures(String phone) {
        return signatures.has(phone) ? GSON.fromJson(signatures.get(phone), JsonObject.class) : null;
    }

    /** A stored signature image by file name, or null. */
    byte[] signatureFile(String name) throws IOException {
        File f = new File(signatureDir, name);
        if (name.contains("/") || name.contains("\\") || name.equals("index.json") || !f.isFile())
            return null;
        return Files.readAllBytes(f.toPath());
    }

    private static void write(File f, JsonElement json) throws IOException {
        try (Writer w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
            new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJson(json, w);
        }
    }

    static String extension(byte[] data) {
        if (data.length > 3 && data[0] == '%' && data[1] == 'P' && data[2] == 'D' && data[3] == 'F')
            return ".pdf";
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G')
            return ".png";
        if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8)
            return ".jpg";
        return ".bin";
    }
}
