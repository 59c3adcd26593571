/*
 * Serves the web admin's maintenance endpoints as static handlers that each take the NanoHTTPD
 * session and the WebAdminServer and return a JSON Response: version and storage reports, APK
 * upload and install, clearing of logs, snapshots and events, log ZIP export, config export and
 * import, factory reset and reboot. Firmware update is a three-call sequence. Upload stores the
 * APK in the app's files directory and records it in shared static state. Upgrade starts a
 * background install that moves the status to INSTALLING and then to SUCCESS or FAILED, and the
 * status endpoint reports that state for the client to poll. All replies use one envelope built by
 * the ok, okMsg and err helpers, with code 0 for success and the HTTP status number for errors.
 */
package com.dravadex.terminal.webadmin;

import android.content.Context;
import android.util.Log;

import com.dravadex.terminal.FaceTerminalApp;
import com.dravadex.terminal.audio.CustomAudioStore;
import com.dravadex.terminal.hardware.DeviceInfoProvider;
import com.dravadex.terminal.logging.LogFileManager;
import com.dravadex.terminal.qingzhou.upgrade.ApkUpgradeInstaller;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The class holds no instance state; the upgrade fields are static, so every request thread and
 * the installer thread share one upgrade slot for the whole process.
 */
public class MaintenanceHandler {

    private static final String TAG = "MaintenanceHandler";
    /**
     * One Gson instance both parses request bodies and serializes responses; Gson instances may be
     * shared across threads.
     */
    private static final Gson gson = new Gson();

    /** 升级状态，volatile 保证跨线程可见性 */
    public enum UpgradeStatus { IDLE, INSTALLING, SUCCESS, FAILED }
    /**
     * Written by the upload handler, the upgrade handler and the installer thread, and read by the
     * status handler; volatile makes each write visible to the polling request without locking.
     */
    private static volatile UpgradeStatus sUpgradeStatus = UpgradeStatus.IDLE;
    /**
     * Text shown alongside the status; a new upload resets it to empty.
     */
    private static volatile String sUpgradeMessage = "";

    /** 上传后暂存 APK 路径，供 upgrade 接口使用 */
    private static volatile File sPendingApk = null;

    /**
     * 版本信息
     */
    public static Response handleVersion(IHTTPSession session, WebAdminServer server) {
        // App and firmware versions come from the application object, while build date, algorithm
        // and config versions are read from the config table and fall back to empty strings when a
        // key is absent.
        ConfigHelper c = new ConfigHelper(server.getDb());
        FaceTerminalApp app = FaceTerminalApp.getInstance();
        JsonObject data = new JsonObject();
        data.addProperty("version_name", app.getAppVersionName());
        data.addProperty("firmware_version", app.getFirmwareVersion());
        data.addProperty("build_date", c.getString("system.build_date", ""));
        data.addProperty("algorithm_version", c.getString("system.algorithm_version", ""));
        data.addProperty("config_version", c.getString("system.config_version", ""));
        data.addProperty("uptime", formatUptime());
        return ok(data);
    }

    /**
     * 固件检查（始终返回无更新）
     */
    public static Response handleFirmwareCheck(IHTTPSession session, WebAdminServer server) {
        // No lookup is performed: has_update is always false, so the client gets the same reply
        // every time.
        JsonObject data = new JsonObject();
        data.addProperty("has_update", false);
        return okMsg("\u5df2\u662f\u6700\u65b0\u7248\u672c", data);
    }

    /**
     * 上传 APK 文件（multipart）
     * 解析 multipart 表单提取 APK，保存到应用私有目录，供 upgrade 接口使用。
     */
    public static Response handleFirmwareUpload(IHTTPSession session, WebAdminServer server) {
        // Any exception from body parsing or file copying reaches the catch at the end and becomes
        // a 500 carrying the exception message.
        try {
            Map<String, String> files = new HashMap<>();
            // parseBody writes uploaded parts to NanoHTTPD temporary files and puts their paths
            // into the map, keyed by form field name.
            session.parseBody(files);

            // NanoHTTPD 将上传的文件路径放入 files map，key 为表单字段名
            String tmpPath = files.get("file");
            // Only the field named file is read; an upload sent under any other field name gets a
            // 400.
            if (tmpPath == null || tmpPath.isEmpty()) {
                return err(400, "\u672a\u6536\u5230\u6587\u4ef6\uff0c\u8bf7\u9009\u62e9 APK");
            }

            File tmp = new File(tmpPath);
            // A missing temp file or a zero-length upload is rejected before the upgrade directory
            // is touched, so an earlier pending APK stays in place.
            if (!tmp.exists() || tmp.length() == 0) {
                return err(400, "\u6587\u4ef6\u4e0a\u4f20\u5931\u8d25\u6216\u6587\u4ef6\u4e3a\u7a7a");
            }

            // 保存到应用私有目录，其他应用无法在安装前替换
            File upgradeDir = new File(server.getContext().getFilesDir(), "upgrade");
            // A false result from mkdirs is treated as an error only when the directory did not
            // already exist.
            if (!upgradeDir.exists()) {
                if (!upgradeDir.mkdirs()) {
                    return err(500, "\u65e0\u6cd5\u521b\u5efa\u4e0b\u8f7d\u76ee\u5f55");
                }
            }

            // The fixed file name means each upload replaces the previous one; the old file is
            // deleted before the copy begins.
            File dest = new File(upgradeDir, "webadmin_upgrade.apk");
            if (dest.exists()) dest.delete();

            try (java.io.InputStream in = new FileInputStream(tmp);
                 OutputStream out = new FileOutputStream(dest)) {
                // Copies in 64 KiB chunks; try-with-resources closes both streams even when a read
                // or write throws.
                byte[] buf = new byte[65536];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }

            // 暂存文件，等待升级接口触发安装
            sPendingApk = dest;
            // Resetting to IDLE after a new upload clears the outcome of any earlier install, so
            // the status endpoint stops reporting SUCCESS or FAILED for an older APK.
            sUpgradeStatus = UpgradeStatus.IDLE;
            sUpgradeMessage = "";

            // The size is read after the streams have closed, so it reflects the fully written
            // file.
            Log.i(TAG, "APK saved: " + dest.getAbsolutePath() + " size=" + dest.length());

            JsonObject data = new JsonObject();
            data.addProperty("path", dest.getAbsolutePath());
            data.addProperty("size", dest.length());
            return okMsg("APK \u4e0a\u4f20\u6210\u529f\uff0c\u53ef\u70b9\u51fb\u5b89\u88c5", data);

        } catch (Exception e) {
            Log.e(TAG, "handleFirmwareUpload error", e);
            return err(500, "\u4e0a\u4f20\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * 触发安装，立即返回，异步执行
     */
    public static synchronized Response handleFirmwareUpgrade(IHTTPSession session, WebAdminServer server) {
        // Synchronized on the class so that two concurrent upgrade requests cannot both pass the
        // INSTALLING check and start two installer threads.
        if (sPendingApk == null || !sPendingApk.exists()) {
            return err(400, "\u8bf7\u5148\u4e0a\u4f20 APK \u6587\u4ef6");
        }
        if (sUpgradeStatus == UpgradeStatus.INSTALLING) {
            return err(400, "\u5b89\u88c5\u6b63\u5728\u8fdb\u884c\u4e2d\uff0c\u8bf7\u7a0d\u5019");
        }

        // The file is copied into a local before the thread starts, so a later change to
        // sPendingApk does not alter which path this install uses.
        final File apk = sPendingApk;
        // The status becomes INSTALLING inside the synchronized method and before the thread
        // starts, so a second call returns 400 at once.
        sUpgradeStatus = UpgradeStatus.INSTALLING;
        sUpgradeMessage = "\u6b63\u5728\u5b89\u88c5\u2026";

        // The application context is captured here for use on the background thread.
        final android.content.Context ctx = FaceTerminalApp.getInstance().getApplicationContext();
        // 后台线程：调用安装器 → 轮询版本号确认
        new Thread(() -> {
            try {
                // 读取安装前版本号
                String pkgName = ctx.getPackageName();
                // Starts empty so that, if the current package info cannot be read, any non-null
                // version name found later counts as a change.
                String oldVersionName = "";
                try {
                    oldVersionName = ctx.getPackageManager()
                            .getPackageInfo(pkgName, 0).versionName;
                } catch (Exception ignored) {}

                // 调用安装器
                boolean accepted = ApkUpgradeInstaller.INSTANCE.installApk(
                        ctx, apk.getAbsolutePath());
                // False means the installer refused to start; the thread ends with FAILED and
                // never enters the polling loop.
                if (!accepted) {
                    sUpgradeStatus = UpgradeStatus.FAILED;
                    sUpgradeMessage = "\u5b89\u88c5\u672a\u88ab\u63a5\u53d7\uff0c\u8bf7\u67e5\u770b\u8bbe\u5907\u65e5\u5fd7";
                    return;
                }

                // 轮询检测版本号变化，最多等 2 分钟
                long start = android.os.SystemClock.elapsedRealtime();
                long timeoutMs = 120_000L;
                // Polls every two seconds, about 60 checks in 120 s. Success is judged only by
                // versionName differing from the pre-install value, so an APK carrying the same
                // versionName ends as FAILED after the timeout.
                while (android.os.SystemClock.elapsedRealtime() - start < timeoutMs) {
                    try {
                        String newVersionName = ctx.getPackageManager()
                                .getPackageInfo(pkgName, 0).versionName;
                        if (newVersionName != null && !newVersionName.equals(oldVersionName)) {
                            sUpgradeStatus = UpgradeStatus.SUCCESS;
                            sUpgradeMessage = "\u5b89\u88c5\u6210\u529f\uff08\u7248\u672c\u5df2\u66f4\u65b0\uff09";
                            return;
                        }
                    } catch (Exception ignored) {}
                    // An interrupt only cuts the current sleep short; it does not end the loop.
                    try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
                }
                // 超时，版本号未变化
                sUpgradeStatus = UpgradeStatus.FAILED;
                sUpgradeMessage = "\u5b89\u88c5\u5df2\u53d1\u8d77\u4f46\u7248\u672c\u672a\u66f4\u65b0\uff0c\u8bf7\u67e5\u770b\u8bbe\u5907\u65e5\u5fd7\u6216\u7a0d\u540e\u518d\u8bd5";
            } catch (Exception e) {
                // Every exit path of the thread sets SUCCESS or FAILED, so the status never stays
                // INSTALLING after the thread finishes.
                Log.e(TAG, "silent install error", e);
                sUpgradeStatus = UpgradeStatus.FAILED;
                sUpgradeMessage = "\u5b89\u88c5\u51fa\u9519: " + e.getMessage();
            }
        }, "apk-installer").start();

        // Returns before the install completes; the client learns the outcome only by polling the
        // status endpoint.
        return okMsg("\u5b89\u88c5\u6307\u4ee4\u5df2\u53d1\u51fa\uff0c\u8bf7\u901a\u8fc7\u72b6\u6001\u63a5\u53e3\u67e5\u8be2\u7ed3\u679c");
    }

    /**
     * 查询升级状态
     */
    public static Response handleFirmwareUpgradeStatus(IHTTPSession session, WebAdminServer server) {
        JsonObject data = new JsonObject();
        // The enum name is lowercased, so clients see idle, installing, success or failed.
        data.addProperty("status", sUpgradeStatus.name().toLowerCase());
        data.addProperty("message", sUpgradeMessage);
        return ok(data);
    }

    /**
     * 存储使用情况
     */
    public static Response handleStorage(IHTTPSession session, WebAdminServer server) {
        DeviceInfoProvider.StorageInfo storage = DeviceInfoProvider.INSTANCE.getStorageInfo();

        JsonObject data = new JsonObject();

        // 总存储信息
        data.addProperty("total", formatSize(storage.getTotalBytes()));
        data.addProperty("used", formatSize(storage.getUsedBytes()));
        data.addProperty("available", formatSize(storage.getAvailableBytes()));
        // Rounds to one decimal by scaling, rounding and dividing: 43.27 becomes 432.7, rounds to
        // 433, and 43.3 is returned.
        data.addProperty("usage_percent", Math.round(storage.getUsagePercent() * 10.0) / 10.0);

        // 日志文件信息
        LogFileManager lfm = FaceTerminalApp.getInstance().getLogFileManager();
        JsonObject logFiles = new JsonObject();
        // The application object may hold no LogFileManager; in that case the count falls back to
        // 0 and the size to a fixed 0 MB string.
        if (lfm != null) {
            logFiles.addProperty("count", lfm.getFileCount());
            long logSize = lfm.getTotalSize();
            logFiles.addProperty("total_size", formatSize(logSize));
        } else {
            logFiles.addProperty("count", 0);
            logFiles.addProperty("total_size", "0 MB");
        }
        // The log capacity and the per-file limit are constants in this reply and are not read
        // from LogFileManager.
        int logCapacity = 10;
        logFiles.addProperty("max_files", logCapacity);
        logFiles.addProperty("max_size_per_file", "100 MB");
        data.add("log_files", logFiles);

        // 存储分类明细
        int faceLibCount = server.getDb().personDao().getCount();
        int faceLibCapacity = 20000;
        // Percent of a fixed capacity of 20000: 5000 persons gives 5000 / 20000 * 100 = 25.0. The
        // guard avoids a division by zero if the capacity is ever set to 0.
        double facePercent = faceLibCapacity > 0 ? (double) faceLibCount / faceLibCapacity * 100 : 0;

        int eventsCount = server.getDb().eventDao().getCount();
        int eventsCapacity = 100000;

        // 日志文件统计（从 LogFileManager 获取总大小）
        int logsCount = server.getDb().systemLogDao().getCount();
        long logsSize = lfm != null ? lfm.getTotalSize() : 0L;

        // 抓拍图片（从文件目录）
        File snapshotDir = new File(server.getContext().getFilesDir(), "capture_photos");
        // Size and count each walk capture_photos recursively, so the tree is listed twice per
        // request; a missing directory yields 0 for both.
        long snapshotsSize = getDirectorySize(snapshotDir);
        int snapshotsCount = countFiles(snapshotDir);

        JsonObject breakdown = new JsonObject();
        // 人脸库
        JsonObject faceLib = new JsonObject();
        faceLib.addProperty("count", faceLibCount);
        faceLib.addProperty("capacity", faceLibCapacity);
        faceLib.addProperty("percent", roundOneDecimal(facePercent));
        breakdown.add("face_library", faceLib);

        // 通行事件
        JsonObject events = new JsonObject();
        events.addProperty("count", eventsCount);
        events.addProperty("capacity", eventsCapacity);
        breakdown.add("events", events);

        // 系统日志
        JsonObject logs = new JsonObject();
        logs.addProperty("count", logsCount);
        logs.addProperty("size", formatSize(logsSize));
        logs.addProperty("size_bytes", logsSize);
        breakdown.add("logs", logs);

        // 抓拍图片
        JsonObject snapshots = new JsonObject();
        snapshots.addProperty("count", snapshotsCount);
        snapshots.addProperty("size", formatSize(snapshotsSize));
        snapshots.addProperty("size_bytes", snapshotsSize);
        breakdown.add("snapshots", snapshots);

        data.add("breakdown", breakdown);

        return ok(data);
    }

    /**
     * 清除系统日志
     */
    public static Response handleClearLogs(IHTTPSession session, WebAdminServer server) {
        // Database rows are removed first, then each file that LogFileManager lists. Delete
        // results are not checked, so the reply is the same even if a file remains.
        server.getDb().systemLogDao().deleteAll();
        LogFileManager lfm = FaceTerminalApp.getInstance().getLogFileManager();
        if (lfm != null) {
            for (File f : lfm.getLogFiles()) {
                if (f.exists()) f.delete();
            }
        }
        return okMsg("\u7cfb\u7edf\u65e5\u5fd7\u5df2\u6e05\u9664");
    }

    /**
     * 清除抓拍图片
     */
    public static Response handleClearSnapshots(IHTTPSession session, WebAdminServer server) {
        File snapshotDir = new File(server.getContext().getFilesDir(), "capture_photos");
        // Image files are deleted before the photo paths in the event rows are cleared; the event
        // rows themselves are kept.
        deleteDirectoryChildren(snapshotDir);
        server.getDb().eventDao().clearAllCapturePhotoPaths();
        return okMsg("\u6293\u62cd\u56fe\u7247\u5df2\u6e05\u9664");
    }

    /**
     * 清除通行事件
     */
    public static Response handleClearEvents(IHTTPSession session, WebAdminServer server) {
        // Removes every event row; files in capture_photos are left alone.
        server.getDb().eventDao().deleteAll();
        return okMsg("\u901a\u884c\u4e8b\u4ef6\u5df2\u6e05\u9664");
    }

    /**
     * 导出为 ZIP 并直接 streaming 返回浏览器下载
     * 临时 ZIP 放在缓存目录，约 60 秒后自动删除。
     */
    public static Response handleLogsExport(IHTTPSession session, WebAdminServer server) {
        LogFileManager lfm = FaceTerminalApp.getInstance().getLogFileManager();
        // Returns 404 when there is no manager or no log file, before anything is flushed or
        // written.
        if (lfm == null || lfm.getFileCount() == 0) {
            return err(404, "\u6682\u65e0\u65e5\u5fd7\u6587\u4ef6");
        }

        // flush runs first so that buffered log lines reach the files before they are zipped.
        try {
            // 先 flush 确保缓冲区数据写入文件
            lfm.flush();

            // 准备设备信息元数据
            FaceTerminalApp app = FaceTerminalApp.getInstance();
            // This metadata map is passed to createZip together with the log files.
            java.util.Map<String, String> deviceInfo = new java.util.HashMap<>();
            deviceInfo.put("device_sn", app.getDeviceSn());
            deviceInfo.put("firmware_version", app.getFirmwareVersion());
            ConfigHelper c = new ConfigHelper(server.getDb());
            deviceInfo.put("build_date", c.getString("system.build_date", ""));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            deviceInfo.put("export_time", sdf.format(new Date()));
            deviceInfo.put("ip", app.getEthernetIp());
            deviceInfo.put("log_files_count", String.valueOf(lfm.getFileCount()));
            deviceInfo.put("log_total_size", formatSize(lfm.getTotalSize()));

            // 在应用缓存目录创建临时 ZIP
            File tmpDir = new File(server.getContext().getCacheDir(), "export");
            tmpDir.mkdirs();
            // The name embeds the device serial and a yyyyMMdd_HHmmss timestamp, so exports made
            // at least a second apart get distinct files.
            String zipName = "device_logs_" + app.getDeviceSn() + "_"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".zip";
            File zipFile = new File(tmpDir, zipName);

            // 创建 ZIP
            lfm.createZip(zipFile, deviceInfo);

            // 用 FileInputStream → chunked response streaming 到浏览器
            java.io.FileInputStream fis = new java.io.FileInputStream(zipFile);
            Response resp = NanoHTTPD.newChunkedResponse(
                    Response.Status.OK, "application/zip", fis);
            resp.addHeader("Content-Disposition", "attachment; filename=\"" + zipName + "\"");
            // The wildcard CORS header lets a page from any origin read the download.
            resp.addHeader("Access-Control-Allow-Origin", "*");

            // 异步清理：60 秒后删除临时 ZIP
            new Thread(() -> {
                // The helper thread sleeps 60 seconds and then deletes the ZIP; an interrupt only
                // shortens the wait, and the delete result is ignored.
                try { Thread.sleep(60000); } catch (InterruptedException ignored) {}
                zipFile.delete();
            }).start();

            return resp;
        } catch (Exception e) {
            return err(500, "\u65e5\u5fd7\u6253\u5305\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * 导出设备配置
     */
    public static Response handleConfigExport(IHTTPSession session, WebAdminServer server) {
        // getAll's map is serialized by Gson as it stands. The reply suggests a file name with the
        // export timestamp, and nothing is written on the device.
        ConfigHelper c = new ConfigHelper(server.getDb());
        Map<String, Object> all = c.getAll();
        JsonObject data = new JsonObject();
        data.add("config", gson.toJsonTree(all));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        data.addProperty("filename", "device_config_" + sdf.format(new Date()) + ".json");
        return ok(data);
    }

    /**
     * 导入设备配置
     */
    public static Response handleConfigImport(IHTTPSession session, WebAdminServer server) {
        // A missing or malformed body parses to an empty object, so the handler reaches the
        // success reply without changing anything.
        JsonObject b = body(session);
        // Without a strategy field the import defaults to overwrite.
        String strategy = b.has("strategy") ? b.get("strategy").getAsString() : "overwrite";
        if (b.has("config")) {
            ConfigHelper c = new ConfigHelper(server.getDb());
            JsonObject configObj = b.getAsJsonObject("config");
            Map<String, Object> updates = new java.util.HashMap<>();
            for (String key : configObj.keySet()) {
                JsonElement val = configObj.get(key);
                // Primitives are stored in their string form and objects or arrays as JSON text: 5
                // becomes "5", and {"a":1} becomes the text {"a":1}.
                updates.put(key, val.isJsonPrimitive() ? val.getAsString() : val.toString());
            }
            // Overwrite and merge both lead to the same setBatch call; any other strategy value
            // writes nothing and still returns the success message.
            if ("overwrite".equals(strategy) || "merge".equals(strategy)) {
                c.setBatch(updates);
            }
        }
        return okMsg("\u914d\u7f6e\u5df2\u5bfc\u5165\uff0c\u90e8\u5206\u914d\u7f6e\u9700\u91cd\u542f\u670d\u52a1\u751f\u6548");
    }

    /**
     * 出厂重置
     */
    public static Response handleFactoryReset(IHTTPSession session, WebAdminServer server) {
        JsonObject b = body(session);
        // The body must carry confirm exactly equal to RESET; case and surrounding spaces matter.
        String confirm = b.has("confirm") ? b.get("confirm").getAsString() : "";
        if (!"RESET".equals(confirm)) {
            return err(400, "\u8bf7\u8f93\u5165 'RESET' \u786e\u8ba4\u91cd\u7f6e");
        }
        // The config, system log and event tables are cleared and custom audio is removed; the
        // person table is not touched by this sequence.
        server.getDb().systemConfigDao().deleteAll();
        server.getDb().systemLogDao().deleteAll();
        server.getDb().eventDao().deleteAll();
        CustomAudioStore.clearAll(server.getContext());
        // Seeding runs last so that it writes defaults into the emptied config table.
        DatabaseSeeder.seed(server.getDb());
        return okMsg("\u5df2\u6062\u590d\u51fa\u5382\u8bbe\u7f6e\uff0c\u8bbe\u5907\u5373\u5c06\u91cd\u542f");
    }

    /**
     * 重启设备
     */
    public static Response handleReboot(IHTTPSession session, WebAdminServer server) {
        // The reboot runs on a named thread, so this request is not held by waitFor on the reboot
        // commands.
        new Thread(() -> performReboot(server.getContext()), "webadmin-reboot").start();
        return okMsg("\u8bbe\u5907\u6b63\u5728\u91cd\u542f\uff0c\u7ea6\u9700 60 \u79d2");
    }

    // ---- 辅助方法 ----

    private static JsonObject partition(String name, String detail, double percent) {
        // Status thresholds: above 95 is danger, above 80 is warning, otherwise success. So 80
        // itself is success and 95.5 is danger.
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("detail", detail);
        o.addProperty("percent", percent);
        o.addProperty("status", percent > 95 ? "danger" : percent > 80 ? "warning" : "success");
        return o;
    }

    private static byte[] readStream(java.io.InputStream is) {
        try {
            // Reads to the end of the stream. On IOException any bytes already read are dropped
            // and an empty array is returned; the stream is not closed here.
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = is.read(buf)) != -1) baos.write(buf, 0, n);
            return baos.toByteArray();
        } catch (IOException e) { return new byte[0]; }
    }

    private static String formatSize(long bytes) {
        // Uses 1024-based units: 1536 gives 1.5 KB, and 5 * 1024 * 1024 gives 5.0 MB.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        // 1024 * 1024 * 1024 still fits in an int, and bytes is promoted to long for the
        // comparison.
        if (bytes < 1024 * 1024 * 1024) return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
        return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    private static String formatUptime() {
        // Time since boot, including deep sleep. For example, 90,061,000 ms is 1 day, 1 hour, 1
        // minute and 1 s; the seconds are dropped.
        long uptimeMs = android.os.SystemClock.elapsedRealtime();
        long days = uptimeMs / (1000L * 60 * 60 * 24);
        uptimeMs %= (1000L * 60 * 60 * 24);
        long hours = uptimeMs / (1000L * 60 * 60);
        uptimeMs %= (1000L * 60 * 60);
        long minutes = uptimeMs / (1000L * 60);
        // The day field appears only after a full day has passed; hours and minutes are
        // zero-padded to two digits.
        if (days > 0) {
            return String.format(Locale.CHINA, "%d\u5929 %02d\u65f6 %02d\u5206", days, hours, minutes);
        }
        return String.format(Locale.CHINA, "%02d\u65f6 %02d\u5206", hours, minutes);
    }

    private static void performReboot(Context context) {
        // Commands are tried in order, and the first one that exits with code 0 ends the method.
        String[][] commands = {
                {"su", "-c", "reboot"},
                {"reboot"},
        };

        for (String[] cmd : commands) {
            try {
                Process proc = Runtime.getRuntime().exec(cmd);
                int exitCode = proc.waitFor();
                Log.i(TAG, "Reboot command exit(" + String.join(" ", cmd) + ")=" + exitCode);
                // A non-zero exit or an exception moves on to the next command.
                if (exitCode == 0) return;
            } catch (Exception e) {
                Log.w(TAG, "Reboot command failed: " + String.join(" ", cmd), e);
            }
        }

        try {
            android.os.PowerManager pm = (android.os.PowerManager)
                    context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // PowerManager.reboot is reached only when both commands have failed, and it needs
                // the REBOOT permission to succeed.
                pm.reboot(null);
                return;
            }
        } catch (Exception e) {
            Log.w(TAG, "PowerManager reboot failed", e);
        }

        // Nothing reaches the HTTP client from here, because its reply was sent when the thread
        // started.
        Log.e(TAG, "All reboot methods failed");
    }

    private static double roundOneDecimal(double value) {
        // 12.345 scales to 123.45, rounds to 123, and 12.3 is returned.
        return Math.round(value * 10) / 10.0;
    }

    /**
     * 递归计算目录总大小
     */
    private static long getDirectorySize(File dir) {
        // A plain file returns its own length, so the recursion ends at files. A listFiles result
        // of null, such as on an I/O error, counts as 0.
        if (dir == null || !dir.exists()) return 0;
        if (dir.isFile()) return dir.length();
        File[] files = dir.listFiles();
        if (files == null) return 0;
        long size = 0;
        for (File f : files) size += getDirectorySize(f);
        return size;
    }

    /**
     * 递归计算目录下的文件总数
     */
    private static int countFiles(File dir) {
        // Only files are counted, not the directories that hold them; an unreadable directory
        // contributes 0.
        if (dir == null || !dir.exists()) return 0;
        if (dir.isFile()) return 1;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        int count = 0;
        for (File f : files) count += countFiles(f);
        return count;
    }

    /**
     * 删除目录下的所有文件（保留目录本身）
     */
    private static void deleteDirectoryChildren(File dir) {
        // Subdirectories are emptied depth-first before their own delete, since File.delete does
        // not remove a non-empty directory; the top directory itself is kept.
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) deleteDirectoryChildren(f);
            if (f.exists()) f.delete();
        }
    }

    private static JsonObject body(IHTTPSession session) {
        try {
            // Any parse error or null result yields an empty object, so callers test has() rather
            // than null.
            JsonObject parsed = gson.fromJson(WebAdminServer.getRequestBody(session), JsonObject.class);
            return parsed != null ? parsed : new JsonObject();
        }
        catch (Exception e) { return new JsonObject(); }
    }

    private static Response ok(JsonObject data) {
        // The success envelope: code 0, message ok, and the payload under data.
        JsonObject r = new JsonObject(); r.addProperty("code", 0); r.addProperty("message", "ok"); r.add("data", data);
        return WebAdminServer.jsonResponse(Response.Status.OK, gson.toJson(r));
    }

    private static Response okMsg(String msg) {
        // The reply has no data field, unlike the two-argument form.
        return WebAdminServer.jsonResponse(Response.Status.OK, "{\"code\":0,\"message\":\"" + msg + "\"}");
    }

    private static Response okMsg(String msg, JsonElement data) {
        JsonObject r = new JsonObject(); r.addProperty("code", 0); r.addProperty("message", msg); r.add("data", data);
        return WebAdminServer.jsonResponse(Response.Status.OK, gson.toJson(r));
    }

    private static Response err(int code, String msg) {
        JsonObject r = new JsonObject(); r.addProperty("code", code); r.addProperty("message", msg);
        // Response.Status.lookup maps the numeric code to a status, and codes it does not know
        // fall back to 400; the same number also goes into the body's code field.
        Response.Status status = Response.Status.lookup(code);
        return WebAdminServer.jsonResponse(status != null ? status : Response.Status.BAD_REQUEST, gson.toJson(r));
    }
}
