/*
 * Reads and writes typed settings that are stored as text rows through the database's system
 * config DAO. Each write turns a Java value into a string plus a type tag (bool, int, long, float,
 * json or string) through detectType and serializeValue. The bulk readers use that tag in
 * deserializeValue to rebuild Java objects. The single-key getters ignore the tag and parse the
 * text themselves, falling back to the caller's default when the key is absent or the text does
 * not parse. resetCategory replaces a whole category with seed rows whose type tags come from the
 * caller.
 */
package com.dravadex.terminal.webadmin;

import com.dravadex.terminal.data.AppDatabase;
import com.dravadex.terminal.data.entity.SystemConfigEntity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigHelper {

    /**
     * Shared by every instance, both for writing Map and List values and for reading json rows;
     * the only per-instance state is the database handle.
     */
    private static final Gson gson = new Gson();
    private final AppDatabase db;

    /**
     * One seed row for resetCategory; valueType is stored verbatim as the row's tag, so a tag that
     * deserializeValue does not know makes the value read back as raw text.
     */
    public static class SeedConfigItem {
        public final Object value;
        public final String valueType;
        public final String description;

        public SeedConfigItem(Object value, String valueType, String description) {
            this.value = value;
            this.valueType = valueType;
            this.description = description;
        }
    }

    public ConfigHelper(AppDatabase db) {
        this.db = db;
    }

    /**
     * Returns the stored text whenever a row exists, even an empty string, so the default applies
     * only to a missing key.
     */
    public String getString(String key, String defaultValue) {
        SystemConfigEntity config = db.systemConfigDao().getByKey(key);
        return config != null ? config.configValue : defaultValue;
    }

    /**
     * Text such as "12.5" or "" fails Integer.parseInt and yields defaultValue instead of an
     * exception.
     */
    public int getInt(String key, int defaultValue) {
        String val = getString(key, null);
        if (val == null) return defaultValue;
        try { return Integer.parseInt(val); } catch (NumberFormatException e) { return defaultValue; }
    }

    public float getFloat(String key, float defaultValue) {
        String val = getString(key, null);
        if (val == null) return defaultValue;
        try { return Float.parseFloat(val); } catch (NumberFormatException e) { return defaultValue; }
    }

    /**
     * Stored text other than true, 1 or yes (case-insensitive for the words) gives false, not the
     * default; the default is used only when the key is missing.
     */
    public boolean getBool(String key, boolean defaultValue) {
        String val = getString(key, null);
        if (val == null) return defaultValue;
        return "true".equalsIgnoreCase(val) || "1".equals(val) || "yes".equalsIgnoreCase(val);
    }

    /**
     * Only JSON syntax errors fall back to the default, and Gson parses the stored text again on
     * every call.
     */
    public <T> T getJson(String key, Class<T> clazz, T defaultValue) {
        String val = getString(key, null);
        if (val == null) return defaultValue;
        try { return gson.fromJson(val, clazz); } catch (JsonSyntaxException e) { return defaultValue; }
    }

    /**
     * Passing empty category and description means an existing row keeps its current ones.
     */
    public void set(String key, Object value) {
        set(key, value, "", "");
    }

    /**
     * Updates in place when the key exists and inserts otherwise; the tag is recomputed from value
     * each time, so writing a String over an int setting retags it as string. Example: set("x",
     * 2.5) stores "2.5" tagged float.
     */
    public void set(String key, Object value, String category, String description) {
        SystemConfigEntity config = db.systemConfigDao().getByKey(key);
        String strValue = serializeValue(value);
        String valueType = detectType(value);

        if (config != null) {
            config.configValue = strValue;
            config.valueType = valueType;
            // Empty or null description and category leave the stored ones untouched, so callers
            // can change only the value.
            if (description != null && !description.isEmpty()) config.description = description;
            if (category != null && !category.isEmpty()) config.category = category;
            config.updatedAt = System.currentTimeMillis();
            db.systemConfigDao().update(config);
        } else {
            config = new SystemConfigEntity();
            config.configKey = key;
            config.configValue = strValue;
            config.valueType = valueType;
            // Only null selects the system fallback; the empty strings passed by the two-argument
            // set are stored as they are.
            config.category = category != null ? category : "system";
            config.description = description != null ? description : "";
            config.updatedAt = System.currentTimeMillis();
            db.systemConfigDao().insert(config);
        }
    }

    /**
     * Each entry is written by a separate set call, so entries written before a failing one stay
     * stored.
     */
    public void setBatch(Map<String, Object> updates) {
        for (Map.Entry<String, Object> entry : updates.entrySet()) {
            set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Keys map to values rebuilt from their type tags; the HashMap does not keep the DAO's order,
     * and an empty list gives an empty map.
     */
    public Map<String, Object> getByCategory(String category) {
        List<SystemConfigEntity> configs = db.systemConfigDao().getByCategory(category);
        Map<String, Object> result = new HashMap<>();
        for (SystemConfigEntity c : configs) {
            result.put(c.configKey, deserializeValue(c.configValue, c.valueType));
        }
        return result;
    }

    public Map<String, Object> getByPrefix(String prefix) {
        List<SystemConfigEntity> configs = db.systemConfigDao().getByPrefix(prefix);
        Map<String, Object> result = new HashMap<>();
        for (SystemConfigEntity c : configs) {
            result.put(c.configKey, deserializeValue(c.configValue, c.valueType));
        }
        return result;
    }

    public Map<String, Object> getAll() {
        List<SystemConfigEntity> configs = db.systemConfigDao().getAll();
        Map<String, Object> result = new HashMap<>();
        for (SystemConfigEntity c : configs) {
            result.put(c.configKey, deserializeValue(c.configValue, c.valueType));
        }
        return result;
    }

    public void deleteByPrefix(String prefix) {
        db.systemConfigDao().deleteByPrefix(prefix);
    }

    /**
     * Deletes every row of the category first, then inserts one row per default using the caller's
     * valueType rather than a detected one, so keys of the category that are absent from defaults
     * are gone afterwards.
     */
    public void resetCategory(String category, Map<String, SeedConfigItem> defaults) {
        db.systemConfigDao().deleteByCategory(category);
        for (Map.Entry<String, SeedConfigItem> entry : defaults.entrySet()) {
            SeedConfigItem item = entry.getValue();
            SystemConfigEntity config = new SystemConfigEntity();
            config.configKey = entry.getKey();
            config.configValue = serializeValue(item.value);
            config.valueType = item.valueType;
            config.category = category;
            config.description = item.description;
            config.updatedAt = System.currentTimeMillis();
            db.systemConfigDao().insert(config);
        }
    }

    /**
     * Long is tagged long and reads back as Long. Double is tagged float, so it reads back as
     * Float.
     */
    private String detectType(Object value) {
        // Boolean is checked before the numeric types; any other object, including null, falls
        // through to string.
        if (value instanceof Boolean) return "bool";
        if (value instanceof Integer) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Float || value instanceof Double) return "float";
        if (value instanceof java.util.Map || value instanceof java.util.List) return "json";
        return "string";
    }

    private String serializeValue(Object value) {
        // A null value is stored as empty text tagged string, which later reads back as "" rather
        // than null.
        if (value == null) return "";
        if (value instanceof Boolean) return (Boolean) value ? "true" : "false";
        if (value instanceof java.util.Map || value instanceof java.util.List) {
            return gson.toJson(value);
        }
        return String.valueOf(value);
    }

    /**
     * Unknown types return the raw text. An unparsable int, long or float reads as 0. Through
     * Gson, JSON numbers come back as Double.
     */
    private Object deserializeValue(String value, String type) {
        if (value == null) return null;
        switch (type) {
            // A bool row reads as true only for true in any case or exactly 1; every other text
            // reads as false.
            case "bool":
                return "true".equalsIgnoreCase(value) || "1".equals(value);
            case "int":
                try { return Integer.parseInt(value); } catch (NumberFormatException e) { return 0; }
            case "long":
                try { return Long.parseLong(value); } catch (NumberFormatException e) { return 0L; }
            case "float":
                try { return Float.parseFloat(value); } catch (NumberFormatException e) { return 0f; }
            case "json":
                // Objects come back as maps and lists built by Gson, and malformed text reads as
                // null.
                try { return gson.fromJson(value, Object.class); } catch (JsonSyntaxException e) { return null; }
            default:
                return value;
        }
    }
}
