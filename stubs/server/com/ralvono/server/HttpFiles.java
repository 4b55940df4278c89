/*
 * Stand-in for the chat server, which cannot be had: its HTTP side, on the chat port. Uploads
 * (Urls.uploadFileUrl, Urls.uploadImageUrl: multipart "fileToUpload", answered with
 * {"status", "data": url}), downloads of what was uploaded, and the sticker images and packs.
 */
package com.ralvono.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers one HTTP request per call to serve: it reads the request line and headers, takes the
 * body by Content-Length or chunked encoding, and drops any query string. A POST to either upload
 * path has its multipart body split by parts, and the last part named fileToUpload is kept in
 * memory under a counter-numbered, sanitised name and answered with its URL; the map and counter
 * are shared, so both are touched only under the instance lock. Any other path is looked up as a
 * stored file, a pack zip built on each request, or a single sticker, and every sticker image is a
 * filled circle coloured from its name's hash.
 */
final class HttpFiles {

    /** Larger uploads are refused with status -1003 ("file too large"). */
    static final int MAX_UPLOAD = 20 * 1024 * 1024;
    /** The sticker packs offered for download (category 1 is built into the client). */
    static final String[][] PACKS = {{"2", "Faces"}, {"3", "Animals"}};

    private final ChatServer server;
    private final Map<String, byte[]> stored = new HashMap<String, byte[]>();
    private int nextFile = 1;

    HttpFiles(ChatServer server) {
        this.server = server;
    }

    String base() {
        return "http://" + server.getHost() + ":" + server.getPort() + "/";
    }

    JSONArray stickerPackets() throws JSONException {
        JSONArray a = new JSONArray();
        for (String[] pack : PACKS) {
            a.put(new JSONObject().put("id", pack[0]).put("name", pack[1])
                    .put("mini_cover", base() + "sticker/" + pack[0] + "/icon.png")
                    .put("full_cover", base() + "sticker/" + pack[0] + "/icon.png")
                    .put("url", base() + "sticker/packs/" + pack[0] + ".zip"));
        }
        return a;
    }

    /** One request, then the connection closes. */
    void serve(Socket socket, InputStream in) throws IOException {
        String[] request = line(in).split(" ");
        Map<String, String> headers = new HashMap<String, String>();
        for (String h = line(in); !h.isEmpty(); h = line(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
        }
        byte[] body = body(in, headers);
        String path = request.length > 1 ? request[1] : "/";
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        OutputStream out = socket.getOutputStream();
        String base = headers.containsKey("host") ? "http://" + headers.get("host") + "/" : base();
        if (request[0].equals("POST") && path.toLowerCase().matches("/api/(uploadmessagefile|uploadimg)")) {
            respond(out, 200, "application/json", upload(headers.getOrDefault("content-type", ""), body, base));
        } else {
            byte[] file = download(path);
            if (file == null) {
                respond(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                respond(out, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", request[0].equals("HEAD") ? new byte[0] : file);
            }
        }
    }

    private byte[] upload(String contentType, byte[] body, String base) {
        String status;
        int b = contentType.indexOf("boundary=");
        Part file = null;
        if (b >= 0) {
            for (Part part : parts(body, contentType.substring(b + 9).replace("\"", "").split(";")[0])) {
                if ("fileToUpload".equals(part.name)) {
                    file = part;
                }
            }
        }
        if (file == null) {
            status = "{\"status\":-1,\"data\":\"no file\"}";
        } else if (file.data.length > MAX_UPLOAD) {
            status = "{\"status\":-1003,\"data\":\"file too large\"}";
        } else {
            String name;
            synchronized (this) {
                name = (nextFile++) + "/" + (file.filename == null || file.filename.isEmpty() ? "file" : file.filename.replaceAll("[^A-Za-z0-9._-]", "_"));
                stored.put(name, file.data);
            }
            status = "{\"status\":1,\"data\":" + JSONObject.quote(base + "files/" + name) + "}";
        }
        return status.getBytes(StandardCharsets.UTF_8);
    }

    private byte[] download(String path) throws IOException {
        if (path.startsWith("/files/")) {
            synchronized (this) {
                return stored.get(path.substring(7));
            }
        }
        if (path.startsWith("/sticker/packs/") && path.endsWith(".zip")) {
            String id = path.substring(15, path.length() - 4);
            for (String[] pack : PACKS) {
                if (pack[0].equals(id)) {
                    ByteArrayOutputStream zip = new ByteArrayOutputStream();
                    try (ZipOutputStream z = new ZipOutputStream(zip)) {
                        // One folder named by the pack id: the client unzips into its sticker folder.
                        z.putNextEntry(new ZipEntry(id + "/"));
                        z.closeEntry();
                        for (String entry : new String[] {"icon.png", "001.png", "002.png", "003.png"}) {
                            z.putNextEntry(new ZipEntry(id + "/" + entry));
                            z.write(image(id + entry));
                            z.closeEntry();
                        }
                    }
                    return zip.toByteArray();
                }
            }
            return null;
        }
        return path.startsWith("/sticker/") ? image(path) : null;
    }

    /** A small sticker image, its colour taken from its name. */
    private static byte[] image(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(name.hashCode() | 0xFF000000));
        g.fillOval(4, 4, 56, 56);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void respond(OutputStream out, int code, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; ) {
                b.write(in.readNBytes(n));
                line(in);
            }
            return b.toByteArray();
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
    }

    static final class Part {
        String name, filename;
        byte[] data;
    }

    /** The parts of a multipart/form-data body. */
    static List<Part> parts(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<Part>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), Math.max(headersEnd, start));
            if (headersEnd < 0 || next < 0) {
                break;
            }
            Part part = new Part();
            String head = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            part.name = attribute(head, "name");
            part.filename = attribute(head, "filename");
            part.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            parts.add(part);
            at = next + 2;
        }
        return parts;
    }

    private static String attribute(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + key.length() + 3;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) {
                if (data[i + k] != pattern[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
