/*
 * Robolectric tests drive the AudioHandler Cordova plugin inside a real MainActivity. Each test
 * fetches the plugin from the web view's plugin manager, calls execute with an action and JSON
 * arguments, and collects every reply in its own Replies context. Replies arrive later, so tests
 * pump the main looper through Page.runLooper, usually via await. A Microphone is installed before
 * the first take to feed decoded reference speech, a tone or silence. The usual call order is
 * createLib, setRmsCallback, loadReferenceFile, then startRecordingAudio. assertFileHolds checks
 * the written WAV header and samples against that input.
 */
package com.evredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vellavio.mobile.MainActivity;
import com.vellavio.mobile.Microphone;
import com.vellavio.mobile.Page;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

@RunWith(RobolectricTestRunner.class)
public class AudioHandlerTest {

    /**
     * PluginResult.getStatus returns an int, so statuses are compared by ordinal.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();

    /** The replies that the page's callback for one call gets. */
    static class Replies extends CallbackContext {
        /**
         * A copy-on-write list lets the test read and iterate the replies while more are being
         * added, possibly from another thread.
         */
        final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Replies(CordovaWebView webView) {
            // Every context uses the callback id "test"; the contexts are told apart only by
            // object.
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Results are only recorded here, so nothing reaches the page and every reply of a
            // repeating callback is kept.
            results.add(result);
        }

        boolean got(String message) {
            // The match is a substring test on the raw message, so an event name found anywhere in
            // a JSON reply counts.
            return count(message) > 0;
        }

        long count(String message) {
            // Counts replies that contain the text, not occurrences within one reply.
            return results.stream().filter(result -> result.getMessage().contains(message)).count();
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> app;
    private CordovaWebView appView;
    private CordovaPlugin plugin;
    private String reference;

    @Before
    public void start() throws Exception {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity's web view is read by reflection from its appView field.
        appView = ReflectionHelpers.getField(app.get(), "appView");
        plugin = appView.getPluginManager().getPlugin("AudioHandler");
        reference = "file://" + new File(getClass().getResource("/ref.mp3").toURI()).getPath();
    }

    @After
    public void close() throws Exception {
        // Skips the destroy for tests that have already closed the app themselves.
        if (!app.get().isDestroyed()) {
            app.destroy();
        }
        // One more second of looper time lets work posted during the destroy finish before the
        // next test starts.
        Page.runLooper(1000);
    }

    private Replies exec(String action, Object... args) throws Exception {
        Replies replies = new Replies(appView);
        // execute must return true, meaning the action was accepted. The varargs become the JSON
        // array, so exec("startRecordingAudio", path, false) sends [path, false].
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), replies));
        return replies;
    }

    /** Runs the app until the call has the given number of replies, 15 seconds at most. */
    private static PluginResult await(Replies replies, int count) throws Exception {
        // Polls in 50 ms steps, at most 300 of them, and stops as soon as enough replies have
        // arrived.
        for (int waited = 0; replies.results.size() < count && waited < 15000; waited += 50) {
            Page.runLooper(50);
        }
        assertTrue("replies: " + replies.results.size(), replies.results.size() >= count);
        // Returns the count-th reply, so await(r, 1) gives the first reply even if more have
        // arrived since.
        return replies.results.get(count - 1);
    }

    /** The reference phrase as the microphone hears it: 0.5 s of silence, then 44100 Hz. */
    private static short[] speech() throws Exception {
        // 22050 zero samples are the half second of leading silence; decoded audio is appended
        // after them.
        short[] samples = new short[22050];
        int length = samples.length;
        Bitstream stream = new Bitstream(AudioHandlerTest.class.getResourceAsStream("/ref.mp3"));
        Decoder decoder = new Decoder();
        for (Header frame = stream.readFrame(); frame != null; frame = stream.readFrame()) {
            SampleBuffer decoded = (SampleBuffer) decoder.decodeFrame(frame, stream);
            // The array is regrown for every frame to fit exactly twice that frame's decoded
            // samples.
            samples = Arrays.copyOf(samples, length + 2 * decoded.getBufferLength());
            for (int i = 0; i < decoded.getBufferLength(); i++) {
                samples[length++] = decoded.getBuffer()[i];
                // Each decoded sample is written twice, doubling the sample count of the decoded
                // stream.
                samples[length++] = decoded.getBuffer()[i];
            }
            // JLayer's Bitstream needs closeFrame before readFrame can move to the next frame.
            stream.closeFrame();
        }
        return samples;
    }

    private static short[] tone(int amplitude) {
        // Three seconds of a 440 Hz sine. With tone(200) the peak is 200 of the 32767 full scale,
        // about 0.6%.
        short[] samples = new short[44100 * 3];
        for (int i = 0; i < samples.length; i++) {
            // For example, at i = 25 the phase is 2π·440·25/44100 ≈ 1.567 rad, so the sample is
            // almost exactly the amplitude.
            samples[i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 44100.0));
        }
        return samples;
    }

    private Replies createLibAndLoad() throws Exception {
        assertEquals(OK, await(exec("createLib"), 1).getStatus());
        // The rms context is kept open and returned, so tests can search it later for level,
        // startedSpeaking and finishedSpeaking messages.
        Replies rms = exec("setRmsCallback");
        assertEquals(OK, await(exec("loadReferenceFile", reference), 1).getStatus());
        return rms;
    }

    /** The take's file is a 44100 Hz mono 16-bit PCM WAV holding input samples x gain from a block's start. */
    private static void assertFileHolds(File file, short[] input, float gain) throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Assumes the canonical 44-byte header, with the data chunk straight after a 16-byte fmt
        // chunk.
        int dataLength = wav.limit() - 44;
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its first 8 bytes, which is the data plus the
        // remaining 36 header bytes.
        assertEquals(dataLength + 36, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        // Byte rate is 44100 samples × 1 channel × 2 bytes = 88200; the block align at 32 is the
        // matching 2 bytes.
        assertEquals(88200, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4, "US-ASCII"));
        assertEquals(dataLength, wav.getInt(40));
        // More than one second of samples must have been written.
        assertTrue("spoken samples: " + dataLength / 2, dataLength / 2 > 44100);

        short[] written = new short[dataLength / 2];
        wav.position(44);
        wav.asShortBuffer().get(written);
        short[] expected = new short[written.length];
        // The take may begin at any 4096-sample boundary of the input, so every such offset is
        // tried. An input of 100000 samples gives 25 candidates, from 0 to 98304. Positions past
        // the input's end are expected to be zero, which is the silence the microphone plays
        // afterwards.
        for (int start = 0; start < input.length; start += 4096) {
            for (int i = 0; i < expected.length; i++) {
                // The cast truncates the scaled sample, so 1001 at gain 0.5 is expected as 500.
                expected[i] = start + i < input.length ? (short) (input[start + i] * gain) : 0;
            }
            if (Arrays.equals(expected, written)) {
                return;
            }
        }
        throw new AssertionError("the file does not hold the input's samples");
    }

    @Test
    public void createLibAnswersOkOnceTheAnalyserIsReady() throws Exception {
        Replies created = exec("createLib");
        Page.runLooper(500);
        // Exactly one reply must arrive within 500 ms.
        assertEquals(1, created.results.size());
        assertEquals(OK, created.results.get(0).getStatus());
    }

    @Test
    public void loadingAnswersOkOnlyForAFileAtTheInitialState() throws Exception {
        await(exec("createLib"), 1);
        PluginResult missing = await(exec("loadReferenceFile", "file:///no/such/ref.mp3"), 1);
        // A path with no file behind it must fail.
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());

        // Calling createLib again returns the analyser to the state where a load is accepted.
        await(exec("createLib"), 1);
        assertEquals(OK, await(exec("loadReferenceFile", reference), 1).getStatus());
        PluginResult again = await(exec("loadReferenceFile", reference), 1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), again.getStatus());
        // A second load in the same state is refused. The message is JSON-encoded, hence the
        // quotes.
        assertEquals("\"wrong state\"", again.getMessage());

        EvreDorHelper helper = ReflectionHelpers.getField(plugin, "evreDor");
        List<String> outcome = new ArrayList<>();
        // setInitState takes an action to run when initialisation finishes. Here that action loads
        // the reference by plain path and records either "finished" or the error cause.
        helper.setInitState(() -> helper.loadAudioFile(reference.substring("file://".length()),
                new EvreDorHelper.EvreDorLoadingCallback() {
                    public void loadingFinished() { outcome.add("finished"); }
                    public void loadingError(String cause) { outcome.add(cause); }
                }));
        Page.runLooper(500);
        assertEquals("a load from initFinished", Arrays.asList("finished"), outcome);
    }

    @Test
    public void automaticTakeWritesTheSpokenPartAndAnswersItsRating() throws Exception {
        short[] input = speech();
        new Microphone(input).install();
        Replies rms = createLibAndLoad();
        File take = folder.newFile("take.wav");

        // false selects an automatic take, which must end and reply with no stop call.
        PluginResult done = await(exec("startRecordingAudio", take.getPath(), false), 1);

        assertTrue(rms.got("startedSpeaking"));
        assertTrue(rms.got("finishedSpeaking"));
        // The reply is a JSON object carrying the take's rating.
        float rating = (float) new JSONObject(done.getMessage()).getDouble("rating");
        assertTrue("rating " + rating, rating > 0);
        // Gain 1.0 is what the test expects the recorder to use when no gain has been set.
        assertFileHolds(take, input, 1.0f);
    }

    @Test
    public void manualTakeGoesOnUntilTheStop() throws Exception {
        new Microphone(speech()).install();
        Replies rms = createLibAndLoad();
        // true selects a manual take, which must outlast the end of speech.
        Replies started = exec("startRecordingAudio", folder.newFile("take.wav").getPath(), true);
        Page.runLooper(4000);
        assertTrue("speech has ended, the take goes on", started.results.isEmpty());

        // The stop gets its own OK reply, and the start call then gets the rating.
        assertEquals(OK, await(exec("stopRecordingAudio"), 1).getStatus());
        assertTrue(new JSONObject(await(started, 1).getMessage()).getDouble("rating") > 0);
        assertEquals("the end of speech is reported once", 1, rms.count("finishedSpeaking"));
    }

    @Test
    public void manualStopWhileSpeakingOrBeforeSpeechClosesOnlyThatTake() throws Exception {
        new Microphone(speech()).install();
        Replies rms = createLibAndLoad();
        // After 1.5 s, the 0.5 s of leading silence is over, so the stop lands while speech is
        // going on.
        Replies speaking = exec("startRecordingAudio", folder.newFile("speaking.wav").getPath(), true);
        Page.runLooper(1500);
        assertEquals(OK, await(exec("stopRecordingAudio"), 1).getStatus());
        assertTrue(new JSONObject(await(speaking, 1).getMessage()).getDouble("rating") > 0);
        assertEquals(1, rms.count("finishedSpeaking"));

        // Each new take reads the microphone from its start again. A stop at 300 ms is still
        // inside the leading silence, so the rating must be 0.
        Replies early = exec("startRecordingAudio", folder.newFile("early.wav").getPath(), true);
        Page.runLooper(300);
        await(exec("stopRecordingAudio"), 1);
        assertEquals(0, new JSONObject(await(early, 1).getMessage()).getDouble("rating"), 0);

        // A later automatic take must still work after these early stops.
        Replies next = exec("startRecordingAudio", folder.newFile("next.wav").getPath(), false);
        assertTrue(new JSONObject(await(next, 1).getMessage()).getDouble("rating") > 0);
    }

    @Test
    public void rmsLevelsStayWithinZeroAndOne() throws Exception {
        short[] loud = new short[44100];
        for (int i = 0; i < loud.length; i++) {
            // A square wave flipping between the extremes every 50 samples, the loudest input
            // there is.
            loud[i] = (short) ((i / 50) % 2 == 0 ? 32767 : -32768);
        }
        new Microphone(loud).install();
        Replies rms = createLibAndLoad();
        exec("startRecordingAudio", folder.newFile("take.wav").getPath(), false);
        // 1.5 s is about 16 blocks of 4096 samples, well above the 5 levels the test requires.
        Page.runLooper(1500);

        List<Double> levels = new ArrayList<>();
        for (PluginResult result : rms.results) {
            // Every message on this callback is parsed as a JSON object, so the speech event
            // messages must be JSON objects too.
            JSONObject data = new JSONObject(result.getMessage());
            if (data.has("rms")) {
                levels.add(data.getDouble("rms"));
            }
        }
        assertTrue(levels.size() > 5);
        assertTrue(levels.stream().allMatch(level -> level >= 0 && level <= 1));
        // The test expects the top level to be exactly 1.0.
        assertEquals(1.0, levels.stream().mapToDouble(Double::doubleValue).max().getAsDouble(), 0);
    }

    @Test
    public void recorderGainScalesTheFileAndAnalyserGainDecidesOnSpeech() throws Exception {
        short[] input = speech();
        new Microphone(input).install();
        Replies rms = createLibAndLoad();
        // Only the recorder gain is changed here; the second half of the test checks the analyser
        // gain on its own.
        exec("setRecorderGain", 0.5);
        File take = folder.newFile("take.wav");
        await(exec("startRecordingAudio", take.getPath(), false), 1);
        assertFileHolds(take, input, 0.5f);

        new Microphone(tone(200)).install();
        // Clears earlier events so the startedSpeaking seen in the first take does not count.
        rms.results.clear();
        exec("startRecordingAudio", folder.newFile("quiet.wav").getPath(), true);
        Page.runLooper(1000);
        assertFalse("too quiet at the default gain", rms.got("startedSpeaking"));
        await(exec("stopRecordingAudio"), 1);

        // The same quiet tone must count as speech once the analyser gain is 10.
        exec("setAnalyserGain", 10);
        exec("startRecordingAudio", folder.newFile("louder.wav").getPath(), true);
        Page.runLooper(1000);
        assertTrue(rms.got("startedSpeaking"));
    }

    @Test
    public void theReaderEndsOnAResetMidTakeAndOnAStopSetBeforeItRuns() throws Exception {
        // An empty recording makes the microphone play silence only.
        new Microphone(new short[0]).install();
        await(exec("createLib"), 1);
        exec("startRecordingAudio", folder.newFile("take.wav").getPath(), true);
        Page.runLooper(300);
        EvreDorHelper helper = ReflectionHelpers.getField(plugin, "evreDor");
        // The check runs straight after the call, so the reset must have ended the reader thread
        // by the time setInitState returns.
        helper.setInitState(() -> { });
        assertFalse("a reset mid-take ends the reader", helper._audioReader.isAlive());

        // A second reader is built by reflection, with the same helper given for both
        // EvreDorHelper parameters.
        EvreDorHelper.AudioIn reader = ReflectionHelpers.callConstructor(EvreDorHelper.AudioIn.class,
                ClassParameter.from(EvreDorHelper.class, helper), ClassParameter.from(EvreDorHelper.class, helper));
        reader.stopped = true;
        reader.start();
        reader.join(2000);
        // join waits up to 2 s, so a reader that ignores the early stop fails here.
        assertFalse("a stop set before run begins", reader.isAlive());
    }

    @Test
    public void closingTheAppMidTakeWritesTheFileAndFreesTheAnalyser() throws Exception {
        new Microphone(new short[0]).install();
        await(exec("createLib"), 1);
        File take = folder.newFile("take.wav");
        // An automatic take that hears only silence never ends on its own, so the destroy
        // interrupts it.
        exec("startRecordingAudio", take.getPath(), false);
        Page.runLooper(500);

        app.destroy();
        Page.runLooper(1000);

        EvreDorHelper helper = ReflectionHelpers.getField(plugin, "evreDor");
        assertFalse(helper._audioReader.isAlive());
        // A 44-byte file is the WAV header with no samples, because no speech was heard.
        assertEquals(44, take.length());
        assertEquals(EvreDorHelper.STATE_STOPPED, (int) ReflectionHelpers.getField(helper, "_evreDorState"));
    }
}
