/*
 * Serves files for the active connector's pages under /admin/connector/, and returns null whenever
 * a request isn't one it should serve, so the caller can handle it some other way. The rest of the
 * URI is split at its first slash into a type id and a page. Empty type ids, api/ paths and any
 * type other than ConnectorManager's active one are declined. Pages come from
 * filesDir/webadmin/connector/{typeId}, falling back to webadmin/index.html when the page is
 * missing or lies outside that directory.
 */
package com.dravadex.terminal.webadmin;

import android.content.Context;

import com.dravadex.terminal.connector.ConnectorManager;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 连接器页面：/admin/connector/{typeId}/{page}（不含 api/）
 *
 * 仅服务当前激活的连接器；文件取自已部署的 webadmin 资产 connector/{typeId}/ 目录，
 * 不存在时返回管理页 index.html（由页面按路径渲染该连接器菜单页）。其他请求返回 null。
 */
public class ConnectorStaticHandler {

    private static final String PREFIX = "/admin/connector/";

    public static Response handle(String uri, Context context) {
        if (uri == null || !uri.startsWith(PREFIX)) return null;
        // "/admin/connector/abc/menu/list.html" gives typeId "abc" and page "menu/list.html".
        // "/admin/connector/abc" has no slash, so page is "" and index.html is used.
        String rest = uri.substring(PREFIX.length());
        int slash = rest.indexOf('/');
        String typeId = slash < 0 ? rest : rest.substring(0, slash);
        String page = slash < 0 ? "" : rest.substring(slash + 1);
        if (typeId.isEmpty() || page.startsWith("api/")
                || !typeId.equals(ConnectorManager.INSTANCE.getActiveTypeId())) {
            return null;
        }

        File root = new File(context.getFilesDir(), "webadmin");
        File dir = new File(root, "connector/" + typeId);
        File file = new File(dir, page.isEmpty() ? "index.html" : page);
        if (!isInside(file, dir) || !file.isFile()) file = new File(root, "index.html");
        if (!file.isFile()) return null;
        try {
            return NanoHTTPD.newChunkedResponse(Response.Status.OK,
                    NanoHTTPD.getMimeTypeForFile(file.getName()), new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Canonical paths resolve "..", so a page like "../../x" is rejected. The appended separator
     * keeps a sibling directory such as "abc2" from counting as inside "abc".
     */
    private static boolean isInside(File file, File dir) {
        try {
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
