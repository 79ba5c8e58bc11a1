/*
 * Stand-in server for tests and the start command. It stands in for the app's own server
 * (routes under /index.php?r=..., its web pages, ad files and the points-shop page) and for the
 * part of LeanCloud's REST API (/1.1/...) that the app's jobs use. One JDK HTTP server on
 * 127.0.0.1 at a free port; data in memory, loaded from stubs/seed.json. Every answer is worked
 * out from the request and the data.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInServer {

    private static StandInServer sShared;

    private final HttpServer mHttp;
    private final String mUrl;
    private final Random mRandom = new Random();

    private JSONObject mSeed; // ads, webDevices, settings, shopItems
    private Map<String, List<JSONObject>> mClasses; // LeanCloud classes: _User, Device, AppVersion...
    private final Map<String, String> mSmsCodes = new HashMap<>();
    private final Map<String, String> mResetCodes = new HashMap<>();
    private final Map<String, String> mSessions = new HashMap<>(); // token -> user objectId
    private final Map<String, Reply> mFiles = new HashMap<>(); // uploaded files by path
    private long mLastStamp;

    /**
     * Starts the stand-in once per class loader (each Robolectric sandbox has its own) and points
     * papers.host and papers.leancloud at it.
     */
    public static synchronized StandInServer shared() {
        if (sShared == null) {
            try {
                sShared = new StandInServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("papers.host", sShared.mUrl);
        System.setProperty("papers.leancloud", sShared.mUrl);
        return sShared;
    }

    private StandInServer() throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mHttp.createContext("/", this::handle);
        mHttp.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        mHttp.start();
        mUrl = "http://127.0.0.1:" + mHttp.getAddress().getPort();
        reset();
    }

    public String url() {
        return mUrl;
    }

    /** Reloads the seed; forgets codes, sessions and uploaded files. */
    public synchronized void reset() {
        try {
            File seed = new File(System.getProperty("papers.seed", "stubs/seed.json"));
            mSeed = JSON.parseObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mClasses = new HashMap<>();
        JSONObject classes = mSeed.getJSONObject("classes");
        for (String name : classes.keySet()) {
            List<JSONObject> table = table(name);
            for (Object o : classes.getJSONArray(name)) {
                JSONObject record = (JSONObject) o;
                record.put("createdAt", stamp());
                record.put("updatedAt", record.get("createdAt"));
                table.add(record);
            }
        }
        mSmsCodes.clear();
        mResetCodes.clear();
        mSessions.clear();
        mFiles.clear();
    }

    /** Last code sent by sms/send to this phone, or null. */
    public synchronized String smsCode(String phone) {
        return mSmsCodes.get(phone);
    }

    /** Last password-reset SMS code sent to this phone, or null. */
    public synchronized String resetCode(String phone) {
        return mResetCodes.get(phone);
    }

    /** The live _User record with this username, or null. */
    public synchronized Map<String, Object> user(String username) {
        return first("_User", "username", username);
    }

    /** The live Device record with this alias, or null. */
    public synchronized Map<String, Object> device(String alias) {
        return first("Device", "alias", alias);
    }

    // ---- HTTP ----------------------------------------------------------------------------

    private static class Reply {
        final int status;
        final String type;
        final byte[] bytes;

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            if (Boolean.getBoolean("papers.standin.log")) { // -Dpapers.standin.log=true prints each request
                System.out.println("[stand-in] " + method + " " + ex.getRequestURI() + " " + utf8(body));
            }
            synchronized (this) {
                if (path.startsWith("/1.1/")) {
                    reply = lean(method, path.substring(5), params, utf8(body),
                            ex.getRequestHeaders().getFirst("X-LC-Session"));
                } else if (path.equals("/index.php")) {
                    if ("POST".equals(method)) {
                        params.putAll(form(utf8(body)));
                    }
                    reply = app(String.valueOf(params.get("r")), params);
                } else if (path.startsWith("/files/")) {
                    reply = file(method, path, body, ex.getRequestHeaders().getFirst("Content-Type"));
                } else if (path.startsWith("/media/")) {
                    reply = media(path.substring(7));
                } else if (path.equals("/shop")) {
                    reply = shop(params);
                } else {
                    reply = new Reply(404, "text/plain", bytes("not found"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", bytes(String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    // ---- LeanCloud REST ------------------------------------------------------------------

    private Reply lean(String method, String path, Map<String, String> query, String body,
            String session) {
        JSONObject in = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
        String[] seg = path.split("/");
        String cls = seg[0].equals("users") ? "_User" : seg.length > 1 ? seg[1] : "";
        String id = seg[0].equals("users") ? at(seg, 1) : at(seg, 2);
        // Only the X-LC-Session header is read, and only to find the current user. The X-LC-Id and
        // X-LC-Key application headers are never checked, so a request without them still succeeds
        // here, while LeanCloud rejects it as unauthorized.
        JSONObject me = session == null ? null : byId("_User", mSessions.get(session));

        // Login looks the user up only by username and compares the stored password as plain text.
        // LeanCloud also accepts a mobilePhoneNumber with the password at this endpoint, but here
        // such a body finds no user and gets error 211.
        if (path.equals("login")) {
            JSONObject user = first("_User", "username", in.getString("username"));
            if (user == null) {
                return leanError(211, "Could not find user.");
            }
            if (!String.valueOf(user.get("password")).equals(in.getString("password"))) {
                return leanError(210, "The username and password mismatch.");
            }
            return leanOk(withSession(user));
        }
        if (path.equals("batch/save")) { // object saves; the reply is keyed by each body's __internalId
            JSONObject results = new JSONObject();
            Map<String, String> ids = new HashMap<>(); // internal id of a new object -> its objectId
            for (Object o : in.getJSONArray("requests")) {
                JSONObject req = (JSONObject) o;
                JSONObject b = req.getJSONObject("body");
                for (Object c : b.getJSONArray("__children")) { // pointers to other objects
                    JSONObject child = (JSONObject) c;
                    JSONObject pointer = new JSONObject();
                    pointer.put("__type", "Pointer");
                    pointer.put("className", child.getString("className"));
                    pointer.put("objectId", ids.getOrDefault(child.getString("cid"), child.getString("cid")));
                    b.put(child.getString("key"), pointer);
                }
                Reply r = lean(req.getString("method"), req.getString("path").replaceFirst("^/?1\\.1/", ""),
                        form(null), b.toJSONString(), session);
                if (r.status >= 300) {
                    return r;
                }
                JSONObject result = JSON.parseObject(utf8(r.bytes));
                ids.put(b.getString("__internalId"), result.getString("objectId"));
                results.put(b.getString("__internalId"), result);
            }
            return leanOk(results);
        }
        if (path.equals("requestPasswordResetBySmsCode")) {
            String phone = in.getString("mobilePhoneNumber");
            if (first("_User", "mobilePhoneNumber", phone) == null) {
                return leanError(213, "Could not find user with the mobile phone number.");
            }
            // No SMS is sent. The code is only kept in memory and printed, and resetCode(phone)
            // hands it to tests, whereas LeanCloud delivers it to the phone by SMS.
            mResetCodes.put(phone, code());
            System.out.println("[stand-in] password reset code for " + phone + ": " + mResetCodes.get(phone));
            return leanOk(new JSONObject());
        }
        if (seg[0].equals("resetPasswordBySmsCode")) {
            for (Map.Entry<String, String> e : mResetCodes.entrySet()) {
                if (e.getValue().equals(at(seg, 1))) {
                    first("_User", "mobilePhoneNumber", e.getKey()).put("password", in.getString("password"));
                    mResetCodes.remove(e.getKey());
                    return leanOk(new JSONObject());
                }
            }
            return leanError(603, "Invalid SMS code.");
        }
        // The upload URL returned here points back at this server, where file() keeps the bytes in
        // memory, even though the reply reports "s3" as the provider. LeanCloud hands out a URL
        // and token for its own storage instead.
        if (path.equals("fileTokens")) {
            String key = UUID.randomUUID().toString().replace("-", "");
            String url = mUrl + "/files/" + key + "/" + in.getString("name");
            JSONObject reply = new JSONObject();
            reply.put("objectId", key);
            reply.put("url", url);
            reply.put("token", key);
            reply.put("upload_url", url);
            reply.put("provider", "s3");
            reply.put("bucket", "stand-in");
            return leanOk(reply);
        }
        // The callback is accepted and ignored with an empty reply, so an upload never fails or
        // gets confirmed at this step.
        if (path.equals("fileCallback")) {
            return leanOk(new JSONObject());
        }
        // A path such as users/me is treated as an objectId lookup and, with no such record, gets
        // the 404 reply. LeanCloud answers users/me with the user of the session token.
        if (!seg[0].equals("users") && !seg[0].equals("classes")) {
            return leanError(404, "Unsupported path: " + path);
        }
        JSONObject record = id == null ? null : byId(cls, id);
        if (id != null && record == null) {
            return new Reply(404, "application/json", bytes("{\"code\":101,\"error\":\"Object not found.\"}"));
        }
        if ("updatePassword".equals(at(seg, 2)) && cls.equals("_User")) {
            if (me != record) {
                return leanError(206, "The user cannot be altered by a client without the session.");
            }
            if (!String.valueOf(record.get("password")).equals(in.getString("old_password"))) {
                return leanError(210, "The username and password mismatch.");
            }
            record.put("password", in.getString("new_password"));
            record.put("updatedAt", stamp());
            return leanOk(withSession(record));
        }
        // Only GET, POST and PUT are handled. A DELETE of an object gets error 107 here and the
        // record stays, while LeanCloud deletes the object.
        switch (method.toUpperCase()) {
            case "GET":
                // Any include or keys parameter is ignored, so pointers come back as stored, not
                // fetched, and every field except password and sessionToken is returned. With
                // LeanCloud, include would return the pointed-to objects in full.
                return leanOk(record != null ? expand(record) : find(cls, query));
            case "POST":
                if (cls.equals("_User")) {
                    if (first("_User", "username", in.getString("username")) != null) {
                        return leanError(202, "Username has already been taken.");
                    }
                    if (in.get("mobilePhoneNumber") != null
                            && first("_User", "mobilePhoneNumber", in.get("mobilePhoneNumber")) != null) {
                        return leanError(214, "Mobile phone number has already been taken.");
                    }
                }
                record = new JSONObject();
                record.put("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
                record.put("createdAt", stamp());
                update(record, in);
                table(cls).add(record);
                JSONObject created = new JSONObject();
                created.put("objectId", record.get("objectId"));
                created.put("createdAt", record.get("createdAt"));
                if (cls.equals("_User")) {
                    created.put("sessionToken", withSession(record).get("sessionToken"));
                }
                return new Reply(201, "application/json", bytes(created.toJSONString()));
            case "PUT":
                if (record == null) {
                    return leanError(101, "Object not found.");
                }
                if (cls.equals("_User") && me != record) {
                    return leanError(206, "The user cannot be altered by a client without the session.");
                }
                update(record, in);
                JSONObject updated = new JSONObject();
                updated.put("objectId", record.get("objectId"));
                updated.put("updatedAt", record.get("updatedAt"));
                return leanOk(updated);
            default:
                return leanError(107, "Unsupported method " + method);
        }
    }

    /** A query: where (equality, pointers), order, skip, limit, count=1. */
    private JSONObject find(String cls, Map<String, String> query) {
        JSONObject where = JSON.parseObject(query.containsKey("where") ? query.get("where") : "{}");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject o : table(cls)) {
            if (matches(o, where)) {
                hits.add(o);
            }
        }
        if (query.get("order") != null) {
            String[] keys = query.get("order").split(",");
            for (int i = keys.length - 1; i >= 0; i--) {
                String key = keys[i].trim().replaceFirst("^-", "");
                Comparator<JSONObject> c = (x, y) -> compare(x.get(key), y.get(key));
                hits.sort(keys[i].trim().startsWith("-") ? c.reversed() : c);
            }
        }
        int skip = Integer.parseInt(query.getOrDefault("skip", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        JSONArray results = new JSONArray();
        for (JSONObject o : hits.subList(Math.min(skip, hits.size()), Math.min(skip + limit, hits.size()))) {
            results.add(expand(o));
        }
        JSONObject reply = new JSONObject();
        reply.put("results", results);
        if ("1".equals(query.get("count"))) {
            reply.put("count", hits.size());
        }
        return reply;
    }

    private boolean matches(JSONObject o, JSONObject where) {
        for (Map.Entry<String, Object> e : where.entrySet()) {
            Object want = e.getValue();
            Object have = o.get(e.getKey());
            if (want instanceof JSONObject && "Pointer".equals(((JSONObject) want).get("__type"))) {
                want = ((JSONObject) want).get("objectId");
                have = pointerId(have);
            } else if (want instanceof JSONObject) {
                // Any object value other than a Pointer in where is refused, so operators that
                // LeanCloud supports, such as $gt, $in, $ne or $exists, end here in an exception
                // and a 500 reply instead of a filtered query.
                throw new IllegalArgumentException("stand-in supports only equality in where: " + where);
            }
            if (!same(want, have)) {
                return false;
            }
        }
        return true;
    }

    /** Applies a REST body to a record: plain values, pointers, Increment and Delete. */
    private void update(JSONObject record, JSONObject in) {
        for (Map.Entry<String, Object> e : in.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if (key.startsWith("__") || key.equals("objectId") || key.equals("createdAt")
                    || key.equals("updatedAt") || key.equals("sessionToken")) {
                continue;
            }
            String op = v instanceof JSONObject ? ((JSONObject) v).getString("__op") : null;
            if ("Increment".equals(op)) {
                Number n = (Number) record.getOrDefault(key, 0);
                record.put(key, n.intValue() + ((JSONObject) v).getIntValue("amount"));
            } else if ("Delete".equals(op)) {
                record.remove(key);
            } else if (op != null) {
                // Only Increment and Delete are applied. LeanCloud also handles Add, AddUnique and
                // Remove on arrays, and any of them here throws and becomes a 500 reply.
                throw new IllegalArgumentException("stand-in does not support op " + op);
            } else {
                record.put(key, v);
            }
        }
        record.put("updatedAt", stamp());
    }

    /** The record as the REST API shows it: no password or session token. */
    private static JSONObject expand(JSONObject record) {
        JSONObject out = copy(record);
        out.remove("password");
        out.remove("sessionToken");
        return out;
    }

    private JSONObject withSession(JSONObject user) {
        if (user.get("sessionToken") == null) {
            user.put("sessionToken", UUID.randomUUID().toString().replace("-", ""));
        }
        mSessions.put(user.getString("sessionToken"), user.getString("objectId"));
        JSONObject out = expand(user);
        out.put("sessionToken", user.get("sessionToken"));
        return out;
    }

    private static Reply leanOk(JSONObject json) {
        return new Reply(200, "application/json", bytes(json.toJSONString()));
    }

    private static Reply leanError(int code, String error) {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("error", error);
        return new Reply(400, "application/json", bytes(json.toJSONString()));
    }

    // ---- App server ----------------------------------------------------------------------

    private Reply app(String route, Map<String, String> p) {
        JSONObject settings = mSeed.getJSONObject("settings");
        JSONObject body = new JSONObject();
        JSONObject user = byId("_User", p.get("userId"));
        switch (route) {
            case "sms/send": {
                String phone = p.get("mobile");
                if (phone == null || !phone.matches("1\\d{10}")) {
                    return head(1, "手机号码格式不正确");
                }
                mSmsCodes.put(phone, code());
                System.out.println("[stand-in] SMS code for " + phone + ": " + mSmsCodes.get(phone));
                body.put("mobile", phone);
                return head(0, "", body);
            }
            case "sms/verify": {
                String kept = mSmsCodes.get(p.get("mobile"));
                return kept != null && kept.equals(p.get("code")) ? head(0, "", body) : head(1, "验证码错误");
            }
            case "dispatch/paper": {
                JSONObject device = first("Device", "alias", p.get("alias"));
                if (device == null) {
                    return head(2, "没有编号为" + p.get("alias") + "的设备");
                }
                if (device.getIntValue("paperCount") <= 0) {
                    return head(3, "该设备的纸巾已经领完了");
                }
                if (user == null) {
                    return head(4, "用户不存在");
                }
                device.put("paperCount", device.getIntValue("paperCount") - 1);
                device.put("updatedAt", stamp());
                addPoints(user, settings.getIntValue("pointPerPaper"));
                JSONObject superUser = byId("_User", p.get("superUserId"));
                if (superUser != null) {
                    addPoints(superUser, settings.getIntValue("referrerPoint"));
                }
                body.put("price", String.valueOf(settings.getIntValue("pointPerPaper")));
                return head(0, "", body);
            }
            case "device/unlock": {
                JSONObject owner = byId("_User", mSessions.get(p.get("authData")));
                JSONObject device = first("Device", "alias", p.get("alias"));
                if (owner == null) {
                    return head(5, "登录已失效，请重新登录");
                }
                if (device == null) {
                    return head(2, "没有编号为" + p.get("alias") + "的设备");
                }
                if (!same(owner.get("objectId"), pointerId(device.get("owner")))) {
                    return head(6, "您不是该设备的所有者，无法开锁");
                }
                body.put("alias", device.get("alias"));
                return head(0, "", body);
            }
            case "ad/forUser": {
                JSONArray ads = new JSONArray();
                for (Object o : mSeed.getJSONArray("ads")) {
                    JSONObject ad = copy((JSONObject) o);
                    ad.put("url", mUrl + ad.getString("url"));
                    ads.add(ad);
                }
                body.put("advertisements", ads);
                return head(0, "", body);
            }
            case "setting/detail":
                return head(0, "", copy(settings));
            case "setting/webDevices": {
                JSONArray devices = new JSONArray();
                for (Object alias : mSeed.getJSONArray("webDevices")) {
                    JSONObject d = new JSONObject();
                    d.put("alias", alias);
                    devices.add(d);
                }
                body.put("devices", devices);
                return head(0, "", body);
            }
            case "duiba/autoLoginUrl":
                body.put("autoLoginUrl", mUrl + "/shop?uid=" + enc(p.get("userId")) + "&credits=" + enc(p.get("credits")));
                return head(0, "", body);
            case "user/afterRegistration": {
                if (user == null) {
                    return head(4, "用户不存在");
                }
                int bonus = settings.getIntValue("registerBonus");
                addPoints(user, bonus);
                JSONObject superUser = byId("_User", p.get("superUserId"));
                if (superUser != null) {
                    superUser.put("followerCount", superUser.getIntValue("followerCount") + 1);
                }
                body.put("bonus", bonus);
                return head(0, "", body);
            }
            default:
                return pages(route, p);
        }
    }

    /** The web pages the app's web screens load. */
    private Reply pages(String route, Map<String, String> p) {
        JSONObject settings = mSeed.getJSONObject("settings");
        StringBuilder h = new StringBuilder();
        switch (route) {
            case "dispatch/fromWeb": {
                JSONObject device = first("Device", "alias", p.get("alias"));
                JSONObject user = byId("_User", p.get("userId"));
                if (device == null) {
                    return html("纸趣", "<p>没有编号为" + esc(p.get("alias")) + "的设备</p>");
                }
                h.append("<h3>设备 ").append(esc(device.getString("alias"))).append("</h3>")
                        .append("<p>地址：").append(esc(device.getString("address"))).append("</p>")
                        .append("<p>剩余 ").append(device.getIntValue("paperCount")).append(" 包</p>")
                        .append("<p>").append(user == null ? "未登录" : "你好，" + esc(user.getString("nickname")))
                        .append(" (").append(esc(p.get("platform"))).append(" ").append(esc(p.get("appVersion")))
                        .append(")</p><button onclick=\"Paper.showDetail('")
                        .append(esc(route("dispatch/detail", "alias", device.getString("alias"))))
                        .append("')\">商品详情</button><p><a href=\"http://example.org/\">纸趣官网</a></p>");
                return html("纸趣", h.toString());
            }
            case "dispatch/detail": {
                JSONObject device = first("Device", "alias", p.get("alias"));
                if (device == null) {
                    return html("商品详情", "<p>没有该设备</p>");
                }
                return html("商品详情", "<p>设备 " + esc(device.getString("alias")) + " 的纸巾，每包 "
                        + settings.getIntValue("pointPerPaper") + " 积分，剩余 " + device.getIntValue("paperCount") + " 包</p>");
            }
            case "rule/detail": {
                JSONObject device = first("Device", "alias", p.get("deviceId"));
                h.append("<ol><li>扫描设备上的二维码</li><li>看完广告后点击领取</li><li>每领一包得 ")
                        .append(settings.getIntValue("pointPerPaper")).append(" 积分，推荐人得 ")
                        .append(settings.getIntValue("referrerPoint")).append(" 积分</li></ol>");
                h.append(device == null ? "<p>没有编号为" + esc(p.get("deviceId")) + "的设备</p>"
                        : "<p>设备 " + esc(device.getString("alias")) + "：" + esc(device.getString("address"))
                                + "，剩余 " + device.getIntValue("paperCount") + " 包</p>");
                return html("取纸规则", h.toString());
            }
            case "user/myBonus": {
                JSONObject user = first("_User", "username", p.get("username"));
                if (user == null) {
                    return html("我的积分", "<p>用户不存在</p>");
                }
                return html("我的积分", "<p>" + esc(user.getString("nickname")) + "</p><h2>"
                        + user.getIntValue("bonus") + " 积分</h2><p>每领一包纸得 "
                        + settings.getIntValue("pointPerPaper") + " 积分</p>");
            }
            case "user/myFame": {
                JSONObject user = first("_User", "username", p.get("username"));
                if (user == null) {
                    return html("我的人气", "<p>用户不存在</p>");
                }
                h.append("<p>").append(esc(user.getString("nickname"))).append(" 的分销商</p>");
                for (int level = 1; level <= 3; level++) {
                    h.append("<p><button onclick=\"Reseller.showReseller('").append(level).append("')\">")
                            .append("一二三".charAt(level - 1)).append("级分销商 ")
                            .append(fans(user, level).size()).append(" 人</button></p>");
                }
                return html("我的人气", h.toString());
            }
            case "user/resellerList": {
                JSONObject user = first("_User", "username", p.get("username"));
                int level = p.get("level") == null || !p.get("level").matches("[1-3]") ? 0 : Integer.parseInt(p.get("level"));
                if (user == null || level == 0) {
                    return html("分销商", "<p>没有数据</p>");
                }
                List<JSONObject> fans = fans(user, level);
                h.append("<p>").append(fans.size()).append(" 人</p><ul>");
                for (JSONObject fan : fans) {
                    h.append("<li>").append(esc(fan.getString("nickname"))).append(" ")
                            .append(esc(fan.getString("username"))).append("</li>");
                }
                return html("分销商", h.append("</ul>").toString());
            }
            default:
                return head(404, "未知接口 " + route);
        }
    }

    /** The points shop: shows the user and credits; share, login and in-shop links. */
    private Reply shop(Map<String, String> p) {
        String uid = p.getOrDefault("uid", "not_login");
        int credits = p.get("credits") == null ? 0 : (int) Double.parseDouble(p.get("credits"));
        String self = mUrl + "/shop?uid=" + enc(uid) + "&credits=" + credits;
        StringBuilder h = new StringBuilder("<p>用户 ").append(esc(uid)).append("，积分 ").append(credits).append("</p>");
        JSONArray items = mSeed.getJSONArray("shopItems");
        String item = p.get("item");
        for (Object o : items) {
            JSONObject it = (JSONObject) o;
            if (item != null && !item.equals(it.getString("id"))) {
                continue;
            }
            h.append("<p><a href=\"").append(esc(self + "&item=" + it.getString("id"))).append("\">")
                    .append(esc(it.getString("title"))).append("</a> ").append(it.getIntValue("credits"))
                    .append(" 积分").append(credits >= it.getIntValue("credits") ? " 可兑换" : " 积分不足").append("</p>");
        }
        String share = mUrl + "/shop?dbshare=1&shareUrl=" + enc(self) + "&shareThumbnail=" + enc(mUrl + "/media/shop.png")
                + "&shareTitle=" + enc("纸趣积分商城") + "&shareSubtitle=" + enc(credits + " 积分可兑换好礼");
        h.append("<p><a href=\"").append(esc(share)).append("\">分享</a></p>");
        h.append("<p><a href=\"").append(esc(mUrl + "/shop?dblogin=1&redirect=" + enc(self))).append("\">登录</a></p>");
        return html("积分商城", h.toString());
    }

    /** Ad files: a small solid PNG for *.png, a few bytes of video/mp4 for *.mp4. */
    private Reply media(String name) throws IOException {
        if (name.endsWith(".png")) {
            BufferedImage img = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
            Color c = new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 36; y++) {
                    img.setRGB(x, y, c.getRGB());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new Reply(200, "image/png", out.toByteArray());
        }
        if (name.endsWith(".mp4")) {
            return new Reply(200, "video/mp4", bytes("stand-in video " + name));
        }
        return new Reply(404, "text/plain", bytes("not found"));
    }

    /** Uploaded files: PUT stores the bytes at the URL that fileTokens handed out, GET serves them. */
    private Reply file(String method, String path, byte[] body, String type) {
        if ("PUT".equals(method) || "POST".equals(method)) {
            mFiles.put(path, new Reply(200, type == null ? "application/octet-stream" : type, body));
            return new Reply(200, "application/json", bytes("{}"));
        }
        return mFiles.getOrDefault(path, new Reply(404, "text/plain", bytes("not found")));
    }

    // ---- Data helpers --------------------------------------------------------------------

    private List<JSONObject> table(String cls) {
        return mClasses.computeIfAbsent(cls, k -> new ArrayList<>());
    }

    private JSONObject first(String cls, String key, Object value) {
        for (JSONObject o : table(cls)) {
            if (value != null && same(value, o.get(key))) {
                return o;
            }
        }
        return null;
    }

    private JSONObject byId(String cls, String id) {
        return first(cls, "objectId", id);
    }

    /** Fans of the user at a level: 1 = users whose superUser is the user, 2 = theirs, ... */
    private List<JSONObject> fans(JSONObject user, int level) {
        List<JSONObject> current = Collections.singletonList(user);
        for (int i = 0; i < level; i++) {
            List<JSONObject> next = new ArrayList<>();
            for (JSONObject o : table("_User")) {
                for (JSONObject parent : current) {
                    if (same(parent.get("objectId"), pointerId(o.get("superUser")))) {
                        next.add(o);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    private void addPoints(JSONObject user, int points) {
        user.put("bonus", user.getIntValue("bonus") + points);
        user.put("updatedAt", stamp());
    }

    private static JSONObject copy(JSONObject o) {
        return new JSONObject(new LinkedHashMap<>(o));
    }

    /** The objectId a pointer field holds (a tests' plain objectId counts as one too). */
    private static Object pointerId(Object pointer) {
        return pointer instanceof Map ? ((Map<?, ?>) pointer).get("objectId") : pointer;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private synchronized String stamp() {
        mLastStamp = Math.max(mLastStamp + 1, System.currentTimeMillis());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(mLastStamp));
    }

    private String code() {
        return String.format("%06d", mRandom.nextInt(1000000));
    }

    // ---- Text helpers --------------------------------------------------------------------

    private Reply head(int code, String msg) {
        return head(code, msg, new JSONObject());
    }

    private Reply head(int code, String msg, JSONObject body) {
        JSONObject head = new JSONObject();
        head.put("code", code);
        head.put("msg", msg);
        JSONObject json = new JSONObject();
        json.put("head", head);
        json.put("body", body);
        return new Reply(200, "application/json; charset=utf-8", bytes(json.toJSONString()));
    }

    private static Reply html(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", bytes("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head><body>"
                + body + "</body></html>"));
    }

    private String route(String route, String key, String value) {
        return mUrl + "/index.php?r=" + route + "&" + key + "=" + enc(value);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(dec(pair.substring(0, i)), dec(pair.substring(i + 1)));
                }
            }
        }
        return map;
    }

    private static String at(String[] a, int i) {
        return i < a.length ? a[i] : null;
    }

    private static String enc(String s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String utf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }
}
