/*
 * Stand-in for the MMS web service (BigHouseConfig.MMS_URI) that MmsService talks to: a small HTTP
 * server on 127.0.0.1 that knows a few devices, opens transactions, keeps uploads and stop reasons,
 * and can list a firmware update. Payloads are encrypted with the app's own DataConversions.
 */
package com.norvilor.bighouse.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valrelio.sync.mms.DataConversions;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MmsStub implements Closeable {
    private static final String PREFIX = "/mms/";
    private static final String OK = "<Result><Status State=\"Ok\"/></Result>";
    /** Status Error code for an unknown or closed security token. */
    public static final int BAD_TOKEN = 1;

    private record Transaction(String esn, int index) {}

    private record Update(boolean required, byte[] bytes) {}

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Integer> mCustomers = new ConcurrentHashMap<>();
    /** Open transactions by token. */
    private final Map<String, Transaction> mTransactions = new ConcurrentHashMap<>();
    private final Map<String, String> mUploads = new ConcurrentHashMap<>();
    private final Map<String, List<String>> mReasons = new ConcurrentHashMap<>();
    private final Set<String> mMembershipSent = ConcurrentHashMap.newKeySet();
    private final Set<String> mFavoritesConfirmed = ConcurrentHashMap.newKeySet();
    private final List<Update> mUpdates = new CopyOnWriteArrayList<>();

    private MmsStub() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext(PREFIX, this::handle);
        register("9T0000000001", 42);
        register("7X0000000002", 42);
        register("AB0000000003", 42);
        mServer.start();
    }

    public static MmsStub start() {
        try {
            return new MmsStub();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The value for BigHouseConfig.MMS_URI. */
    public String baseUri() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PREFIX;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    public void register(String esn, int customerId) {
        mCustomers.put(esn, customerId);
    }

    /** Lists a firmware update for every device; its DownloadURL serves these bytes. */
    public void listUpdate(boolean required, byte[] bytes) {
        mUpdates.add(new Update(required, bytes));
    }

    /** The last data uploaded for the ESN with that dataFormat (e.g. "TOUCH1.0_rounddata"), or null. */
    public String uploaded(String esn, String dataFormat) {
        return mUploads.get(esn + "/" + dataFormat);
    }

    public List<String> stopReasons(String esn) {
        return mReasons.getOrDefault(esn, new ArrayList<>());
    }

    public byte[] membershipData(String esn) {
        return ("Membership of " + esn).getBytes(StandardCharsets.UTF_8);
    }

    public byte[] dynamicData(String esn, String courseVersionIDs) {
        return ("Dynamic data of " + esn + " for " + courseVersionIDs).getBytes(StandardCharsets.UTF_8);
    }

    /** Favorites pack (GetFavoritesPack, courseIDs = currentCourseVersionIDs) or course (GetCourseData, courseDefID). */
    public byte[] favoritesData(String esn, String courseIDs) {
        return ("Courses of " + esn + " for " + courseIDs).getBytes(StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = null;
        int code;
        try {
            body = answer(exchange.getRequestURI().getPath().substring(PREFIX.length()), params(exchange));
            code = body == null ? 404 : 200;
        } catch (Exception e) {
            code = 500;
        }
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private byte[] answer(String method, Map<String, String> p) throws Exception {
        if (method.startsWith("Update/")) {
            return mUpdates.get(Integer.parseInt(method.substring(7)) - 1).bytes();
        }
        if ("GetPendingSyncInfo".equals(method)) {
            return envelope(DataConversions.encrypt(pendingSyncInfo(p.get("ESNs").split(","),
                    Integer.parseInt(p.get("customerId"))).getBytes(StandardCharsets.UTF_8)));
        }
        if ("StartMobileTransaction".equals(method)) {
            String esn = p.get("esn");
            String token = UUID.randomUUID().toString();
            int index = mRandom.nextInt(17);
            mTransactions.put(token, new Transaction(esn, index));
            return envelope(encrypt("<Transaction><Token>" + token + "</Token><Index>" + index
                    + "</Index></Transaction>", esn, 0));
        }
        String token = p.get("securityToken");
        Transaction transaction = token == null ? null : mTransactions.get(token);
        if (transaction == null) {
            return envelope(("<Result><Status State=\"Error\"><Code>" + BAD_TOKEN + "</Code></Status></Result>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        String esn = transaction.esn();
        switch (method) {
            case "UpdateDeviceInfoAndGetUpdateList":
                return envelope(updateList().getBytes(StandardCharsets.UTF_8));
            case "GetMembershipData":
                mMembershipSent.add(esn);
                return envelope(membershipData(esn));
            case "GetDynamicData":
                return envelope(DataConversions.encrypt(dynamicData(esn, p.get("courseVersionIDs")), esn,
                        (byte) transaction.index()));
            case "GetFavoritesDownloadInfo":
                return envelope(encrypt("<FavoritesDownloadInfo><Status State=\"Ok\"/><DownloadType>"
                        + (mFavoritesConfirmed.contains(esn) ? "No Update" : "Full")
                        + "</DownloadType><CourseCount>1</CourseCount></FavoritesDownloadInfo>", esn, 0));
            case "GetFavoritesPack":
                return courses(favoritesData(esn, p.get("currentCourseVersionIDs")));
            case "GetCourseData":
                return courses(favoritesData(esn, p.get("courseDefID")));
            case "UploadMobileData":
                mUploads.put(esn + "/" + p.get("dataFormat"), p.get("data"));
                return envelope(OK.getBytes(StandardCharsets.UTF_8));
            case "ConfirmFavoritesPack":
                mFavoritesConfirmed.add(esn);
                return envelope(OK.getBytes(StandardCharsets.UTF_8));
            case "StopMobileTransaction":
                mReasons.computeIfAbsent(esn, e -> new CopyOnWriteArrayList<>()).add(p.get("reasonData"));
                mTransactions.remove(token);
                return envelope(OK.getBytes(StandardCharsets.UTF_8));
            default:
                return null;
        }
    }

    /** Pending flags come from this stand-in's state: membership not yet sent, favorites not yet confirmed, no logs yet. */
    private String pendingSyncInfo(String[] esns, int customerId) {
        StringBuilder xml = new StringBuilder("<ArrayOfPendingSyncInfo>");
        for (String esn : esns) {
            boolean registered = Integer.valueOf(customerId).equals(mCustomers.get(esn));
            xml.append("<PendingSyncInfo ESN=\"").append(esn).append("\">")
                    .append(element("AllowSync", flag(registered)))
                    .append(element("Membership_PendingSync", flag(registered && !mMembershipSent.contains(esn))))
                    .append(element("Settings_PendingSync", flag(false)))
                    .append(element("Courses_PendingSync", flag(registered && !mFavoritesConfirmed.contains(esn))))
                    .append(element("GetDeviceLogs", flag(registered && uploaded(esn, "SX500_logdata") == null)))
                    .append(element("Polling_Interval", "30000"))
                    .append(element("CustomerID", registered ? Integer.toString(customerId) : "0"))
                    .append(element("EsnStatus", registered ? "Registered" : "UnRegistered"))
                    .append("</PendingSyncInfo>");
        }
        return xml.append("</ArrayOfPendingSyncInfo>").toString();
    }

    private String updateList() {
        StringBuilder xml = new StringBuilder("<UpdateList><UpdateDeviceInfo>Success</UpdateDeviceInfo><Updates>");
        for (int id = 1; id <= mUpdates.size(); id++) {
            xml.append("<Update id=\"").append(id).append("\">")
                    .append(element("Type", "Firmware"))
                    .append(element("Version", "1.0." + id))
                    .append(element("RequiredBeforeSync", mUpdates.get(id - 1).required() ? "1" : "0"))
                    .append(element("ShortDescription", "Update " + id))
                    .append(element("LongDescription", "Firmware update " + id))
                    .append(element("DownloadURL", baseUri() + "Update/" + id))
                    .append("</Update>");
        }
        return xml.append("</Updates></UpdateList>").toString();
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static String flag(boolean value) {
        return value ? "True" : "False";
    }

    private static byte[] courses(byte[] data) {
        return envelope(("<SystemCourses>0x" + HexFormat.of().formatHex(data) + "</SystemCourses>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] encrypt(String xml, String pin, int keySet) throws Exception {
        return DataConversions.encrypt(xml.getBytes(StandardCharsets.UTF_8), pin, (byte) keySet);
    }

    private static byte[] envelope(byte[] payload) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<base64Binary>"
                + Base64.getEncoder().encodeToString(payload) + "</base64Binary>").getBytes(StandardCharsets.UTF_8);
    }
}
