package com.braneria.staffmaster;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Robolectric's track takes no 16-bit samples; this one takes them and keeps them, at most two a
 * write, as a device's track may take only part of a write.
 */
@Implements(AudioTrack.class)
public class ShadowSampleAudioTrack extends ShadowAudioTrack {
    /**
     * Static, so samples from every track and every test gather here.
     */
    public static final List<Short> written = Collections.synchronizedList(new ArrayList<Short>());

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        // A write is capped at two samples and the count taken is returned, so a caller must loop
        // on it: 5 samples take three calls (2, 2, 1).
        int n = Math.min(size, 2);
        for (int i = 0; i < n; i++) {
            written.add(data[offset + i]);
        }
        return n;
    }
}
