/*
 * Stand-in for the company's servers (store API, brands API, v2 API and campaign media), which
 * cannot be reached from here. It does their work from its own memory and a data folder:
 *   campaigns.json     a JSON list in CampaignsResponse's shape; a content value that is not a
 *                      message names a media file in the folder, answered as this server's URL
 *   app_versions.json  optional list of {package_name, proposed_version_code, upgrade_before}
 * OTPs are printed, as an SMS would carry them. Run it in-process, or on its own:
 *   java stubserver.StandInServer PORT DATA_FOLDER
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD;

public class StandInServer extends NanoHTTPD {
    /** The app's API date pattern (AppUtils.DATE_PATTERN), in UTC. */
    private static final DateTimeFormatter API_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final File dataFolder;
    private final SecureRandom random = new SecureRandom();
    /** phone to {device id, otp} of the last OTP issued for it */
    private final Map<Long, String[]> otps = new HashMap<>();
    private final Map<Long, Long> storeIds = new HashMap<>();
    /** access token to {store id, device id} */
    private final Map<String, String[]> devices = new HashMap<>();
    /** What was printed: the SMS sent, acknowledgements and status uploads, one line each */
    public final List<String> printed = new ArrayList<>();

    public StandInServer(int port, File dataFolder) {
        super(port);
        this.dataFolder = dataFolder;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("Stand-in server on port " + server.getListeningPort() + ", data " + args[1]);
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            if (session.getMethod() == Method.POST) {
                session.parseBody(files);
            }
            String uri = session.getUri();
            JsonElement body = files.containsKey("postData") ? JsonParser.parseString(files.get("postData")) : null;
            if (uri.endsWith("/otp_generation")) {
                return json(generateOtp(body.getAsJsonObject()));
            }
            if (uri.endsWith("/device_registration")) {
                return json(registerDevice(body.getAsJsonObject()));
            }
            Map<String, String> query = session.getParms();
            if (!isRegistered(query)) {
                return newFixedLengthResponse(Response.Status.FORBIDDEN, "application/json", status("Device not registered"));
            }
            if (uri.startsWith("/media/")) {
                return media(new File(dataFolder, new File(uri.substring(7)).getName()), session.getHeaders().get("range"));
            }
            if (uri.endsWith("/getVisibilities")) {
                return json(campaigns(query.get("timestamp"), "http://" + session.getHeaders().get("host") + "/media/"));
            }
            if (uri.endsWith("/acknowledgeDownload")) {
                return json(record("Download acknowledged", body, "Success"));
            }
            if (uri.endsWith("/" + query.get("store_id") + "/visibility_status")) {
                return json(record("Status", body, "success"));
            }
            if (uri.endsWith("/" + query.get("store_id") + "/app_version")) {
                return json(versions(body.getAsJsonArray()).toString());
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", status("Unknown API"));
        } catch (IOException | ResponseException | RuntimeException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", status(String.valueOf(e.getMessage())));
        }
    }

    private synchronized String generateOtp(JsonObject input) {
        long phone = input.get("store_phone").getAsLong();
        if (String.valueOf(phone).length() != 10) {
            return status("Invalid store phone number");
        }
        String otp = String.valueOf(100000 + random.nextInt(900000));
        otps.put(phone, new String[]{input.get("device_id").getAsString(), otp});
        print("SMS to " + phone + ": your OTP is " + otp);
        return status("Success");
    }

    private synchronized String registerDevice(JsonObject input) {
        long phone = input.get("store_phone").getAsLong();
        String deviceId = input.get("device_id").getAsString();
        String[] issued = otps.get(phone);
        if (issued == null) {
            return status("No OTP was issued for this phone");
        }
        if (!issued[0].equals(deviceId) || !issued[1].equals(input.get("otp").getAsString())) {
            return status("Invalid OTP");
        }
        otps.remove(phone);
        Long storeId = storeIds.get(phone);
        if (storeId == null) {
            storeId = storeIds.size() + 1L;
            storeIds.put(phone, storeId);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        devices.put(token, new String[]{String.valueOf(storeId), deviceId});
        JsonObject store = new JsonObject();
        store.addProperty("store_id", storeId);
        store.addProperty("phone", phone);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "Success");
        answer.addProperty("access_token", token);
        answer.add("store_details", store);
        return answer.toString();
    }

    private synchronized boolean isRegistered(Map<String, String> query) {
        String[] device = devices.get(query.get("access_token"));
        return device != null && device[0].equals(query.get("store_id")) && device[1].equals(query.get("device_id"));
    }

    /** Campaigns updated after the asked time, with their media named by this server's URLs. */
    private String campaigns(String since, String mediaUrl) throws IOException {
        Instant after = LocalDateTime.parse(since, API_TIME).toInstant(ZoneOffset.UTC);
        JsonArray answer = new JsonArray();
        if (!new File(dataFolder, "campaigns.json").isFile()) {
            return answer.toString();
        }
        for (JsonElement element : readJson("campaigns.json").getAsJsonArray()) {
            JsonObject campaign = element.getAsJsonObject();
            if (!Instant.parse(campaign.get("updated_at").getAsString()).isAfter(after)) {
                continue;
            }
            for (JsonElement content : campaign.getAsJsonArray("contents")) {
                JsonObject item = content.getAsJsonObject();
                if (!"message".equalsIgnoreCase(item.get("content_type").getAsString())) {
                    String name = item.get("content").getAsString();
                    item.addProperty("content_size", new File(dataFolder, name).length());
                    item.addProperty("content", mediaUrl + name);
                }
            }
            answer.add(campaign);
        }
        return answer.toString();
    }

    /** The file, or with "Range: bytes=N-" the rest of it from byte N. */
    private Response media(File file, String range) throws IOException {
        if (!file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "No such file");
        }
        long length = file.length();
        long start = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        InputStream in = new FileInputStream(file);
        in.skip(start);
        Response response = newFixedLengthResponse(start > 0 ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                "application/octet-stream", in, length - start);
        if (start > 0) {
            response.addHeader("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        return response;
    }

    private String record(String what, JsonElement body, String answer) {
        print(what + ": " + body);
        return status(answer);
    }

    private synchronized void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    /** For each reported package, the latest version the data folder names, else the reported one. */
    private JsonArray versions(JsonArray reported) throws IOException {
        Map<String, JsonObject> latest = new HashMap<>();
        if (new File(dataFolder, "app_versions.json").isFile()) {
            for (JsonElement element : readJson("app_versions.json").getAsJsonArray()) {
                latest.put(element.getAsJsonObject().get("package_name").getAsString(), element.getAsJsonObject());
            }
        }
        JsonArray answer = new JsonArray();
        for (JsonElement element : reported) {
            JsonObject app = element.getAsJsonObject();
            JsonObject newest = latest.get(app.get("package_name").getAsString());
            JsonObject version = new JsonObject();
            version.add("package_name", app.get("package_name"));
            version.add("current_version_code", app.get("current_version_code"));
            version.add("proposed_version_code", newest == null ? app.get("current_version_code") : newest.get("proposed_version_code"));
            version.add("upgrade_before", newest == null ? null : newest.get("upgrade_before"));
            answer.add(version);
        }
        return answer;
    }

    private JsonElement readJson(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataFolder, name).toPath()), StandardCharsets.UTF_8));
    }

    private static String status(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer.toString();
    }

    private static Response json(String body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body);
    }
}
