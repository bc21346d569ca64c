// Stand-in for ExoPlayer 2's SimpleExoPlayer, a media player (a renderer, not rebuilt here). It
// plays what it is given without making sound: prepare reads the whole media through the source's
// DataSource, takes the duration from its WAV header and reports BUFFERING, then READY on the
// Looper of the thread that made it. While playWhenReady is set the position follows SystemClock
// up to the end (ENDED), or starts again in REPEAT_MODE_ONE. A media that can't be read leaves it
// in IDLE, as a player error does.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class SimpleExoPlayer {
    private final Handler handler;
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private int repeatMode = Player.REPEAT_MODE_OFF;
    private float volume = 1f;
    private long durationMs;
    private long positionMs;
    private long clockMs; // SystemClock time at which positionMs was taken

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void prepare(MediaSource mediaSource) {
        positionMs = 0;
        try {
            durationMs = wavDurationMs(readAll((ExtractorMediaSource) mediaSource));
        } catch (IOException e) {
            durationMs = 0;
            state = Player.STATE_IDLE;
            return;
        }
        buffer();
    }

    private static byte[] readAll(ExtractorMediaSource source) throws IOException {
        DataSource dataSource = source.dataSourceFactory.createDataSource();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            dataSource.open(new DataSpec(source.uri));
            byte[] buffer = new byte[4096];
            for (int n; (n = dataSource.read(buffer, 0, buffer.length)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            dataSource.close();
        }
        return out.toByteArray();
    }

    // RIFF/WAVE: the data chunk's size over the byte rate of the fmt chunk before it.
    private static long wavDurationMs(byte[] media) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(media).order(ByteOrder.LITTLE_ENDIAN);
        if (media.length < 12 || !chunkId(media, 0).equals("RIFF") || !chunkId(media, 8).equals("WAVE")) {
            throw new IOException("not a WAV file");
        }
        long byteRate = 0;
        for (int at = 12; at + 8 <= media.length; ) {
            long size = bytes.getInt(at + 4) & 0xffffffffL;
            if (chunkId(media, at).equals("fmt ") && at + 16 <= media.length) {
                byteRate = bytes.getInt(at + 16) & 0xffffffffL;
            } else if (chunkId(media, at).equals("data") && byteRate > 0) {
                return Math.min(size, media.length - at - 8) * 1000 / byteRate;
            }
            at += 8 + size + (size & 1);
        }
        throw new IOException("WAV file without fmt and data chunks");
    }

    private static String chunkId(byte[] media, int at) {
        return new String(media, at, 4, StandardCharsets.US_ASCII);
    }

    private void buffer() {
        state = Player.STATE_BUFFERING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == Player.STATE_BUFFERING) {
                    advance();
                    state = Player.STATE_READY;
                }
            }
        });
    }

    // Moves the position on by the time played since it was last taken.
    private void advance() {
        long now = SystemClock.elapsedRealtime();
        if (state == Player.STATE_READY && playWhenReady) {
            positionMs += now - clockMs;
            if (positionMs >= durationMs) {
                if (repeatMode == Player.REPEAT_MODE_ONE && durationMs > 0) {
                    positionMs %= durationMs;
                } else {
                    positionMs = durationMs;
                    state = Player.STATE_ENDED;
                }
            }
        }
        clockMs = now;
    }

    public int getPlaybackState() {
        advance();
        return state;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        advance();
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setRepeatMode(int repeatMode) {
        advance();
        this.repeatMode = repeatMode;
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        advance();
        return positionMs;
    }

    public void seekTo(long positionMs) {
        advance();
        this.positionMs = Math.max(0, Math.min(positionMs, durationMs));
        if (state == Player.STATE_ENDED) {
            buffer();
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void stop() {
        advance();
        state = Player.STATE_IDLE;
    }

    public void release() {
        stop();
        handler.removeCallbacksAndMessages(null);
    }
}
