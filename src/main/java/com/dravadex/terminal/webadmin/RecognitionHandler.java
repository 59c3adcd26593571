/*
 * Serves the settings endpoints of the web admin HTTP server. Each public handler takes a
 * NanoHTTPD session and the server, reads or writes keys through a ConfigHelper built over the
 * server's database, and returns a JSON envelope. Write handlers parse the body with body(), store
 * only the fields that are present, then rebuild the response from the store, so the client sees
 * what was persisted. After saving, several handlers push the new values straight into live
 * objects taken from the application singleton (fill-light controller, screen-off controller, TTS
 * manager), so the change takes effect at once. Audio handlers also list, upload and delete sound
 * files, and overlay handlers turn uploaded base64 images into JPEG files on disk.
 */
package com.dravadex.terminal.webadmin;

import static com.dravadex.terminal.webadmin.WebAdminServer.jsonResponse;

import android.util.Base64;

import com.dravadex.terminal.audio.CustomAudioStore;
import com.dravadex.terminal.audio.SoundPlayer;
import com.dravadex.terminal.faceengine.TestOverlayInjector;
import com.dravadex.terminal.webadmin.ConfigHelper.SeedConfigItem;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置中心 — 识别参数、补光灯、语音播报与音频管理、UI、熄屏、触屏、测试叠加
 */
public class RecognitionHandler {

    /**
     * Shared Gson used both to parse request bodies and to serialize response envelopes; the
     * handlers keep no other state, and each request builds its own ConfigHelper.
     */
    private static final Gson gson = new Gson();

    // ═══════════════ 识别参数 ═══════════════

    public static Response handleGetParams(IHTTPSession session, WebAdminServer server) {
        // Keys that were never stored fall back to the defaults coded in buildParams.
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        return ok(buildParams(cfg));
    }

    public static Response handlePutParams(IHTTPSession session, WebAdminServer server) {
        // An empty or unparsable body yields an empty object, so every has() check below is false
        // and only stored values feed the liveness and distance check.
        JsonObject req = body(session);
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        // 开启活体检测时，不允许选 2.0m 或 auto
        {
            // The check merges request and stored values. For example, a request with only
            // distance "2.0" is rejected when the stored liveness flag is true, and a request
            // turning liveness on is rejected when the stored distance is "2.0" or "auto".
            boolean livenessEnabled = req.has("liveness_enabled")
                    ? req.get("liveness_enabled").getAsBoolean()
                    : cfg.getBool("recognition.liveness.enabled", true);
            String distance = req.has("distance")
                    ? req.get("distance").getAsString()
                    : cfg.getString("recognition.distance", "auto");
            // Rejection returns HTTP 200 with code 1 before any key is written, so a rejected
            // request changes nothing. The test runs on the raw distance string, before the
            // allowed-value filter below.
            if (livenessEnabled && ("2.0".equals(distance) || "auto".equals(distance))) {
                JsonObject err = new JsonObject();
                err.addProperty("code", 1);
                err.addProperty("message", "开启真人检测时，识别距离不能选择 2.0m 或自动（远距离活体检测不可靠）");
                return jsonResponse(Response.Status.OK, gson.toJson(err));
            }
        }
        // Each field is written only when present. getAsBoolean, getAsFloat and getAsInt throw on
        // wrongly typed values, and any keys written before the failing field stay stored.
        if (req.has("liveness_enabled"))
            cfg.set("recognition.liveness.enabled", req.get("liveness_enabled").getAsBoolean());
        if (req.has("liveness_level"))
            cfg.set("recognition.liveness.level", req.get("liveness_level").getAsString());
        if (req.has("liveness_threshold_normal"))
            cfg.set("recognition.liveness.threshold_normal", req.get("liveness_threshold_normal").getAsFloat());
        if (req.has("liveness_threshold_high"))
            cfg.set("recognition.liveness.threshold_high", req.get("liveness_threshold_high").getAsFloat());
        if (req.has("liveness_threshold_max"))
            cfg.set("recognition.liveness.threshold_max", req.get("liveness_threshold_max").getAsFloat());
        // 识别距离只接受 0.3/0.5/1.0/2.0/auto
        if (req.has("distance")) {
            String dist = req.get("distance").getAsString();
            java.util.List<String> allowedDist = java.util.Arrays.asList("auto", "0.3", "0.5", "1.0", "2.0");
            // A value outside the list still yields a success response. For example, "1.5" leaves
            // the stored distance as it was, and the response reports that stored value.
            if (allowedDist.contains(dist)) {
                cfg.set("recognition.distance", dist);
            }
            // 其他值不更新（不抛异常，静默忽略）
        }
        if (req.has("debug_overlay"))
            cfg.set("recognition.debug.overlay", req.get("debug_overlay").getAsBoolean());
        if (req.has("show_face_box"))
            cfg.set("recognition.show_face_box", req.get("show_face_box").getAsBoolean());
        if (req.has("env_mode"))
            cfg.set("recognition.env_mode", req.get("env_mode").getAsString());
        // interval, cooldown, the two angles and both thresholds are stored as integers with no
        // range check.
        if (req.has("interval"))
            cfg.set("recognition.interval", req.get("interval").getAsInt());
        if (req.has("cooldown"))
            cfg.set("recognition.cooldown", req.get("cooldown").getAsInt());
        if (req.has("pitch_angle"))
            cfg.set("recognition.pitch_angle", req.get("pitch_angle").getAsInt());
        if (req.has("yaw_angle"))
            cfg.set("recognition.yaw_angle", req.get("yaw_angle").getAsInt());
        if (req.has("threshold_1v1"))
            cfg.set("recognition.threshold_1v1", req.get("threshold_1v1").getAsInt());
        if (req.has("threshold_1vn"))
            cfg.set("recognition.threshold_1vn", req.get("threshold_1vn").getAsInt());
        // The response is re-read from the store, so keys that were never written show their
        // defaults.
        return okMsg("识别参数已保存", buildParams(cfg));
    }

    /**
     * 识别参数恢复出厂默认值（含补光灯配置）
     */
    public static Response handleResetParams(IHTTPSession session, WebAdminServer server) {
        // Builds the complete default set in insertion order and passes it to resetCategory for
        // "recognition". The four fill-light keys are in this map, so they are reset together with
        // the recognition settings.
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        Map<String, SeedConfigItem> defaults = new LinkedHashMap<>();
        defaults.put("recognition.liveness.enabled",
                new SeedConfigItem(true, "bool", ""));
        defaults.put("recognition.liveness.level",
                new SeedConfigItem("high", "string", ""));
        // 活体阈值：常规 0.6 < 较高 0.75 < 最高 0.85
        defaults.put("recognition.liveness.threshold_normal",
                new SeedConfigItem(0.60f, "float", ""));
        defaults.put("recognition.liveness.threshold_high",
                new SeedConfigItem(0.75f, "float", ""));
        defaults.put("recognition.liveness.threshold_max",
                new SeedConfigItem(0.85f, "float", ""));
        defaults.put("recognition.distance",
                new SeedConfigItem("1.0", "string", ""));
        defaults.put("recognition.debug.overlay",
                new SeedConfigItem(false, "bool", ""));
        // 识别框默认开启
        defaults.put("recognition.show_face_box",
                new SeedConfigItem(true, "bool", ""));
        defaults.put("recognition.env_mode",
                new SeedConfigItem("indoor", "string", ""));
        defaults.put("recognition.interval",
                new SeedConfigItem(3, "int", ""));
        defaults.put("recognition.cooldown",
                new SeedConfigItem(10, "int", ""));
        // 俯仰/偏航角默认 45°
        defaults.put("recognition.pitch_angle",
                new SeedConfigItem(45, "int", ""));
        defaults.put("recognition.yaw_angle",
                new SeedConfigItem(45, "int", ""));
        // 1:1 阈值默认 60
        defaults.put("recognition.threshold_1v1",
                new SeedConfigItem(60, "int", ""));
        defaults.put("recognition.threshold_1vn",
                new SeedConfigItem(87, "int", ""));
        // ─── 补光灯同步恢复默认（mode=off）────
        defaults.put("recognition.light.mode",
                new SeedConfigItem("off", "string", ""));
        defaults.put("recognition.light.timer_start",
                new SeedConfigItem("18:00", "string", ""));
        defaults.put("recognition.light.timer_end",
                new SeedConfigItem("06:00", "string", ""));
        defaults.put("recognition.light.auto_delay",
                new SeedConfigItem(10, "int", ""));
        // Writing the store does not change the running light by itself; the controller is given
        // the same four light defaults just below.
        cfg.resetCategory("recognition", defaults);
        // 立即同步补光灯控制器
        com.dravadex.terminal.hardware.FillLightController fillLightCtrl =
                com.dravadex.terminal.FaceTerminalApp.getInstance().getFillLightController();
        // When the controller is null, only the stored config changes.
        if (fillLightCtrl != null) {
            fillLightCtrl.updateConfig("off", "18:00", "06:00", 10);
        }
        return okMsg("识别参数已恢复出厂默认值", buildParams(cfg));
    }

    // ═══════════════ 补光灯 ═══════════════

    public static Response handleGetLight(IHTTPSession session, WebAdminServer server) {
        // See buildLightResponse for the defaults and the derived enabled flag.
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        return ok(buildLightResponse(cfg));
    }

    /**
     * 保存补光灯配置，并立即通知 FillLightController 刷新
     */
    public static Response handlePutLight(IHTTPSession session, WebAdminServer server) {
        JsonObject req = body(session);
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        // mode and the timer strings are stored as given, with no check of the time format or of
        // the set of modes.
        if (req.has("mode"))
            cfg.set("recognition.light.mode", req.get("mode").getAsString());
        if (req.has("timer_start"))
            cfg.set("recognition.light.timer_start", req.get("timer_start").getAsString());
        if (req.has("timer_end"))
            cfg.set("recognition.light.timer_end", req.get("timer_end").getAsString());
        if (req.has("auto_delay"))
            cfg.set("recognition.light.auto_delay", req.get("auto_delay").getAsInt());
        // 兼容旧版 enabled 字段
        if (req.has("enabled") && !req.has("mode")) {
            // For example, {"enabled": true} with no mode stores mode "on". When mode is also
            // sent, the legacy flag is ignored.
            String m = req.get("enabled").getAsBoolean() ? "on" : "off";
            cfg.set("recognition.light.mode", m);
        }
        // 保存后立即通知补光灯控制器刷新状态
        com.dravadex.terminal.hardware.FillLightController fillLightCtrl =
                com.dravadex.terminal.FaceTerminalApp.getInstance().getFillLightController();
        if (fillLightCtrl != null) {
            // The controller receives values re-read from the store rather than from the request.
            // Fields left out of the request therefore keep their stored values, and unset keys
            // use the same defaults as buildLightResponse.
            fillLightCtrl.updateConfig(
                    cfg.getString("recognition.light.mode", "off"),
                    cfg.getString("recognition.light.timer_start", "18:00"),
                    cfg.getString("recognition.light.timer_end", "06:00"),
                    cfg.getInt("recognition.light.auto_delay", 10));
        }
        return okMsg("补光灯配置已保存", buildLightResponse(cfg));
    }

    /**
     * 补光灯恢复默认，并立即同步 FillLightController
     */
    public static Response handleResetLight(IHTTPSession session, WebAdminServer server) {
        // Uses four separate set calls instead of resetCategory, so the other recognition keys are
        // left untouched.
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        cfg.set("recognition.light.mode", "off");
        cfg.set("recognition.light.timer_start", "18:00");
        cfg.set("recognition.light.timer_end", "06:00");
        cfg.set("recognition.light.auto_delay", 10);
        // 立即同步补光灯控制器
        com.dravadex.terminal.hardware.FillLightController fillLightCtrl =
                com.dravadex.terminal.FaceTerminalApp.getInstance().getFillLightController();
        if (fillLightCtrl != null) {
            fillLightCtrl.updateConfig("off", "18:00", "06:00", 10);
        }
        return okMsg("补光灯配置已恢复默认", buildLightResponse(cfg));
    }

    // ═══════════════ 语音播报 ═══════════════

    public static Response handleGetVoice(IHTTPSession session, WebAdminServer server) {
        // Returns the volume plus one sub-object per voice event, including both deny and the
        // legacy failure group.
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        return ok(buildVoice(cfg));
    }

    public static Response handlePutVoice(IHTTPSession session, WebAdminServer server) {
        JsonObject req = body(session);
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        // Volume is stored with no range check.
        if (req.has("volume"))
            cfg.set("voice.volume", req.get("volume").getAsInt());
        // 遍历各状态子对象
        setVoiceSub(req, "success", "voice.success", cfg);
        // deny 与旧字段名 failure 同步保存到两组键
        if (req.has("deny")) {
            // deny takes precedence: when both deny and failure are sent, failure is ignored.
            // Whichever one is used is written to both voice.deny.* and voice.failure.*, so the
            // two key groups stay identical.
            setVoiceSub(req, "deny", "voice.deny", cfg);
            setVoiceSub(req, "deny", "voice.failure", cfg);  // 同步到旧键名兼容
        } else if (req.has("failure")) {
            setVoiceSub(req, "failure", "voice.deny", cfg);
            setVoiceSub(req, "failure", "voice.failure", cfg);
        }
        setVoiceSub(req, "alarm", "voice.alarm", cfg);
        setVoiceSub(req, "unknown", "voice.unknown", cfg);
        // 保存后立即刷新 TtsManager 内存缓存，确保新配置即时生效
        com.dravadex.terminal.FaceTerminalApp app = com.dravadex.terminal.FaceTerminalApp.getInstance();
        // Reloads the TTS manager from the store after every key is written, so a request that
        // changes only some fields still leaves the manager matching the stored config.
        app.getTtsManager().loadConfig(cfg);
        return okMsg("语音配置已保存", buildVoice(cfg));
    }

    /**
     * 语音配置恢复出厂默认值
     */
    public static Response handleResetVoice(IHTTPSession session, WebAdminServer server) {
        // Resets every voice key through resetCategory. The failure and deny defaults carry the
        // same text and file, so the legacy keys and the new keys start in sync.
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        Map<String, SeedConfigItem> defaults = new LinkedHashMap<>();
        defaults.put("voice.volume", new SeedConfigItem(70, "int", ""));
        defaults.put("voice.success.mode", new SeedConfigItem("tts", "string", ""));
        // 成功前置音频默认关闭
        defaults.put("voice.success.pre_audio", new SeedConfigItem("none", "string", ""));
        // The {name} placeholder is stored literally; this class never substitutes it.
        defaults.put("voice.success.tts_text", new SeedConfigItem("{name}，允许通行", "string", ""));
        defaults.put("voice.failure.mode", new SeedConfigItem("tts", "string", ""));
        defaults.put("voice.failure.tts_text", new SeedConfigItem("{name}，禁止通行", "string", ""));
        defaults.put("voice.failure.audio_file", new SeedConfigItem("auth_fail.wav", "string", ""));
        // The alarm defaults to playing a file three times, while the other events default to TTS.
        defaults.put("voice.alarm.mode", new SeedConfigItem("file", "string", ""));
        defaults.put("voice.alarm.tts_text", new SeedConfigItem("{name}，黑名单告警", "string", ""));
        defaults.put("voice.alarm.audio_file", new SeedConfigItem("alarm.wav", "string", ""));
        defaults.put("voice.alarm.repeat", new SeedConfigItem(3, "int", ""));
        defaults.put("voice.unknown.mode", new SeedConfigItem("tts", "string", ""));
        defaults.put("voice.unknown.tts_text", new SeedConfigItem("未注册人员", "string", ""));
        defaults.put("voice.deny.mode", new SeedConfigItem("tts", "string", ""));
        defaults.put("voice.deny.tts_text", new SeedConfigItem("{name}，禁止通行", "string", ""));
        defaults.put("voice.deny.audio_file", new SeedConfigItem("auth_fail.wav", "string", ""));
        cfg.resetCategory("voice", defaults);
        // 恢复默认后立即刷新 TtsManager 内存缓存
        com.dravadex.terminal.FaceTerminalApp app = com.dravadex.terminal.FaceTerminalApp.getInstance();
        app.getTtsManager().loadConfig(cfg);
        return okMsg("语音配置已恢复出厂默认值", buildVoice(cfg));
    }

    /**
     * 试听按钮
     *
     *   请求体 { "mode": "file", "filename": "ding.wav", "volume": 70, "repeat": 1 }
     *   通过 SoundPlayer 播放内置/自定义音频。
     *
     *   请求体 { "mode": "tts", "text": "试听文本" }（默认）
     *   走 TTS 播报路径。
     */
    public static Response handlePostVoiceTest(IHTTPSession session, WebAdminServer server) {
        JsonObject req = body(session);

        // Any mode other than "file" falls through to the TTS path.
        String mode = req.has("mode") ? req.get("mode").getAsString() : "tts";

        if ("file".equals(mode)) {
            // ★ 播放音频文件
            String filename = req.has("filename") ? req.get("filename").getAsString() : "ding.wav";
            int volume = req.has("volume") ? req.get("volume").getAsInt() : 70;
            int repeat = req.has("repeat") ? req.get("repeat").getAsInt() : 1;
            SoundPlayer soundPlayer = server.getSoundPlayer();
            // Without a player the handler still returns code 0 and null data; only the message
            // says playback did not happen.
            if (soundPlayer == null) {
                return okMsg("音频播放器未初始化", null);
            }
            // The percentage is scaled to a float, e.g. 70 becomes 0.7. Values outside 0 to 100
            // are passed on unclamped.
            float vol = volume / 100.0f;
            boolean ok;
            // playRepeating returns nothing, so played is set to true on this path. Only play()
            // supplies a result that can be false. A repeat of 1, 0 or a negative number takes the
            // single-play path.
            if (repeat > 1) {
                // ★ 重复播放 N 次
                soundPlayer.playRepeating(filename, vol, repeat);
                ok = true;
            } else {
                ok = soundPlayer.play(filename, vol, null);
            }
            JsonObject result = new JsonObject();
            result.addProperty("filename", filename);
            result.addProperty("played", ok);
            // A false result is reported as a missing file, still under code 0.
            return okMsg(ok ? "音频已播放" : ("音频文件不存在: " + filename), result);
        }

        // 默认走 TTS
        String text = (req.has("text") && !req.get("text").getAsString().isEmpty())
                ? req.get("text").getAsString()
                : "你好，这是一条测试语音";
        // Text that is absent or empty falls back to a fixed sample sentence. The TTS manager may
        // be null, and that case returns code 1 with HTTP 200.
        com.dravadex.terminal.faceengine.TtsManager ttsManager =
                com.dravadex.terminal.FaceTerminalApp.getInstance().getTtsManager();
        if (ttsManager == null) {
            JsonObject err = new JsonObject();
            err.addProperty("code", 1);
            err.addProperty("message", "TTS引擎未初始化，请确保设备处于待机界面");
            return jsonResponse(Response.Status.OK, gson.toJson(err));
        }
        // speak is not awaited. spoken reports isReady() as read after the call, so it tells
        // whether the engine was ready, not whether the speech finished.
        ttsManager.speak(text);
        JsonObject result = new JsonObject();
        result.addProperty("spoken", ttsManager.isReady());
        result.addProperty("text", text);
        return okMsg("播报已触发", result);
    }

    // ═══════════════ ★ 音频管理（内置 + 自定义音频）═══════════════

    /**
     * 列出可用音频（内置 + 自定义）
     */
    public static Response handleListAudios(IHTTPSession session, WebAdminServer server) {
        // Combines the fixed builtin names with whatever CustomAudioStore.list returns.
        return ok(buildAudioList(server.getContext()));
    }

    /**
     * 上传自定义音频
     *
     * 请求体走 NanoHTTPD 的 parseBody(files) 机制：
     *   - multipart/form-data 中的文件字段被解析为临时文件
     *   - 通过 parms.get("name") 获取音频名称（不含扩展名，仅英文字母）
     */
    public static Response handleUploadAudio(IHTTPSession session, WebAdminServer server) {
        try {
            Map<String, String> files = new HashMap<>();
            // parseBody must run before getParms so that multipart form fields such as name become
            // available. It also fills files with temporary paths for the uploaded parts, keyed by
            // field name.
            session.parseBody(files);

            String name = session.getParms().get("name");
            // Only a null or blank name is rejected in this method.
            if (name == null || name.trim().isEmpty()) {
                return err(400, "请输入音频名称（仅英文字母）");
            }

            // 临时文件路径：NanoHTTPD 将 multipart 文件存为 files Map 中的值
            // 文件字段名为 "file"，但 NanoHTTPD 可能使用不同字段名，兼容处理
            String tmpPath = files.get("file");
            // Fallback: takes the first entry that is not postData (the raw-body slot) and whose
            // path exists. The order follows HashMap iteration, so with several file fields the
            // one picked is not fixed.
            if (tmpPath == null || tmpPath.isEmpty()) {
                // 在 files Map 中查找第一个可用的文件路径
                for (Map.Entry<String, String> entry : files.entrySet()) {
                    if (!"postData".equals(entry.getKey()) && entry.getValue() != null
                            && new File(entry.getValue()).exists()) {
                        tmpPath = entry.getValue();
                        break;
                    }
                }
            }

            File tmpFile = (tmpPath != null) ? new File(tmpPath) : null;
            // A one-slot array used as an out-parameter: save returns the stored filename, or
            // null, and may place an error message in slot 0. A null tmpFile is passed to save as
            // it is.
            String[] outError = new String[1];

            String saved = CustomAudioStore.save(server.getContext(), name, tmpFile, outError);
            if (saved == null) {
                // A null result becomes HTTP 400 carrying save's message, or a generic message
                // when none was set.
                return err(400, outError[0] != null ? outError[0] : "上传失败");
            }

            JsonObject result = new JsonObject();
            result.addProperty("filename", saved);
            result.add("audios", buildAudioList(server.getContext()));
            return okMsg("音频已上传", result);
        } catch (Exception e) {
            // Any exception, including an I/O failure inside parseBody, becomes HTTP 500 with the
            // exception message appended.
            return err(500, "上传失败: " + e.getMessage());
        }
    }

    /**
     * 删除自定义音频
     */
    public static Response handleDeleteAudio(IHTTPSession session, WebAdminServer server,
                                              String filename) {
        if (filename == null || filename.isEmpty()) {
            return err(400, "缺少文件名");
        }
        try {
            // Decodes percent-escapes, e.g. "a%20b.wav" becomes "a b.wav". If decoding throws, the
            // raw value is kept.
            filename = java.net.URLDecoder.decode(filename, "UTF-8");
        } catch (Exception ignored) {}

        // Order matters. Builtin names are refused before the existence check, so they can never
        // reach delete. After that, a missing custom file gives 404.
        if (CustomAudioStore.isBuiltin(filename)) {
            return err(400, "不能删除内置音频");
        }
        if (!CustomAudioStore.exists(server.getContext(), filename)) {
            return err(404, "音频不存在");
        }

        boolean ok = CustomAudioStore.delete(server.getContext(), filename);
        if (!ok) {
            return err(500, "删除失败");
        }

        // 同步更新语音配置：如果引用了被删的文件，恢复默认
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        // Tracks whether any voice key was rewritten, so the TTS manager is reloaded only when
        // needed.
        boolean configChanged = false;

        // The default "" cannot equal the non-empty filename checked above, so unset keys never
        // match.
        String preAudio = cfg.getString("voice.success.pre_audio", "");
        if (filename.equals(preAudio)) {
            cfg.set("voice.success.pre_audio", "none");
            configChanged = true;
        }

        // Only the deny key is compared, but both the deny key and the legacy failure key are set
        // back to the builtin auth_fail.wav, keeping them in step.
        String denyAudio = cfg.getString("voice.deny.audio_file", "");
        if (filename.equals(denyAudio)) {
            cfg.set("voice.deny.audio_file", "auth_fail.wav");
            cfg.set("voice.failure.audio_file", "auth_fail.wav"); // 兼容旧键名
            configChanged = true;
        }

        String alarmAudio = cfg.getString("voice.alarm.audio_file", "");
        if (filename.equals(alarmAudio)) {
            cfg.set("voice.alarm.audio_file", "alarm.wav");
            configChanged = true;
        }

        if (configChanged) {
            com.dravadex.terminal.FaceTerminalApp app =
                    com.dravadex.terminal.FaceTerminalApp.getInstance();
            app.getTtsManager().loadConfig(cfg);
        }

        // The response carries both the refreshed audio list and the voice config, so the client
        // can redraw both after a deletion.
        JsonObject result = new JsonObject();
        result.addProperty("filename", filename);
        result.add("audios", buildAudioList(server.getContext()));
        result.add("voice", buildVoice(cfg));
        return okMsg("音频已删除", result);
    }

    /** 构建音频列表响应（内置分类 + 自定义列表 + 限制信息） */
    private static JsonObject buildAudioList(android.content.Context ctx) {
        // Builtin names are fixed in these arrays and grouped by the event they suit; they are not
        // read from storage.
        JsonObject o = new JsonObject();
        // 内置音频（按用途分组）
        JsonObject builtin = new JsonObject();
        // 成功前置音频
        builtin.add("success_pre", stringArray("ding.wav", "success.wav"));
        // 拒绝音频
        builtin.add("deny", stringArray("auth_fail.wav", "auth_fail2.wav"));
        // 告警音频
        builtin.add("alarm", stringArray("alarm.wav", "alarm2.wav", "alarm3.wav"));
        o.add("builtin", builtin);

        // 自定义音频
        JsonArray custom = new JsonArray();
        // Each custom entry reports its filename and size, in the order list returns them.
        List<CustomAudioStore.AudioInfo> list = CustomAudioStore.list(ctx);
        for (CustomAudioStore.AudioInfo info : list) {
            JsonObject item = new JsonObject();
            item.addProperty("filename", info.filename);
            item.addProperty("size", info.size);
            custom.add(item);
        }
        o.add("custom", custom);

        // 限制信息
        JsonObject limits = new JsonObject();
        // The limits are copied from CustomAudioStore constants so the client can check a file
        // before uploading it.
        limits.addProperty("max_count", CustomAudioStore.MAX_COUNT);
        limits.addProperty("max_size_bytes", CustomAudioStore.MAX_SIZE_BYTES);
        limits.addProperty("max_name_len", CustomAudioStore.MAX_NAME_LEN);
        o.add("limits", limits);

        return o;
    }

    /**
     * Packs the varargs strings into a JsonArray in argument order.
     */
    private static JsonArray stringArray(String... values) {
        JsonArray arr = new JsonArray();
        for (String v : values) arr.add(v);
        return arr;
    }

    // ═══════════════ UI主题 ═══════════════

    public static Response handleGetUi(IHTTPSession session, WebAdminServer server) {
        // Each flag is read with its own default; department is the only result field hidden by
        // default.
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        JsonObject o = new JsonObject();
        o.addProperty("show_clock", cfg.getBool("ui.standby.show_clock", true));
        o.addProperty("clock_format", cfg.getString("ui.standby.clock_format", "24h"));
        o.addProperty("show_photo", cfg.getBool("ui.result.show_photo", true));
        o.addProperty("show_name", cfg.getBool("ui.result.show_name", true));
        o.addProperty("show_employee_no", cfg.getBool("ui.result.show_employee_no", true));
        o.addProperty("show_department", cfg.getBool("ui.result.show_department", false));
        return ok(o);
    }

    public static Response handlePutUi(IHTTPSession session, WebAdminServer server) {
        JsonObject req = body(session);
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        // Stores only the fields that are present; clock_format is not checked against any set of
        // values.
        if (req.has("show_clock"))
            cfg.set("ui.standby.show_clock", req.get("show_clock").getAsBoolean());
        if (req.has("clock_format"))
            cfg.set("ui.standby.clock_format", req.get("clock_format").getAsString());
        if (req.has("show_photo"))
            cfg.set("ui.result.show_photo", req.get("show_photo").getAsBoolean());
        if (req.has("show_name"))
            cfg.set("ui.result.show_name", req.get("show_name").getAsBoolean());
        if (req.has("show_employee_no"))
            cfg.set("ui.result.show_employee_no", req.get("show_employee_no").getAsBoolean());
        if (req.has("show_department"))
            cfg.set("ui.result.show_department", req.get("show_department").getAsBoolean());
        // Returns only code and message, without echoing the stored settings back.
        return okMsg("UI主题已保存");
    }

    // ═══════════════ 熄屏设置 ═══════════════

    /**
     * 读取熄屏配置
     */
    public static Response handleGetScreenOff(IHTTPSession session, WebAdminServer server) {
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        JsonObject o = new JsonObject();
        // Screen-off defaults to disabled, with an interval of 10.
        o.addProperty("enabled", cfg.getBool("screenoff.enabled", false));
        o.addProperty("interval", cfg.getInt("screenoff.interval", 10));
        return ok(o);
    }

    /**
     * 保存熄屏配置（间隔限制在 5~120）
     */
    public static Response handlePutScreenOff(IHTTPSession session, WebAdminServer server) {
        JsonObject req = body(session);
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        if (req.has("enabled"))
            cfg.set("screenoff.enabled", req.get("enabled").getAsBoolean());
        if (req.has("interval")) {
            int interval = req.get("interval").getAsInt();
            // Clamps to the range 5 to 120, e.g. 2 is stored as 5 and 300 as 120.
            if (interval < 5) interval = 5;
            if (interval > 120) interval = 120;
            cfg.set("screenoff.interval", interval);
        }
        // 触发控制器刷新
        com.dravadex.terminal.hardware.ScreenOffController screenOffCtrl =
                com.dravadex.terminal.FaceTerminalApp.getInstance().getScreenOffController();
        if (screenOffCtrl != null) {
            // The controller gets the stored values after clamping. If the controller is null, the
            // settings are only stored.
            screenOffCtrl.updateConfig(
                    cfg.getBool("screenoff.enabled", false),
                    cfg.getInt("screenoff.interval", 10));
        }
        return okMsg("熄屏配置已保存");
    }

    // ═══════════════ 触屏设置 ═══════════════

    /**
     * 读取触屏配置
     */
    public static Response handleGetTouch(IHTTPSession session, WebAdminServer server) {
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        JsonObject o = new JsonObject();
        // Touch input defaults to enabled, since the stored flag is "disabled" with a default of
        // false.
        o.addProperty("disabled", cfg.getBool("touch.disabled", false));
        return ok(o);
    }

    /**
     * 保存触屏配置
     */
    public static Response handlePutTouch(IHTTPSession session, WebAdminServer server) {
        JsonObject req = body(session);
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        if (req.has("disabled"))
            cfg.set("touch.disabled", req.get("disabled").getAsBoolean());
        return okMsg("触屏配置已保存");
    }

    // ═══════════════ 测试叠加 ═══════════════

    /**
     * 读取叠加配置
     */
    public static Response handleGetTestOverlay(IHTTPSession session, WebAdminServer server) {
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        return ok(buildTestOverlay(cfg));
    }

    /**
     * 保存叠加配置；configs 中的 image_base64 会保存为 JPEG 文件
     */
    public static Response handlePutTestOverlay(IHTTPSession session, WebAdminServer server) {
        JsonObject req = body(session);
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        // enabled and configs are independent, so sending configs alone does not switch the
        // overlay on.
        if (req.has("enabled"))
            cfg.set("test.overlay.enabled", req.get("enabled").getAsBoolean());
        if (req.has("configs")) {
            // ★ 处理 image_base64：保存为 JPEG 文件，记录 image_path
            // ★ configs 是 JSON 数组，可包含多条叠加
            JsonArray processed = materializeOverlayImages(req.get("configs"), server);
            cfg.set("test.overlay.configs", processed.toString());
        }
        return okMsg("测试叠加配置已保存", buildTestOverlay(cfg));
    }

    /**
     * 处理叠加配置中的图片 base64 → JPEG 文件
     *
     * 遍历 configs 中的每条叠加，image_base64 字段 → 写文件到
     * getFilesDir()/test_overlay/<overlay_id>.jpg，记录 image_path 并移除 image_base64；
     * 无 overlay_id 时文件名为 ov.jpg。解码或写入失败的条目原样保留。
     */
    private static JsonArray materializeOverlayImages(JsonElement configsEl, WebAdminServer server) {
        // Builds a new array. Each item is deep-copied, so the request JSON is never changed.
        JsonArray out = new JsonArray();
        if (configsEl == null || !configsEl.isJsonArray()) return out;
        File overlayDir = new File(server.getContext().getFilesDir(), "test_overlay");
        // The result of mkdirs is not checked. If the directory is missing, the write throws and
        // the item is kept unchanged.
        if (!overlayDir.exists()) overlayDir.mkdirs();

        for (JsonElement el : configsEl.getAsJsonArray()) {
            // Entries that are not objects are dropped from the output.
            if (!el.isJsonObject()) continue;
            JsonObject item = el.getAsJsonObject().deepCopy();
            if (item.has("image_base64") && !item.get("image_base64").isJsonNull()) {
                try {
                    String b64 = item.get("image_base64").getAsString();
                    int comma = b64.indexOf(',');
                    // Strips a data-URL prefix: for "data:image/jpeg;base64,AAAA" only "AAAA" is
                    // decoded. Plain base64 with no prefix is decoded whole.
                    if (b64.startsWith("data:") && comma > 0) b64 = b64.substring(comma + 1);
                    byte[] data = Base64.decode(b64, Base64.DEFAULT);
                    // 文件名：用 overlay_id 避免碰撞（覆盖同一ID即替换）
                    String ovidRaw = item.has("overlay_id") ? item.get("overlay_id").getAsString() : "ov";
                    // Any character other than a letter, digit, dot, underscore or hyphen becomes
                    // an underscore, e.g. "a/b c" becomes "a_b_c". Different ids can therefore map
                    // to the same file.
                    String safeId = ovidRaw.replaceAll("[^a-zA-Z0-9._-]", "_");
                    File jpg = new File(overlayDir, safeId + ".jpg");
                    // The decoded bytes are written as they are, with no check that they form a
                    // JPEG. An existing file with the same id is overwritten.
                    try (FileOutputStream fos = new FileOutputStream(jpg)) {
                        fos.write(data);
                    }
                    // image_base64 is removed only after a successful write, so the stored config
                    // holds the absolute path instead of the image data. On any failure the item
                    // keeps its base64 field.
                    item.remove("image_base64");
                    item.addProperty("image_path", jpg.getAbsolutePath());
                } catch (Exception ignored) {}
            }
            out.add(item);
        }
        return out;
    }

    /**
     * 删除叠加：带 overlay_id 时删除单个，不带则移除全部并关闭叠加
     */
    public static Response handleDeleteTestOverlay(IHTTPSession session, WebAdminServer server) {
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        // overlay_id is read from the query or form parameters.
        String ovid = session.getParms().get("overlay_id");
        if (ovid != null && !ovid.isEmpty()) {
            // 移除单个叠加
            TestOverlayInjector.INSTANCE.removeOverlay(ovid, cfg);
            return okMsg("叠加 " + ovid + " 已移除", buildTestOverlay(cfg));
        } else {
            // 移除全部
            TestOverlayInjector.INSTANCE.removeAllOverlays(cfg);
            // Removing every overlay also switches the overlay flag off; removing one leaves the
            // flag as it was.
            cfg.set("test.overlay.enabled", false);
            return okMsg("所有叠加已移除", buildTestOverlay(cfg));
        }
    }

    private static JsonObject buildTestOverlay(ConfigHelper cfg) {
        JsonObject o = new JsonObject();
        o.addProperty("enabled", cfg.getBool("test.overlay.enabled", false));
        // configs 以 JSON 数组形式存储，解析失败时返回空数组
        String configsJson = cfg.getString("test.overlay.configs", "[]");
        try {
            // A stored value that is valid JSON but not an array also throws in getAsJsonArray,
            // and is reported as an empty array.
            JsonArray arr = JsonParser.parseString(configsJson).getAsJsonArray();
            o.add("configs", arr);
        } catch (Exception ignored) {
            o.add("configs", new JsonArray());
        }
        return o;
    }

    // ═══════════════ 内部工具 ═══════════════

    private static JsonObject buildLightResponse(ConfigHelper cfg) {
        JsonObject o = new JsonObject();
        o.addProperty("mode", cfg.getString("recognition.light.mode", "off"));
        o.addProperty("timer_start", cfg.getString("recognition.light.timer_start", "18:00"));
        o.addProperty("timer_end", cfg.getString("recognition.light.timer_end", "06:00"));
        o.addProperty("auto_delay", cfg.getInt("recognition.light.auto_delay", 10));
        // 向后兼容：enabled 字段
        o.addProperty("enabled", !"off".equals(cfg.getString("recognition.light.mode", "off")));
        return o;
    }

    private static void setVoiceSub(JsonObject req, String key, String dbPrefix, ConfigHelper cfg) {
        // A missing group is skipped, but a key that is present and not an object makes
        // getAsJsonObject throw.
        if (!req.has(key)) return;
        JsonObject sub = req.getAsJsonObject(key);
        // alarm 播报重复次数
        if (key.equals("alarm") && sub.has("repeat")) {
            cfg.set(dbPrefix + ".repeat", sub.get("repeat").getAsInt());
        }
        if (sub.has("mode")) cfg.set(dbPrefix + ".mode", sub.get("mode").getAsString());
        if (sub.has("pre_audio")) cfg.set(dbPrefix + ".pre_audio", sub.get("pre_audio").getAsString());
        if (sub.has("tts_text")) cfg.set(dbPrefix + ".tts_text", sub.get("tts_text").getAsString());
        if (sub.has("audio_file")) cfg.set(dbPrefix + ".audio_file", sub.get("audio_file").getAsString());
    }

    private static JsonObject buildParams(ConfigHelper cfg) {
        JsonObject o = new JsonObject();
        // These defaults match the reset values, so unset keys read the same as they do after a
        // factory reset.
        o.addProperty("liveness_enabled", cfg.getBool("recognition.liveness.enabled", true));
        o.addProperty("liveness_level", cfg.getString("recognition.liveness.level", "high"));
        o.addProperty("liveness_threshold_normal", cfg.getFloat("recognition.liveness.threshold_normal", 0.60f));
        o.addProperty("liveness_threshold_high", cfg.getFloat("recognition.liveness.threshold_high", 0.75f));
        o.addProperty("liveness_threshold_max", cfg.getFloat("recognition.liveness.threshold_max", 0.85f));
        o.addProperty("distance", cfg.getString("recognition.distance", "1.0"));
        o.addProperty("debug_overlay", cfg.getBool("recognition.debug.overlay", false));
        o.addProperty("show_face_box", cfg.getBool("recognition.show_face_box", true));
        o.addProperty("env_mode", cfg.getString("recognition.env_mode", "indoor"));
        o.addProperty("interval", cfg.getInt("recognition.interval", 3));
        o.addProperty("cooldown", cfg.getInt("recognition.cooldown", 10));
        o.addProperty("pitch_angle", cfg.getInt("recognition.pitch_angle", 45));
        o.addProperty("yaw_angle", cfg.getInt("recognition.yaw_angle", 45));
        o.addProperty("threshold_1v1", cfg.getInt("recognition.threshold_1v1", 60));
        o.addProperty("threshold_1vn", cfg.getInt("recognition.threshold_1vn", 87));
        return o;
    }

    private static JsonObject buildVoice(ConfigHelper cfg) {
        JsonObject o = new JsonObject();
        o.addProperty("volume", cfg.getInt("voice.volume", 70));
        o.add("success", voiceSub(cfg, "success"));
        o.add("failure", voiceSub(cfg, "failure"));
        o.add("alarm", voiceSub(cfg, "alarm"));
        o.add("unknown", voiceSub(cfg, "unknown"));
        // Both the failure and deny groups are emitted; handlePutVoice writes both from a single
        // request.
        o.add("deny", voiceSub(cfg, "deny"));
        return o;
    }

    private static JsonObject voiceSub(ConfigHelper cfg, String type) {
        JsonObject o = new JsonObject();
        // Missing keys read as empty strings here, not as factory values. For example, audio_file
        // is "" for success and unknown, which the reset never sets.
        o.addProperty("mode", cfg.getString("voice." + type + ".mode", ""));
        o.addProperty("tts_text", cfg.getString("voice." + type + ".tts_text", ""));
        if ("success".equals(type)) {
            // pre_audio：成功前置音频（none 或音频文件名）
            o.addProperty("pre_audio", cfg.getString("voice.success.pre_audio", ""));
        }
        o.addProperty("audio_file", cfg.getString("voice." + type + ".audio_file", ""));
        // alarm 播报重复次数
        if ("alarm".equals(type)) {
            o.addProperty("repeat", cfg.getInt("voice.alarm.repeat", 3));
        }
        return o;
    }

    /**
     * Reads the raw body through WebAdminServer. Empty input, JSON null or a parse error all give
     * an empty object, so handlers never receive null.
     */
    private static JsonObject body(IHTTPSession session) {
        try {
            String raw = WebAdminServer.getRequestBody(session);
            if (raw == null || raw.isEmpty()) return new JsonObject();
            JsonObject obj = gson.fromJson(raw, JsonObject.class);
            return obj != null ? obj : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    private static Response ok(JsonObject data) {
        // 包装成 {code:0, message:"ok", data: {...}}
        JsonObject envelope = new JsonObject();
        // code 0 with message "ok" marks success, and the payload goes under data.
        envelope.addProperty("code", 0);
        envelope.addProperty("message", "ok");
        envelope.add("data", data);
        return jsonResponse(Response.Status.OK, gson.toJson(envelope));
    }

    /**
     * The message is concatenated into the JSON text without escaping, so it must not contain
     * quotes or backslashes. The callers pass fixed strings.
     */
    private static Response okMsg(String msg) {
        // 仅返回 {code:0, message}，不含 data 字段
        return jsonResponse(Response.Status.OK, "{\"code\":0,\"message\":\"" + msg + "\"}");
    }

    /**
     * Used for success responses that carry data. data may be null, and Gson's default settings
     * then leave the field out of the output.
     */
    private static Response okMsg(String msg, JsonElement data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", 0);
        envelope.addProperty("message", msg);
        envelope.add("data", data);
        return jsonResponse(Response.Status.OK, gson.toJson(envelope));
    }

    /**
     * Maps the numeric code to an HTTP status: 404 becomes NOT_FOUND, 500 and above become
     * INTERNAL_ERROR, and anything else becomes BAD_REQUEST. The same number goes into the
     * envelope's code field, e.g. err(400, ...) gives code 400.
     */
    private static Response err(int code, String msg) {
        Response.Status status;
        if (code == 404) {
            status = Response.Status.NOT_FOUND;
        } else if (code >= 500) {
            status = Response.Status.INTERNAL_ERROR;
        } else {
            status = Response.Status.BAD_REQUEST;
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("message", msg);
        return jsonResponse(status, gson.toJson(envelope));
    }
}
