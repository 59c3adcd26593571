/*
 * Extends Robolectric's media player shadow so that a source naming a readable WAV registers media
 * info with the WAV's true length before the shadow loads it. doSetDataSource takes the source
 * string, open() turns it into a stream, and the RIFF parser walks the chunks to divide the data
 * size by the byte rate.
 */
package com.dravadex.terminal.host;

import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The host's media playback: a data source that is a WAV file ("android.resource://pkg/id" of a
 * raw resource, or a file path/URI) gets media info with the WAV's real duration, so create(),
 * start() and the completion callback run as on a device (advance the main looper by the
 * duration). Anything that is not a readable WAV fails to load, as a bad file would.
 */
@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {

    @Override
    public void doSetDataSource(DataSource dataSource) {
        // Info already registered for this source, by a test or an earlier call, is kept as it is.
        if (getMediaInfo(dataSource) == null) {
            // The source string is read from DataSource's private field by reflection.
            String source = ReflectionHelpers.getField(dataSource, "dataSource");
            int duration = wavDurationMs(source);
            if (duration >= 0) addMediaInfo(dataSource, new MediaInfo(duration, 0));
        }
        super.doSetDataSource(dataSource);
    }

    private static int wavDurationMs(String source) {
        if (source == null) return -1;
        try (InputStream in = open(source)) {
            return in == null ? -1 : wavDurationMs(new DataInputStream(in));
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private static InputStream open(String source) throws IOException {
        if (source.startsWith("android.resource://")) {
            String id = Uri.parse(source).getLastPathSegment();
            // The URI's last segment is parsed as the raw resource's integer id.
            return RuntimeEnvironment.getApplication().getResources().openRawResource(Integer.parseInt(id));
        }
        String path = source.startsWith("file:") ? Uri.parse(source).getPath() : source;
        // Only absolute paths are opened; a relative path or another scheme gives null and so -1.
        return path != null && path.startsWith("/") ? new FileInputStream(path) : null;
    }

    /** RIFF/WAVE: duration = size of the "data" chunk / byte rate of the "fmt " chunk. */
    private static int wavDurationMs(DataInputStream in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        if (!"RIFF".equals(new String(id, "US-ASCII"))) return -1;
        in.readInt();
        in.readFully(id);
        if (!"WAVE".equals(new String(id, "US-ASCII"))) return -1;
        long byteRate = 0;
        while (true) {
            in.readFully(id);
            // RIFF sizes are little-endian while DataInputStream reads big-endian, so the bytes
            // are reversed and then masked to an unsigned 32-bit value.
            long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
            String chunk = new String(id, "US-ASCII");
            if (chunk.equals("fmt ")) {
                // Skips the format tag, channel count and sample rate (2 + 2 + 4 bytes) to reach
                // the byte rate, then skips the rest of the chunk.
                in.skipBytes(8);
                byteRate = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
                in.skipBytes((int) (size - 12));
            } else if (chunk.equals("data")) {
                // A byte rate of 32000 and a 48000-byte data chunk give 48000 * 1000 / 32000 =
                // 1500 ms. A data chunk met before any fmt chunk gives -1.
                return byteRate > 0 ? (int) (size * 1000 / byteRate) : -1;
            } else {
                in.skipBytes((int) size);
            }
            // A chunk of odd size is followed by one padding byte.
            if ((size & 1) != 0) in.skipBytes(1);
        }
    }
}
