/*
 * Manages user-uploaded WAV sounds kept in a custom_audio folder under the app's private files
 * directory. save checks a proposed name and a temporary upload in a fixed order, then copies the
 * upload in. list, count, resolve and delete read or remove stored files, and clearAll empties the
 * folder. Stored names are letters only, lowercase, end in .wav and must not match a built-in
 * sound name. Every method is static and reaches the folder through getDir, which creates it when
 * missing.
 */
package com.dravadex.terminal.audio;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class CustomAudioStore {
    /**
     * Letters only, 1 to 32 of them; digits, spaces, dots or any other character make
     * normalizeFilename return null.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("^[a-zA-Z]{1,32}$");
    private static final String TAG = "CustomAudioStore";
    public static final String DIR_NAME = "custom_audio";
    public static final int MAX_COUNT = 5;
    public static final int MAX_NAME_LEN = 32;
    /**
     * 1048576 bytes is 1 MiB; save rejects a file that is even one byte larger.
     */
    public static final long MAX_SIZE_BYTES = 1048576;
    /**
     * isBuiltin compares lowercased input against this set, so every entry must be written in
     * lowercase.
     */
    private static final Set<String> BUILTIN = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("ding.wav", "success.wav", "auth_fail.wav", "auth_fail2.wav", "alarm.wav", "alarm2.wav", "alarm3.wav")));

    private CustomAudioStore() {
    }

    public static File getDir(Context ctx) {
        File dir = new File(ctx.getFilesDir(), DIR_NAME);
        // A failed mkdirs is only logged; listFiles on the missing folder then returns null, which
        // list and clearAll both treat as empty.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Failed to create custom_audio dir");
        }
        return dir;
    }

    public static boolean isBuiltin(String filename) {
        return filename != null && BUILTIN.contains(filename.toLowerCase(Locale.US));
    }

    public static Set<String> builtinNames() {
        return BUILTIN;
    }

    public static String normalizeFilename(String name) {
        if (name == null) {
            return null;
        }
        // Example: " Beep.WAV " trims to "Beep.WAV", loses its case-insensitive suffix to become
        // "Beep", matches, and comes back as "beep.wav"; "beep1", "" and ".wav" all return null.
        String n = name.trim();
        if (n.toLowerCase(Locale.US).endsWith(".wav")) {
            n = n.substring(0, n.length() - ".wav".length());
        }
        if (!NAME_PATTERN.matcher(n).matches()) {
            return null;
        }
        return n.toLowerCase(Locale.US) + ".wav";
    }

    public static List<AudioInfo> list(Context ctx) {
        File dir = getDir(ctx);
        // Only the .wav suffix filters the listing, so count includes every WAV in the folder,
        // however it got there.
        File[] files = dir.listFiles((file, name) -> name != null && name.toLowerCase(Locale.US).endsWith(".wav"));
        List<AudioInfo> result = new ArrayList<>();
        if (files == null) {
            return result;
        }
        Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File f : files) {
            result.add(new AudioInfo(f.getName(), f.length()));
        }
        return result;
    }

    public static int count(Context ctx) {
        return list(ctx).size();
    }

    public static File resolve(Context ctx, String filename) {
        // Names holding a slash, backslash or ".." are refused before any path is built; the
        // prefix check then compares the absolute paths of the folder and the candidate.
        if (filename == null || filename.isEmpty() || filename.contains("/") || filename.contains("..") || filename.contains("\\")) {
            return null;
        }
        File f = new File(getDir(ctx), filename);
        if (!f.getAbsolutePath().startsWith(getDir(ctx).getAbsolutePath())) {
            return null;
        }
        // Refused names and absent files both return null, so exists cannot tell them apart.
        if (f.exists()) {
            return f;
        }
        return null;
    }

    public static boolean exists(Context ctx, String filename) {
        return resolve(ctx, filename) != null;
    }

    /**
     * Returns the stored filename on success; on any failure returns null and puts a user-facing
     * message in errorOut[0], so errorOut must have at least one slot.
     */
    public static String save(Context ctx, String name, File tempFile, String[] errorOut) {
        String filename = normalizeFilename(name);
        if (filename == null) {
            errorOut[0] = "名称仅允许英文字母，长度 1–32";
            return null;
        }
        // Checks run in order: name format, built-in clash, duplicate name, count limit, then the
        // upload's presence, size and header.
        if (isBuiltin(filename)) {
            errorOut[0] = "不能使用内置音频名称: " + filename;
            return null;
        }
        if (exists(ctx, filename)) {
            errorOut[0] = "音频名称已存在: " + filename;
            return null;
        }
        // With five files already stored, a sixth save stops here even if the upload itself is
        // valid.
        if (count(ctx) >= MAX_COUNT) {
            errorOut[0] = "最多上传 5 个自定义音频";
            return null;
        }
        if (tempFile == null || !tempFile.exists()) {
            errorOut[0] = "未收到音频文件";
            return null;
        }
        long size = tempFile.length();
        if (size <= 0) {
            errorOut[0] = "文件为空";
            return null;
        }
        if (size > MAX_SIZE_BYTES) {
            errorOut[0] = "单个文件不能超过 1MB";
            return null;
        }
        if (!isWavFile(tempFile)) {
            errorOut[0] = "仅支持 WAV 格式";
            return null;
        }
        File dest = new File(getDir(ctx), filename);
        try {
            // copyFile overwrites dest, so the earlier exists check is what keeps a stored sound
            // from being replaced.
            copyFile(tempFile, dest);
            return filename;
        } catch (IOException e) {
            Log.e(TAG, "Failed to save custom audio", e);
            errorOut[0] = "保存失败: " + e.getMessage();
            // Removes a partly written file so it neither counts toward the limit nor appears in
            // list.
            if (dest.exists()) {
                dest.delete();
            }
            return null;
        }
    }

    public static boolean delete(Context ctx, String filename) {
        // Built-in names are refused whether or not a file of that name is in the folder.
        if (filename == null || isBuiltin(filename)) {
            return false;
        }
        if (filename.contains("/") || filename.contains("..")) {
            return false;
        }
        File f = new File(getDir(ctx), filename);
        return f.exists() && f.delete();
    }

    public static void clearAll(Context ctx) {
        File dir = getDir(ctx);
        // Deletes every entry in the folder, not just .wav files; a non-empty subfolder fails to
        // delete and is only logged.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!f.delete()) {
                Log.w(TAG, "Failed to delete " + f.getName());
            }
        }
    }

    // Checks the RIFF....WAVE header
    private static boolean isWavFile(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] header = new byte[12];
            // A short read of fewer than 12 bytes counts as not WAV; bytes 4 to 7 hold the chunk
            // size and are not checked.
            if (fis.read(header) < 12) {
                return false;
            }
            return header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F' && header[8] == 'W' && header[9] == 'A' && header[10] == 'V' && header[11] == 'E';
        } catch (IOException e) {
            return false;
        }
    }

    private static void copyFile(File src, File dest) throws IOException {
        try (InputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KiB chunks until read returns -1; the sync then forces the data to disk
            // before the streams close.
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
            out.getFD().sync();
        }
    }

    /**
     * Name and byte length of one stored file, as built by list.
     */
    public static final class AudioInfo {
        public final String filename;
        public final long size;

        public AudioInfo(String filename, long size) {
            this.filename = filename;
            this.size = size;
        }
    }
}
