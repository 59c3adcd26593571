/*
 * Returns the active connector's menu as JSON for the web admin: its type, display name and icon,
 * plus items that each carry a page id, title, icon and order, inside the usual code, message and
 * data envelope. When no menu is active, the reply still has code 0, and data is null.
 */
package com.dravadex.terminal.webadmin;

import com.dravadex.terminal.connector.ConnectorManager;
import com.dravadex.terminal.connector.ConnectorMenu;
import com.dravadex.terminal.connector.MenuItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

public class ConnectorMenuHandler {

    /**
     * serializeNulls keeps data null, and any null icon or title, in the output instead of
     * dropping those fields.
     */
    private static final Gson gson = new GsonBuilder().serializeNulls().create();

    public static Response handle(IHTTPSession session, WebAdminServer server) {
        JsonObject resp = new JsonObject();
        resp.addProperty("code", 0);
        resp.addProperty("message", "ok");

        ConnectorMenu menu = ConnectorManager.INSTANCE.getActiveMenu();
        if (menu == null) {
            resp.add("data", null);
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("typeId", menu.getTypeId());
            data.addProperty("displayName", menu.getDisplayName());
            data.addProperty("icon", menu.getIcon());

            JsonArray items = new JsonArray();
            // Items are emitted in the order getItems returns them, and their order field is
            // passed through unchanged without sorting.
            for (MenuItem item : menu.getItems()) {
                JsonObject itemJson = new JsonObject();
                itemJson.addProperty("pageId", item.getPageId());
                itemJson.addProperty("title", item.getTitle());
                itemJson.addProperty("icon", item.getIcon());
                itemJson.addProperty("order", item.getOrder());
                items.add(itemJson);
            }
            data.add("items", items);
            resp.add("data", data);
        }

        return WebAdminServer.jsonResponse(Response.Status.OK, gson.toJson(resp));
    }
}
