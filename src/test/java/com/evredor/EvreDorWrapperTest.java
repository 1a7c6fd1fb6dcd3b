/*
 * Exercises EvreDorWrapper's analysis directly, without the plugin or a microphone. The analyser
 * is initialised before each test and destroyed after it. feed cuts a signal into 4096-sample
 * blocks, as the recorder delivers them, and returns the speaking flag from the last block. The
 * tests cover speech start and the hangover before speech ends, the RMS level, and ratings against
 * a reference loaded through prepareLoadChannel, loadChannel and finalizeLoadChannel.
 */
package com.evredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.function.DoubleUnaryOperator;

@RunWith(RobolectricTestRunner.class)
public class EvreDorWrapperTest {

    private static final int BLOCK = 4096;

    private final EvreDorWrapper wrapper = new EvreDorWrapper();

    @Before
    public void init() {
        wrapper.initAnalyserLib();
    }

    @After
    public void destroy() {
        wrapper.destroyAnalyserLib();
    }

    /** A 440 Hz tone whose amplitude follows the given shape over its length. */
    private static float[] shaped(int length, DoubleUnaryOperator amplitude) {
        float[] data = new float[length];
        for (int i = 0; i < length; i++) {
            // The amplitude function receives the position as a fraction of the length, so t = 0.5
            // at the middle sample.
            data[i] = (float) (amplitude.applyAsDouble((double) i / length) * Math.sin(2 * Math.PI * 440 * i / 44100.0));
        }
        return data;
    }

    private boolean feed(float[] signal) {
        boolean speaking = false;
        for (int start = 0; start < signal.length; start += BLOCK) {
            float[] block = Arrays.copyOfRange(signal, start, Math.min(signal.length, start + BLOCK));
            // Only the last block's result is kept. The final block may be shorter and is passed
            // with its true length.
            speaking = wrapper.process(block, block.length);
        }
        return speaking;
    }

    @Test
    public void speechStartsWithVoicedBlockAndEndsAfterTheHangover() {
        assertFalse(feed(new float[BLOCK]));
        assertTrue(feed(shaped(BLOCK, t -> 0.1)));
        // 3 silent blocks (12288 samples) stay within the hangover.
        assertTrue("a shorter pause keeps speech going", feed(new float[3 * BLOCK]));
        assertTrue(feed(shaped(BLOCK, t -> 0.1)));
        assertFalse("16384 unvoiced samples end speech", feed(new float[4 * BLOCK]));
    }

    @Test
    public void levelIsTheLastBlocksRmsAndUpdateOnlyMeasures() {
        assertTrue(feed(shaped(BLOCK, t -> 0.5)));
        // The RMS of a sine of amplitude 0.5 is 0.5/√2 ≈ 0.354. 4096 samples are not a whole
        // number of cycles, hence the 0.01 tolerance.
        assertEquals(0.5 / Math.sqrt(2), wrapper.getRMS(), 0.01);

        for (int i = 0; i < 10; i++) {
            wrapper.updateRMS(new float[BLOCK], BLOCK);
        }
        assertEquals(0, wrapper.getRMS(), 0);
        // Ten silent updateRMS blocks must not count toward the hangover, so speech from 398
        // continues.
        assertTrue("updateRMS leaves the speech state", feed(new float[BLOCK]));
    }

    @Test
    public void takeLikeTheReferenceRatesHighest() {
        float[] reference = shaped(44100, t -> 0.1 + 0.4 * Math.sin(Math.PI * t));
        // Both signals last one second. The reference swells from 0.1 to 0.5 and back, while the
        // other fades linearly from 0.5 to 0.1.
        float[] other = shaped(44100, t -> 0.5 - 0.4 * t);

        // 5 silent blocks (20480 samples) exceed the 16384-sample hangover, so speech has ended
        // when feed returns.
        assertFalse(feed(concat(reference, new float[5 * BLOCK])));
        assertEquals("no reference", 0, wrapper.getRating(), 0);
        assertEquals(0, wrapper.getMatch(), 0);

        wrapper.prepareLoadChannel();
        float[] loaded = concat(reference, new float[32768]);
        // The reference is loaded in 2000-sample chunks that do not line up with 4096-sample
        // blocks, at gain 1.0.
        for (int start = 0; start < loaded.length; start += 2000) {
            float[] chunk = Arrays.copyOfRange(loaded, start, Math.min(loaded.length, start + 2000));
            wrapper.loadChannel(chunk, chunk.length, 1.0f);
        }
        wrapper.finalizeLoadChannel();

        // Read right after loading, with no new feed, so this rating rates the take fed at 413
        // against the new reference.
        float equalRating = wrapper.getRating();
        assertTrue("equal take: " + equalRating, equalRating > 0.9);

        assertFalse(feed(concat(other, new float[5 * BLOCK])));
        // The other shape must rate at least 0.3 below the matching take.
        assertTrue("other shape: " + wrapper.getRating(), wrapper.getRating() < equalRating - 0.3);

        wrapper.initAnalyserLib();
        wrapper.prepareLoadChannel();
        wrapper.loadChannel(loaded, loaded.length, 1.0f);
        wrapper.finalizeLoadChannel();
        assertFalse(feed(new float[10 * BLOCK]));
        // With a reference loaded but only silence fed, rating and match must both stay 0.
        assertEquals("no speech", 0, wrapper.getRating(), 0);
        assertEquals(0, wrapper.getMatch(), 0);
    }

    private static float[] concat(float[] a, float[] b) {
        float[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
