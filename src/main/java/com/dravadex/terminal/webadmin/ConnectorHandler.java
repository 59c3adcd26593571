/*
 * Serves the web admin's connector endpoints: listing the registered connector types, listing them
 * with extra fields for the Qingzhou connector, switching a connector on or off, and fetching
 * location choices from the Qingzhou server. Reads go through the ConnectorManager singleton.
 * Activation first checks the admin password against the stored hash, then configures the
 * connector and changes the manager's active type. Every reply uses one envelope built by ok or
 * err, holding a numeric code, a message and, on success, a data object.
 */
package com.dravadex.terminal.webadmin;

import com.dravadex.terminal.connector.Connector;
import com.dravadex.terminal.connector.ConnectorConfig;
import com.dravadex.terminal.connector.ConnectorManager;
import com.dravadex.terminal.qingzhou.QingzhouConnector;
import com.dravadex.terminal.qingzhou.sync.QingzhouHttpClient;
import com.dravadex.terminal.qingzhou.sync.QingzhouResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

/**
 * 连接器 API：类型列表、列表、激活、位置列表
 *
 * 激活操作通过全局锁串行化；读操作（types、list）不加锁。
 */
public class ConnectorHandler {

    private static final Gson gson = new Gson();
    /**
     * A single static monitor, so it serialises activations across every handler call in this
     * process.
     */
    private static final Object activateLock = new Object();

    /**
     * Builds one entry per registered connector and marks the one whose typeId equals the
     * manager's active id; handleList uses the same test.
     */
    public static Response handleTypes(IHTTPSession s, WebAdminServer server) {
        JsonArray types = new JsonArray();
        for (Connector c : ConnectorManager.INSTANCE.getRegisteredConnectors()) {
            JsonObject t = new JsonObject();
            t.addProperty("typeId", c.getTypeId());
            t.addProperty("displayName", c.getDisplayName());
            t.addProperty("icon", c.getIcon());
            t.addProperty("description", c.getDescription());
            t.addProperty("isActive", ConnectorManager.INSTANCE.getActiveTypeId().equals(c.getTypeId()));
            t.addProperty("isReady", c.isReady());
            types.add(t);
        }
        JsonObject data = new JsonObject();
        data.add("types", types);
        return ok(data);
    }

    /**
     * Adds the Qingzhou sync settings to that connector's entry and repeats the active id at the
     * top level, so clients need not scan entries for isActive.
     */
    public static Response handleList(IHTTPSession s, WebAdminServer server) {
        JsonArray items = new JsonArray();
        for (Connector c : ConnectorManager.INSTANCE.getRegisteredConnectors()) {
            JsonObject item = new JsonObject();
            item.addProperty("typeId", c.getTypeId());
            item.addProperty("displayName", c.getDisplayName());
            item.addProperty("description", c.getDescription());
            item.addProperty("isActive", ConnectorManager.INSTANCE.getActiveTypeId().equals(c.getTypeId()));
            item.addProperty("isReady", c.isReady());

            if (c instanceof QingzhouConnector) {
                QingzhouConnector qc = (QingzhouConnector) c;
                // enabled is set to true for every Qingzhou entry here, whether or not it is the
                // active connector.
                item.addProperty("enabled", true);
                item.addProperty("schoolId", qc.getSchoolId());
                item.addProperty("deviceId", qc.getDeviceId());
                item.addProperty("syncIntervalMinutes", qc.getSyncIntervalMinutes());
                item.addProperty("lastSyncTime", qc.getLastSyncTime());
                // isSyncing is false while the connector has no sync engine.
                item.addProperty("isSyncing",
                        qc.getSyncEngine() != null && qc.getSyncEngine().isSyncing());
            }
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("connectors", items);
        data.addProperty("activeTypeId", ConnectorManager.INSTANCE.getActiveTypeId());
        return ok(data);
    }

    public static Response handleActivate(IHTTPSession s, WebAdminServer server) {
        String requestBody = WebAdminServer.getRequestBody(s);

        JsonObject json;
        try {
            // A body that is not a JSON object, including an empty one, ends in a 400 before
            // anything else is checked.
            json = JsonParser.parseString(requestBody).getAsJsonObject();
        } catch (Exception e) {
            return err(400, "无效的请求体");
        }

        // typeId must match a registered connector exactly; an absent or empty value gives 400 and
        // an unknown one gives 404.
        String typeId = json.has("typeId") ? json.get("typeId").getAsString() : "";
        if (typeId.isEmpty()) return err(400, "请指定连接器类型");

        Connector connector = null;
        for (Connector c : ConnectorManager.INSTANCE.getRegisteredConnectors()) {
            if (c.getTypeId().equals(typeId)) { connector = c; break; }
        }
        if (connector == null) return err(404, "连接器类型不存在: " + typeId);

        // Missing fields default to false or empty text, so a body without enabled turns the
        // connector off.
        boolean enabled = json.has("enabled") ? json.get("enabled").getAsBoolean() : false;
        String schoolId = json.has("schoolId") ? json.get("schoolId").getAsString() : "";
        String serverUrl = json.has("serverUrl") ? json.get("serverUrl").getAsString() : "";
        String locationId = json.has("locationId") ? json.get("locationId").getAsString() : "";
        String adminPassword = json.has("adminPassword") ? json.get("adminPassword").getAsString() : "";

        // 串行化激活操作，防止竞态
        synchronized (activateLock) {
            // The lock is taken only after parsing and lookup, so malformed requests never wait on
            // a running activation.
            return doActivate(connector, typeId, enabled, schoolId, serverUrl, locationId,
                    adminPassword, server);
        }
    }

    private static Response doActivate(Connector connector, String typeId, boolean enabled,
                                       String schoolId, String serverUrl, String locationId,
                                       String adminPassword, WebAdminServer server) {
        // 密码验证
        if (adminPassword.isEmpty()) {
            return err(401, "请输入管理员密码");
        }
        // The stored hash is read on every request; a missing hash reaches verify as empty text,
        // and any exception while reading or verifying is answered as a failed check.
        try {
            ConfigHelper ch = new ConfigHelper(server.getDb());
            String storedHash = ch.getString("system.admin_password_hash", "");
            if (!AdminPasswordHelper.verify(adminPassword, storedHash)) {
                return err(401, "管理员密码错误");
            }
        } catch (Exception e) {
            return err(401, "密码验证失败");
        }

        // Both branches hand the connector the submitted server URL, school and location, so
        // disabling also passes whatever values came with the request.
        ConnectorConfig config = new ConnectorConfig(enabled, serverUrl, schoolId, locationId);

        // Enabling makes this type active before configuring it, then registers the manager's HTTP
        // routes on the server.
        if (enabled) {
            ConnectorManager.INSTANCE.activate(typeId);
            connector.configure(config);
            ConnectorManager.INSTANCE.registerHttpRoutes(server);
        } else {
            connector.configure(config);
            // Deactivates the manager only when this type is the active one, so turning off an
            // inactive connector leaves the current one running.
            if (ConnectorManager.INSTANCE.getActiveTypeId().equals(typeId)) {
                ConnectorManager.INSTANCE.deactivate();
            }
        }

        JsonObject data = new JsonObject();
        data.addProperty("message", enabled ? "连接器已启用" : "连接器已停用");
        data.addProperty("typeId", typeId);
        data.addProperty("enabled", enabled);
        return ok(data);
    }

    public static Response handleLocations(IHTTPSession s, WebAdminServer server) {
        // school_id comes from the query parameters and must parse as an integer; a parse failure
        // is caught below and an empty list is returned.
        String schoolId = s.getParms().get("school_id");
        if (schoolId == null || schoolId.isEmpty()) {
            return err(400, "请提供 school_id 参数");
        }
        QingzhouConnector qc = null;
        for (Connector c : ConnectorManager.INSTANCE.getRegisteredConnectors()) {
            // Uses the first registered Qingzhou connector; without one the reply is an empty list
            // with code 0.
            if (c instanceof QingzhouConnector) { qc = (QingzhouConnector) c; break; }
        }
        if (qc != null) {
            try {
                int sid = Integer.parseInt(schoolId);
                String mac = ConnectorManager.INSTANCE.getDeviceMac();
                String deviceId = qc.getDeviceId();
                // An empty configured device id falls back to the manager's MAC address.
                if (deviceId.isEmpty()) deviceId = mac;
                QingzhouHttpClient client = new QingzhouHttpClient(qc.getServerUrl(), mac, deviceId);
                QingzhouResponse<String> resp = client.getLocations(sid);
                if (resp.isSuccess() && resp.getData() != null) {
                    JsonArray locations = new JsonArray();
                    // A payload that is not an array gives an empty list, and an element that
                    // fails to convert stops the loop while keeping the entries already added.
                    try {
                        JsonElement el = JsonParser.parseString(resp.getData());
                        if (el.isJsonArray()) {
                            JsonArray arr = el.getAsJsonArray();
                            for (int i = 0; i < arr.size(); i++) {
                                JsonObject obj = arr.get(i).getAsJsonObject();
                                JsonObject loc = new JsonObject();
                                // An id from locationCodeId overrides one from id when both exist,
                                // and the name comes from description, then name, then
                                // locationName. Example: an element at index 2 with none of these
                                // fields becomes id "2" and name "位置3".
                                if (obj.has("id")) loc.addProperty("id", obj.get("id").getAsString());
                                if (obj.has("locationCodeId")) loc.addProperty("id", String.valueOf(obj.get("locationCodeId").getAsInt()));
                                if (obj.has("description")) loc.addProperty("name", obj.get("description").getAsString());
                                else if (obj.has("name")) loc.addProperty("name", obj.get("name").getAsString());
                                else if (obj.has("locationName")) loc.addProperty("name", obj.get("locationName").getAsString());
                                if (!loc.has("id")) loc.addProperty("id", String.valueOf(i));
                                if (!loc.has("name")) loc.addProperty("name", "位置" + (i + 1));
                                locations.add(loc);
                            }
                        }
                    } catch (Exception e) {
                        // 解析出错时返回已解析的部分
                    }
                    JsonObject data = new JsonObject();
                    data.add("locations", locations);
                    return ok(data);
                }
            } catch (Exception e) {
                // 降级
            }
        }
        // Reached when the remote call fails, returns no data or throws, so callers get code 0
        // with an empty list rather than an error.
        JsonObject data = new JsonObject();
        data.add("locations", new JsonArray());
        return ok(data);
    }

    /**
     * Success envelope: code 0, message ok and the payload under data, sent with HTTP 200.
     */
    private static Response ok(JsonObject data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 0);
        r.addProperty("message", "ok");
        r.add("data", data);
        return WebAdminServer.jsonResponse(Response.Status.OK, gson.toJson(r));
    }

    /**
     * The envelope's code carries the given number, while the HTTP status is 404 for code 404 and
     * 400 for every other code.
     */
    private static Response err(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", msg);
        return WebAdminServer.jsonResponse(
                code == 404 ? Response.Status.NOT_FOUND : Response.Status.BAD_REQUEST,
                gson.toJson(r));
    }
}
