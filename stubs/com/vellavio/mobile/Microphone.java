/*
 * Stand-in for the device's microphone under Robolectric. Each new AudioRecord (each take) reads the
 * samples of a 16-bit mono 44100 Hz recording from its start, then silence, at the real rate; after
 * every 4096 frames read it posts the position notification that the device sends (4096 is the
 * period EvreDorHelper sets, which Robolectric's AudioRecord does not keep).
 */
package com.vellavio.mobile;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider {

    private static final int SAMPLE_RATE = 44100;
    private static final int NOTIFICATION_PERIOD = 4096;
    private static final int EVENT_NEW_POS = 3;

    private final short[] samples;
    private final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> takes =
            Collections.synchronizedMap(new WeakHashMap<>());

    public Microphone(short[] samples) {
        this.samples = samples;
    }

    /** The samples of a 16-bit mono WAV file's data chunk. */
    public static Microphone fromWav(String path) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        int chunk = 12;
        while (wav.getInt(chunk) != 0x61746164) { // "data"
            chunk += 8 + wav.getInt(chunk + 4);
        }
        short[] samples = new short[Math.min(wav.getInt(chunk + 4), wav.limit() - chunk - 8) / 2];
        wav.position(chunk + 8);
        wav.asShortBuffer().get(samples);
        return new Microphone(samples);
    }

    public void install() {
        ShadowAudioRecord.setSourceProvider(this);
    }

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        return takes.computeIfAbsent(record, Take::new);
    }

    private class Take implements ShadowAudioRecord.AudioRecordSource {
        private final WeakReference<AudioRecord> record;
        private long started;
        private int position;

        Take(AudioRecord record) {
            this.record = new WeakReference<>(record);
        }

        /**
         * The isBlocking flag is ignored here: every read sleeps until its last frame is due and
         * then returns all sizeInShorts. A real AudioRecord read in non-blocking mode returns at
         * once, with only the frames that are ready.
         */
        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            if (started == 0) {
                started = System.nanoTime();
            }
            // Pacing always uses 44100 Hz, whatever sample rate the AudioRecord was built with,
            // whereas a device delivers frames at the configured rate.
            long due = started + (position + sizeInShorts) * 1_000_000_000L / SAMPLE_RATE;
            try {
                Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            for (int i = 0; i < sizeInShorts; i++) {
                int index = position + i;
                audioData[offsetInShorts + i] = index < samples.length ? samples[index] : 0;
            }
            int periodsBefore = position / NOTIFICATION_PERIOD;
            position += sizeInShorts;
            for (int period = periodsBefore; period < position / NOTIFICATION_PERIOD; period++) {
                ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                        ClassParameter.from(Object.class, record),
                        ClassParameter.from(int.class, EVENT_NEW_POS),
                        ClassParameter.from(int.class, 0),
                        ClassParameter.from(int.class, 0),
                        ClassParameter.from(Object.class, null));
            }
            return sizeInShorts;
        }
    }
}
