/*
 * Stand-in part of the backend server (see Backend): reads one request the way the company backend
 * takes it - parameters from the query string and from the body, which is a form
 * (application/x-www-form-urlencoded, as the app's NetworkRequest posts it), multipart/form-data
 * (the Apache HttpClient MultipartEntity uploads), or a JSON object.
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

final class Request {

    /** A file part of a multipart body. */
    static final class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    final String method;
    final String path;
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, Part> files = new LinkedHashMap<>();

    private Request(String method, String path) {
        this.method = method;
        this.path = path;
    }

    static Request read(HttpExchange ex) throws IOException {
        Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath());
        r.form(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        if (body.length == 0)
            return r;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (type.toLowerCase().startsWith("multipart/")) {
            r.multipart(body, attribute(type, "boundary"));
        } else {
            String text = new String(body, charset(type)).trim();
            if (text.startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : new Gson().fromJson(text, JsonObject.class).entrySet())
                    r.params.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
            } else {
                r.form(text);
            }
        }
        return r;
    }

    /** The parameter's value, or "" when it was not sent. */
    String get(String name) {
        String v = params.get(name);
        return v == null ? "" : v.trim();
    }

    /**
     * Decodes a base64 parameter (Android's Base64.DEFAULT wraps lines; a '+' sent without URL
     * encoding arrives as a space; a data: URI prefix is dropped). Null when absent or not base64.
     */
    byte[] base64(String name) {
        String v = params.get(name);
        if (v == null)
            return null;
        int comma = v.indexOf(',');
        if (v.startsWith("data:") && comma > 0)
            v = v.substring(comma + 1);
        v = v.trim().replace(' ', '+').replaceAll("[\\r\\n\\t]", "");
        if (v.isEmpty())
            return null;
        try {
            return Base64.getDecoder().decode(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void form(String text) {
        if (text == null || text.isEmpty())
            return;
        if (text.startsWith("?"))
            text = text.substring(1);
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            // a stray '%' in an unencoded value: keep the text as sent
            return s;
        }
    }

    private void multipart(byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter has no CRLF before it
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd < 0 ? start : headersEnd);
            if (headersEnd < 0 || next < 0)
                break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            String name = null, fileName = null, partType = "";
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    partType = line;
                }
            }
            if (name != null) {
                if (fileName != null)
                    files.put(name, new Part(fileName, content));
                else
                    params.put(name, new String(content, charset(partType)));
            }
            pos = next + 2;
        }
    }

    /** Value of attribute name in a header such as: form-data; name="file"; filename="a.pdf". */
    private static String attribute(String header, String name) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
                    v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static Charset charset(String contentType) {
        String cs = attribute(contentType, "charset");
        try {
            return cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs);
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
