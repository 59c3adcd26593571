/*
 * Reads and changes the device's wired network settings for the web admin API. The GET handlers
 * return a snapshot from buildEthernet, which mixes live interface data from NetworkInfoProvider
 * with the mode saved in configuration. handlePutEthernet saves the requested mode and addresses
 * through ConfigHelper, applies them through DeviceInfoProvider, and answers with a fresh
 * snapshot. The network.ethernet.* configuration keys are the state shared between this write path
 * and buildEthernet.
 */
package com.dravadex.terminal.webadmin;

import android.os.Build;

import com.dravadex.terminal.FaceTerminalApp;
import com.dravadex.terminal.hardware.DeviceInfoProvider;
import com.dravadex.terminal.hardware.NetworkInfoProvider;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD;

public class NetworkHandler {
    private static final Gson gson = new Gson();

    public static NanoHTTPD.Response handleGetStatus(NanoHTTPD.IHTTPSession session, WebAdminServer server) {
        JsonObject data = new JsonObject();
        // Nests the snapshot under an "ethernet" key, whereas handleGetEthernet returns it
        // directly as data.
        data.add("ethernet", buildEthernet(server));
        return ok(data);
    }

    public static NanoHTTPD.Response handleGetEthernet(NanoHTTPD.IHTTPSession session, WebAdminServer server) {
        return ok(buildEthernet(server));
    }

    public static NanoHTTPD.Response handlePutEthernet(NanoHTTPD.IHTTPSession session, WebAdminServer server) {
        JsonObject body = parseBody(session);
        // Null comes only from a body that fails to parse; an empty body goes on as an empty
        // object and so selects DHCP.
        if (body == null) {
            return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST,
                    "{\"code\":400,\"message\":\"请求格式错误\"}");
        }
        ConfigHelper cfg = new ConfigHelper(server.getDb());

        // The mode is saved before the hardware call, so it stays stored even if that call throws.
        String mode = body.has("mode") ? body.get("mode").getAsString() : "dhcp";
        cfg.set("network.ethernet.mode", mode);

        // Any mode other than exactly "dhcp", including "DHCP" or "static", takes the static
        // branch.
        if ("dhcp".equals(mode)) {
            DeviceInfoProvider.INSTANCE.setEthernetConfiguration(true, null, null, null, null, null);
        } else {
            // Missing static fields become empty strings and reach the hardware call as they are.
            String ip = body.has("ip") ? body.get("ip").getAsString() : "";
            String mask = body.has("netmask") ? body.get("netmask").getAsString() : "";
            String gw = body.has("gateway") ? body.get("gateway").getAsString() : "";
            String dns1 = body.has("dns_primary") ? body.get("dns_primary").getAsString() : "";
            String dns2 = body.has("dns_secondary") ? body.get("dns_secondary").getAsString() : "";
            DeviceInfoProvider.INSTANCE.setEthernetConfiguration(false, ip, mask, gw, dns1, dns2);
            // Empty values are not written, so any value stored earlier under that key stays in
            // configuration.
            if (!ip.isEmpty()) cfg.set("network.ethernet.ip", ip);
            if (!mask.isEmpty()) cfg.set("network.ethernet.netmask", mask);
            if (!gw.isEmpty()) cfg.set("network.ethernet.gateway", gw);
            if (!dns1.isEmpty()) cfg.set("network.ethernet.dns_primary", dns1);
            if (!dns2.isEmpty()) cfg.set("network.ethernet.dns_secondary", dns2);
        }

        // The reply re-reads the interface, so it shows what the system reports at this moment
        // alongside the saved mode.
        return okMsg("有线网络配置已保存", buildEthernet(server));
    }

    private static JsonObject buildEthernet(WebAdminServer server) {
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        JsonObject o = new JsonObject();
        FaceTerminalApp app = FaceTerminalApp.getInstance();
        o.addProperty("mac_address", app.getEthMac());
        // Live addresses are read only on API level 26 (O) or later; older devices and a null info
        // both report empty strings for all four fields, so the response always has the same keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NetworkInfoProvider.EthernetInfo info = NetworkInfoProvider.INSTANCE.getEthernetInfo(app);
            if (info != null) {
                o.addProperty("ip", info.getIp());
                o.addProperty("netmask", info.getNetmask());
                o.addProperty("gateway", info.getGateway());
                // DNS servers are joined into one string: servers a and b give "a, b".
                o.addProperty("dns", String.join(", ", info.getDns()));
            } else {
                o.addProperty("ip", ""); o.addProperty("netmask", ""); o.addProperty("gateway", ""); o.addProperty("dns", "");
            }
        } else {
            o.addProperty("ip", ""); o.addProperty("netmask", ""); o.addProperty("gateway", ""); o.addProperty("dns", "");
        }
        // The mode comes from saved configuration, not from the interface, and is dhcp when it was
        // never set.
        o.addProperty("mode", cfg.getString("network.ethernet.mode", "dhcp"));
        o.addProperty("enabled", DeviceInfoProvider.INSTANCE.isEthernetEnabled());
        return o;
    }

    /**
     * An empty or missing body gives an empty object, which makes a PUT fall back to DHCP. An
     * unparsable body gives null.
     */
    private static JsonObject parseBody(NanoHTTPD.IHTTPSession session) {
        String body = WebAdminServer.getRequestBody(session);
        if (body == null || body.isEmpty()) return new JsonObject();
        // A body that Gson parses to null is treated like an empty body rather than as an error.
        try { JsonObject obj = gson.fromJson(body, JsonObject.class); return obj != null ? obj : new JsonObject(); }
        catch (Exception e) { return null; }
    }

    /**
     * Success envelope: code 0, message ok, and the payload under data.
     */
    private static NanoHTTPD.Response ok(JsonObject data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 0); r.addProperty("message", "ok");
        r.add("data", data);
        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, gson.toJson(r));
    }
    private static NanoHTTPD.Response okMsg(String msg) {
        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK,
            "{\"code\":0,\"message\":\"" + msg + "\"}");
    }
    /**
     * Same envelope as ok, but with a caller-chosen message.
     */
    private static NanoHTTPD.Response okMsg(String msg, JsonElement data) {
        JsonObject r = new JsonObject(); r.addProperty("code", 0); r.addProperty("message", msg);
        r.add("data", data);
        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, gson.toJson(r));
    }
}
