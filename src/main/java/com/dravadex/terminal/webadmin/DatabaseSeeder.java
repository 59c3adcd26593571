/*
 * Fills an empty database with defaults on first run. seed checks for a marker config key, writes
 * the whole config set in one batch, and in debug builds goes on to add a small department tree,
 * tags, persons linked to both, and a run of log entries. Every seeded row is stamped from the one
 * time captured at the start of seed. The test-data steps must run in the order shown: persons
 * find departments and tags by their string ids, and child departments need their parent's
 * database id.
 */
package com.dravadex.terminal.webadmin;

import android.util.Log;

import com.dravadex.terminal.BuildConfig;
import com.dravadex.terminal.data.AppDatabase;
import com.dravadex.terminal.data.entity.DepartmentEntity;
import com.dravadex.terminal.data.entity.PersonDepartmentCrossRef;
import com.dravadex.terminal.data.entity.PersonEntity;
import com.dravadex.terminal.data.entity.PersonTagCrossRef;
import com.dravadex.terminal.data.entity.SystemConfigEntity;
import com.dravadex.terminal.data.entity.SystemLogEntity;
import com.dravadex.terminal.data.entity.TagEntity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Database seeder: populates system_config defaults and, in debug builds, test data
 * when the database has not been seeded yet.
 */
public class DatabaseSeeder {

    private static final String TAG = "DatabaseSeeder";
    /**
     * Shared serializer; in this class it is used only to turn a person's card-number list into a
     * JSON array string.
     */
    private static final Gson gson = new Gson();

    /**
     * Check if database is seeded. If not, seed default configs and test data.
     */
    public static synchronized void seed(AppDatabase db) {
        // Check if already seeded (check a known config key)
        if (db.systemConfigDao().getByKey("system.db_version") != null) {
            // The marker key is written inside the config batch, so once configs exist every later
            // call returns here, and test data is skipped too. Because the method is static
            // synchronized, a second caller in the same process waits until the first has
            // finished, so two callers cannot both pass this check at once.
            Log.i(TAG, "Database already seeded, skipping");
            return;
        }

        Log.i(TAG, "Seeding database...");
        // One timestamp is captured here and passed to every seeding step, so rows created in this
        // run share a time and log entries are placed relative to it.
        long now = System.currentTimeMillis();

        // Config is seeded in every build type and goes first, since it carries the marker key
        // checked above.
        seedSystemConfig(db, now);

        // Seed test data in debug builds
        if (BuildConfig.DEBUG) {
            Log.i(TAG, "Test build detected, seeding test data...");
            // Departments and tags must exist before persons, whose cross references are resolved
            // by looking them up.
            seedDepartments(db, now);
            seedTags(db, now);
            seedPersons(db, now);
            seedSystemLogs(db, now);
        }

        Log.i(TAG, "Database seeding complete");
    }

    // ========== system_config ==========

    private static void seedSystemConfig(AppDatabase db, long now) {
        // [key, defaultValue, type, description, category]
        String[][] configs = {
            // Network and time
            {"network.ethernet.mode", "dhcp", "string", "Wired connection mode", "network"},
            {"time.ntp_server", "pool.ntp.org", "string", "NTP server", "time"},
            {"time.ntp_interval", "6", "int", "NTP sync interval (hours)", "time"},
            {"time.timezone", "Asia/Shanghai", "string", "Timezone", "time"},

            // Access Control
            {"access.door.mode", "auth", "string", "Door mode", "access"},
            {"access.door.delay", "3", "int", "Relay delay (1-255s)", "access"},
            {"access.door.repeat_interval", "5", "int", "Anti-tailgating interval", "access"},
            {"access.door.gpio_name", "relay-1", "string", "Door relay GPIO name", "access"},
            {"access.wiegand.mode", "wg26", "string", "Wiegand mode", "access"},
            {"access.wiegand.content", "card", "string", "Output content", "access"},
            {"access.rs485.baud_rate", "38400", "int", "Baud rate", "access"},
            {"access.rs485.data_bits", "8", "int", "Data bits", "access"},
            {"access.rs485.parity", "none", "string", "Parity", "access"},
            {"access.rs485.stop_bits", "1", "int", "Stop bits", "access"},
            {"access.rs485.slave_addr", "1", "int", "Slave address", "access"},
            {"access.rs485.work_mode", "transparent", "string", "Work mode", "access"},
            {"access.alarm.input1_type", "NO", "string", "Input 1 type", "access"},
            {"access.alarm.input1_usage", "general", "string", "Input 1 usage", "access"},
            {"access.alarm.input2_type", "NO", "string", "Input 2 type", "access"},
            {"access.alarm.input2_usage", "fire", "string", "Input 2 usage", "access"},
            {"access.alarm.output_delay", "5", "int", "Output delay", "access"},
            {"access.alarm.tamper_enabled", "true", "bool", "Tamper alarm", "access"},

            // Recognition
            {"recognition.liveness.enabled", "true", "bool", "IR liveness master switch", "recognition"},
            {"recognition.liveness.level", "high", "string", "Liveness security level: normal/high/max", "recognition"},
            {"recognition.liveness.threshold_normal", "0.55", "float", "RGB liveness threshold (normal)", "recognition"},
            {"recognition.liveness.threshold_high", "0.65", "float", "RGB liveness threshold (high)", "recognition"},
            {"recognition.liveness.threshold_max", "0.80", "float", "RGB liveness threshold (max)", "recognition"},
            {"camera.rgb.id", "0", "string", "RGB camera device ID", "recognition"},
            {"camera.ir.id", "1", "string", "IR camera device ID", "recognition"},
            {"recognition.distance", "1.0", "string", "Recognition distance preset: auto/0.3/0.5/1.0/2.0", "recognition"},
            {"recognition.distance.min_width_03", "220", "int", "Min face width for 0.3m (px)", "recognition"},
            {"recognition.distance.min_width_05", "180", "int", "Min face width for 0.5m (px)", "recognition"},
            {"recognition.distance.min_width_10", "100", "int", "Min face width for 1.0m (px)", "recognition"},
            {"recognition.distance.min_width_20", "50", "int", "Min face width for 2.0m (px)", "recognition"},
            {"recognition.env_mode", "indoor", "string", "Environment mode", "recognition"},
            {"recognition.interval", "3", "int", "Continuous interval (seconds)", "recognition"},
            {"recognition.cooldown", "10", "int", "Cooldown period (seconds)", "recognition"},
            {"recognition.pitch_angle", "45", "int", "Pitch angle max", "recognition"},
            {"recognition.yaw_angle", "45", "int", "Yaw angle max", "recognition"},
            {"recognition.threshold_1v1", "60", "int", "1:1 threshold", "recognition"},
            {"recognition.threshold_1vn", "87", "int", "1:N high threshold (unlock)", "recognition"},
            {"recognition.threshold_low", "75", "int", "1:N low threshold (display only)", "recognition"},
            {"recognition.detect_frequency", "4", "int", "Run recognition every Nth frame (face-box tracks every frame)", "recognition"},
            {"recognition.show_face_time", "5", "int", "Seconds to keep face after departure", "recognition"},
            {"recognition.unknown_frame_count", "15", "int", "Consecutive frames for unknown", "recognition"},
            {"recognition.light.mode", "off", "string", "Fill light mode: on/off/auto/timer", "recognition"},
            {"recognition.light.timer_start", "18:00", "string", "Fill light timer start (HH:mm)", "recognition"},
            {"recognition.light.timer_end", "06:00", "string", "Fill light timer end (HH:mm)", "recognition"},
            {"recognition.light.auto_delay", "10", "int", "Fill light auto-off delay (seconds)", "recognition"},
            {"recognition.debug.overlay", "false", "bool", "Show face width debug overlay on standby", "recognition"},
            {"recognition.show_face_box", "true", "bool", "Show face bounding box on camera preview", "recognition"},

            // ArcSoft SDK
            {"arcsoft.activated", "false", "bool", "ArcSoft SDK activation status", "recognition"},
            {"arcsoft.feature_version", "1", "int", "Face feature version for rebuild", "recognition"},

            // Voice
            {"voice.volume", "70", "int", "Volume (0-100)", "voice"},
            {"voice.success.mode", "tts", "string", "Success mode", "voice"},
            {"voice.success.pre_audio", "none", "string", "Pre-audio", "voice"},
            {"voice.success.tts_text", "{name}，允许通行", "string", "Allow TTS", "voice"},
            // Legacy failure keys kept for compatibility
            {"voice.failure.mode", "tts", "string", "Legacy failure mode (compat)", "voice"},
            {"voice.failure.tts_text", "{name}，禁止通行", "string", "Legacy failure TTS (compat)", "voice"},
            {"voice.failure.audio_file", "auth_fail.wav", "string", "Legacy failure audio (compat)", "voice"},
            {"voice.alarm.mode", "file", "string", "Alarm mode", "voice"},
            {"voice.alarm.tts_text", "{name}，黑名单告警", "string", "Alarm TTS", "voice"},
            {"voice.alarm.audio_file", "alarm.wav", "string", "Alarm audio", "voice"},
            {"voice.alarm.repeat", "3", "int", "Repeat count", "voice"},
            {"voice.unknown.mode", "tts", "string", "Unknown mode", "voice"},
            {"voice.unknown.tts_text", "未注册人员", "string", "Unknown TTS", "voice"},
            {"voice.deny.mode", "tts", "string", "Deny mode", "voice"},
            {"voice.deny.tts_text", "{name}，禁止通行", "string", "Deny TTS", "voice"},
            {"voice.deny.audio_file", "auth_fail.wav", "string", "Deny audio", "voice"},

            // UI
            {"ui.standby.show_clock", "true", "bool", "Show clock", "ui"},
            {"ui.standby.clock_format", "24h", "string", "Clock format", "ui"},
            {"ui.result.show_photo", "true", "bool", "Show photo", "ui"},
            {"ui.result.show_name", "true", "bool", "Show name", "ui"},
            {"ui.result.show_employee_no", "true", "bool", "Show emp no", "ui"},
            {"ui.result.show_department", "false", "bool", "Show dept", "ui"},

            // System
            {"screenoff.enabled", "false", "bool", "Screen off", "system"},
            {"screenoff.interval", "10", "int", "Screen off interval", "system"},
            {"touch.disabled", "false", "bool", "Touch disabled", "system"},
            {"system.admin_password_hash", AdminPasswordHelper.hash("admin123"), "string", "Admin password (hashed)", "system"},
            {"system.db_version", "3", "int", "DB schema version", "system"},
            {"system.build_date", "", "string", "Build date", "system"},
            {"system.algorithm_version", "ArcFace SDK v3.2.1", "string", "Algorithm", "system"},
            {"system.config_version", "config v1.5", "string", "Config version", "system"},

            // Test overlay
            {"test.overlay.enabled", "false", "bool", "测试人脸叠加总开关", "test_overlay"},
            {"test.overlay.configs", "[]", "json", "测试人脸叠加配置数组", "test_overlay"},
        };

        // configValue holds every value as text; only the valueType column tells an int, float,
        // bool or json entry apart.
        List<SystemConfigEntity> entities = new ArrayList<>();
        for (String[] c : configs) {
            SystemConfigEntity e = new SystemConfigEntity();
            e.configKey = c[0];
            e.configValue = c[1];
            e.valueType = c[2];
            e.description = c[3];
            e.category = c[4];
            e.updatedAt = now;
            entities.add(e);
        }
        // The whole list goes in with a single insertAll call, while the other steps insert one
        // row per DAO call.
        db.systemConfigDao().insertAll(entities);
        Log.i(TAG, "  Config: " + entities.size() + " entries");
    }

    // ========== departments ==========

    private static void seedDepartments(AppDatabase db, long now) {
        // Root department
        long rootId = insertDept(db, "dept_root", "总公司", null, now);

        // insertDept returns the value the DAO insert reports for the new row. That number, not
        // the string deptId, becomes the parentId of the children, so a parent must be inserted
        // before its children.
        long techId = insertDept(db, "dept_tech", "技术部", rootId, now);
        insertDept(db, "dept_admin", "行政部", rootId, now);
        insertDept(db, "dept_finance", "财务部", rootId, now);
        insertDept(db, "dept_sales", "市场部", rootId, now);

        insertDept(db, "dept_dev", "研发组", techId, now);
        insertDept(db, "dept_test", "测试组", techId, now);

        // This is a fixed count that matches the seven insertDept calls above; it has to be kept
        // in step by hand if rows are added.
        Log.i(TAG, "  Departments: 7");
    }

    /**
     * Builds one department row and returns the DAO insert result. A null parentId marks a
     * top-level entry, as used for the root.
     */
    private static long insertDept(AppDatabase db, String deptId, String name, Long parentId, long now) {
        DepartmentEntity d = new DepartmentEntity();
        d.deptId = deptId;
        d.name = name;
        d.parentId = parentId;
        d.createdAt = now;
        return db.departmentDao().insert(d);
    }

    // ========== tags ==========

    private static void seedTags(AppDatabase db, long now) {
        // Each row is tagId, name, description; tagId is the string key that the person table
        // below refers to.
        String[][] tags = {
            {"tag_vip", "VIP", "重要访客/领导"},
            {"tag_temp", "临时工", "短期工作人员"},
            {"tag_construct", "施工队", "施工人员"},
            {"tag_committee", "安委会", "安全管理委员会"},
        };
        // Tags are inserted one at a time and their database ids are not kept; persons find them
        // again later by tagId.
        for (String[] t : tags) {
            TagEntity tag = new TagEntity();
            tag.tagId = t[0];
            tag.name = t[1];
            tag.description = t[2];
            tag.createdAt = now;
            db.tagDao().insert(tag);
        }
        Log.i(TAG, "  Tags: " + tags.length);
    }

    // ========== persons + cross refs ==========

    private static void seedPersons(AppDatabase db, long now) {
        // Columns are name, employee number, user type, comma-separated department deptIds and
        // comma-separated tagIds. An empty string in the last two means no links.
        String[][] persons = {
            {"张三", "EMP001", "normal", "dept_tech,dept_dev", "tag_vip,tag_committee"},
            {"李四", "EMP002", "normal", "dept_tech,dept_test", ""},
            {"王五", "EMP003", "normal", "dept_admin", "tag_committee"},
            {"赵六", "EMP004", "blacklist", "", ""},
            {"钱七", "EMP005", "visitor", "dept_sales", "tag_vip"},
            {"孙八", "EMP006", "normal", "dept_finance", ""},
            {"周九", "EMP007", "normal", "dept_tech,dept_dev", "tag_temp"},
            {"吴十", "EMP008", "blacklist", "", "tag_construct"},
        };

        // Each person is inserted before being linked, so its row id is known when its
        // cross-reference rows are written.
        for (String[] pdata : persons) {
            PersonEntity p = new PersonEntity();
            // personId is "p_" plus the first 12 characters of a random UUID. That covers the
            // first group, its hyphen and three more hex digits, so the value is new on each run.
            p.personId = "p_" + UUID.randomUUID().toString().substring(0, 12);
            p.name = pdata[0];
            p.employeeNo = pdata[1];
            p.userType = pdata[2];
            // Math.random() * 10000 cast to int gives 0 to 9999, and %04d pads it to four digits.
            // For example, 42 becomes "0042", giving the 11-digit "13800000042". Duplicate numbers
            // are possible.
            p.phone = "1380000" + String.format("%04d", (int) (Math.random() * 10000));
            p.createdAt = now;
            p.updatedAt = now;

            if (pdata[2].equals("visitor")) {
                p.validFrom = now;
                // The 30L forces long arithmetic: 30*24*3600*1000 is 2,592,000,000, which would
                // overflow int. Only visitors get a validity window; the other types leave
                // validFrom and validUntil unset.
                p.validUntil = now + 30L * 24 * 3600 * 1000; // 30 days
            }

            // Add card numbers for some persons
            if (pdata[1].equals("EMP001") || pdata[1].equals("EMP002")) {
                // substring(3) drops the "EMP" prefix, so EMP001 gets the list ["IC-001"], stored
                // as a JSON array string. Every other person keeps cardNumbers unset.
                p.cardNumbers = gson.toJson(Arrays.asList("IC-" + pdata[1].substring(3)));
            }

            // The returned row id, not the generated personId string, is what the cross-reference
            // rows below store.
            long personId = db.personDao().insert(p);

            // Department associations
            if (!pdata[3].isEmpty()) {
                // The isEmpty guard is needed because splitting an empty string yields one empty
                // element, which would trigger a lookup for a blank id.
                String[] deptIds = pdata[3].split(",");
                for (String deptId : deptIds) {
                    DepartmentEntity dept = findDeptByDeptId(db, deptId);
                    // An unknown deptId is skipped without error, so a typo in the table quietly
                    // leaves the person without that link.
                    if (dept != null) {
                        PersonDepartmentCrossRef pd = new PersonDepartmentCrossRef();
                        pd.personId = personId;
                        // The cross reference stores the department's numeric id, resolved from
                        // the deptId string.
                        pd.departmentId = dept.id;
                        db.personDepartmentDao().insert(pd);
                    }
                }
            }

            // Tag associations
            if (!pdata[4].isEmpty()) {
                // Tags follow the same pattern as departments: an empty column means no split, and
                // each unmatched tagId is silently skipped.
                String[] tagIds = pdata[4].split(",");
                for (String tagId : tagIds) {
                    TagEntity tag = findTagByTagId(db, tagId);
                    if (tag != null) {
                        PersonTagCrossRef pt = new PersonTagCrossRef();
                        pt.personId = personId;
                        // The tag's numeric id is stored here, not its tagId string.
                        pt.tagId = tag.id;
                        db.personTagDao().insert(pt);
                    }
                }
            }
        }
        Log.i(TAG, "  Persons: " + persons.length);
    }

    /**
     * Scans every department, reloaded from the DAO on each call, and returns the first exact
     * deptId match, or null when none matches.
     */
    private static DepartmentEntity findDeptByDeptId(AppDatabase db, String deptId) {
        List<DepartmentEntity> all = db.departmentDao().getAll();
        for (DepartmentEntity d : all) {
            if (deptId.equals(d.deptId)) return d;
        }
        return null;
    }

    /**
     * Same scan as findDeptByDeptId but over tags. It reloads the full list per lookup and returns
     * null for an unmatched tagId.
     */
    private static TagEntity findTagByTagId(AppDatabase db, String tagId) {
        List<TagEntity> all = db.tagDao().getAll();
        for (TagEntity t : all) {
            if (tagId.equals(t.tagId)) return t;
        }
        return null;
    }

    // ========== system_logs ==========

    private static void seedSystemLogs(AppDatabase db, long now) {
        // Each row is level, module, content. Row order sets time order, with the first row the
        // earliest.
        String[][] logs = {
            {"INFO", "system_service", "系统启动完成，所有服务正常运行"},
            {"INFO", "face_engine", "虹软ArcFace引擎初始化成功，版本 3.2.1"},
            {"DEBUG", "face_engine", "加载人脸特征库，共 3,210 条记录"},
            {"INFO", "network", "有线网络连接成功，IP: 192.168.1.100"},
            {"WARN", "storage", "抓拍图片分区使用率达到 80%，建议清理"},
            {"INFO", "access_control", "继电器初始化完成，默认状态：常闭"},
            {"DEBUG", "access_control", "规则引擎加载完成，规则依据用户类型/部门/标签/时段进行匹配"},
            {"INFO", "system_service", "NTP 时间同步成功，偏差 12ms"},
            {"ERROR", "network", "WiFi 连接失败：SSID=Office-WiFi，原因=密码错误"},
            {"INFO", "face_engine", "人脸检测线程启动，分辨率 640x480，帧率 15fps"},
            {"DEBUG", "face_engine", "特征提取耗时 95ms，比对耗时 2ms，相似度 0.93"},
            {"WARN", "system_service", "CPU 使用率持续高于 85%，建议检查后台任务"},
            {"INFO", "access_control", "远程开门命令执行，继电器吸合 3 秒"},
            {"DEBUG", "storage", "事件循环覆盖：删除 1,024 条旧事件"},
            {"INFO", "network", "4G 模块注册网络成功，运营商：中国移动"},
            {"ERROR", "face_engine", "活体检测超时：IR 相机未返回数据"},
            {"INFO", "system_service", "配置文件热加载完成，无需重启服务"},
            {"WARN", "access_control", "韦根接口未连接，输出模式自动切换为关闭"},
            {"INFO", "face_engine", "人脸库容量：3,210/20,000 (16.1%)"},
            {"DEBUG", "network", "MQTT 心跳发送成功，延迟 23ms"},
            {"INFO", "system_service", "定时任务注册：NTP 同步 (每6小时)、存储检查 (每小时)"},
            {"ERROR", "storage", "配置文件写入失败：磁盘空间不足，剩余 45MB"},
            {"INFO", "face_engine", "1:N 搜索完成，候选 3 人，最佳相似度 0.96"},
            {"WARN", "system_service", "设备连续运行超过 30 天，建议安排重启维护"},
            {"INFO", "access_control", "消防联动信号接收，强制开门模式激活"},
        };

        // Spread logs one hour apart, the last one an hour before now
        for (int i = 0; i < logs.length; i++) {
            String[] l = logs[i];
            SystemLogEntity log = new SystemLogEntity();
            // With 25 rows, i = 0 lands 25 hours before now and i = 24 lands one hour before. The
            // trailing 1000L makes the last multiplication long; the int product (logs.length - i)
            // * 3600 stays small.
            log.timestamp = now - (logs.length - i) * 3600 * 1000L; // 1 hour apart
            log.level = l[0];
            log.module = l[1];
            log.content = l[2];
            // Log entries are inserted one per DAO call, in table order.
            db.systemLogDao().insert(log);
        }
        Log.i(TAG, "  Logs: " + logs.length);
    }
}
