/*
 * Records microphone takes and compares them with a reference sample through the native analyser
 * in EvreDorWrapper, steering both through one integer state that setLibState only ever raises.
 * loadAudioFile must run in STATE_INIT: it decodes an MP3 into AudioDev, doubles each sample, pads
 * silence, normalises by peak block RMS and feeds the analyser in chunks. startRecording then
 * starts the AudioIn thread, whose AudioRecord periodic notifications pass each filled buffer to
 * processData. processData asks the analyser whether speech is present, buffers PCM bytes from
 * speech start onwards and moves the state. When the reader thread ends it writes those bytes as a
 * 44.1 kHz mono 16-bit WAV file, the stop helpers poll on a Handler until STATE_STOPPED, and
 * setInitState returns to STATE_INIT for the next take.
 */
package com.evredor;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.advanced.AdvancedPlayer;

/**
 * Registered by AudioIn as the AudioRecord position listener, so onPeriodicNotification gets one
 * call per BUFFER_SIZE frames recorded.
 */
public class EvreDorHelper implements AudioRecord.OnRecordPositionUpdateListener {

    private static final String TAG = "EvreDorHelper";

    /**
     * The numeric order is the sequence of a take: stop logic compares with >= and setLibState
     * ignores lower values, so a higher number also takes precedence; only setInitState assigns
     * STATE_INIT directly.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_LOADING_FINISHED = 2;
    public static final int STATE_RECORDING_WAIT_SPEAKING = 3;
    public static final int STATE_RECORDING_IS_SPEAKING = 4;
    public static final int STATE_RECORDING_FINISHED = 5;
    /**
     * From here on, startRecording refuses to start a reader and recordingFinished only logs.
     */
    public static final int STATE_TRY_STOP_WAIT_BUFFER = 6;	//Warte bis Buffer leer
    public static final int STATE_TRY_STOP_BUFFER_EMPTY = 7;
    public static final int STATE_STOPPED = 8;

    /**
     * Samples per read and frames per notification; at 44100 Hz one block lasts about 93 ms.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Floats passed to the native loader per call; e.g. 232768 floats go in 117 calls, the last
     * holding 768.
     */
    private static final int CHANNEL_LOAD_SIZE = 2000;
    private static final int CHANNEL_LOAD_PAUSE_TIME = 5;
    /**
     * An automatic take ends when _read exceeds this, at the 101st block, about 101 × 4096 / 44100
     * ≈ 9.4 s; getRating returns 0 once _read reaches it.
     */
    private static final int MAX_FRAMES_TO_READ = 100;

    /**
     * Scales only what the analyser sees (default 3); the file is scaled by recorderGain instead.
     */
    private float analyserGain;
    /**
     * Scales samples written to the WAV file (default 1); the product is cast to short, so it
     * wraps past ±32767, e.g. 20000 × 2 = 40000 becomes -25536.
     */
    private float recorderGain;

    private OnRmsChangeListener _rmsListener;

    private EvreDorWrapper _wrapper;

    /**
     * Number of notification blocks consumed in this take; it also selects the ring slot, _read %
     * 100, and startRecording resets it.
     */
    private int _read;
    /**
     * One of the STATE_ constants; written by setLibState and, to go back to STATE_INIT, directly
     * by setInitState.
     */
    private int _evreDorState;

    /**
     * loadingFinished arrives on the thread running loadAudioFile before that call returns;
     * loadingError covers a wrong start state, a decoding failure and a state change during
     * loading.
     */
    public interface EvreDorLoadingCallback {
        public void loadingFinished();
        public void loadingError(String cause);
    }

    public interface EvreDorInitCallback {
        public void initFinished();
    }

    public interface EvreDorStopCallback {
        public void stopFinished();
    }

    public interface EvreDorDeleteCallback {
        public void deleteFinished();
    }

    /**
     * speakingStarted and speakingFinished can each fire only once per take, because processData
     * moves the state past the state that triggers them; recordingFinished follows the written WAV
     * file, or comes straight from forceStop when no speech was heard.
     */
    public interface EvreDorCallback {
        public void recordingFinished();
        public void speakingStarted();
        public void speakingFinished();
    }

    /**
     * When true, the end of speech does not close the take and the 101-block limit is ignored;
     * forceStop closes it instead.
     */
    boolean _manualStop = false;

    /**
     * Initialises the native analyser at once, so the EvreDor library must load; the state starts
     * at STATE_INIT, ready for loadAudioFile.
     */
    public EvreDorHelper(Context context) {
        this._context = context;

        //Init Wrapper
        Log.d(TAG, "create new Audio wrapper");
        this._wrapper = new EvreDorWrapper();

        Log.d(TAG, "start init analyser lib");
        this._wrapper.initAnalyserLib();

        this._read = 0;
        this._rmsOnly = false;

        this.analyserGain = 3.0f;
        this.recorderGain = 1.0f;

        setLibState(STATE_INIT);
    }

    /**
     * When set, processData only updates and reports RMS: no speech detection, no buffering and no
     * state changes, so such a take never ends by itself.
     */
    public void setRmsOnly(boolean only) {
        this._rmsOnly = only;
    }

    private boolean _rmsOnly;

    public void setAnalyserGain(float gain) {
        this.analyserGain = gain;
    }

    public void setRecorderGain(float gain) {
        this.recorderGain = gain;
    }

    EvreDorCallback _callback;

    public void setCallback(EvreDorCallback callback) {
        this._callback = callback;
    }

    public void setOnRmsChangeListener( OnRmsChangeListener listener ) {
        this._rmsListener = listener;
    }

    /**
     * Except from STATE_STOPPED, the callback comes after tryStop's polling, 200 to 400 ms later
     * depending on how far the state already is.
     */
    public void setInitState(final EvreDorInitCallback callback) {
        Log.d(TAG, "set init state");

        // Both branches reach STATE_INIT by direct assignment, because setLibState never lowers
        // the state. The callback runs after it, so it may load a reference file at once.
        if (_evreDorState != STATE_STOPPED) {
            // A running take's reader is stopped and joined first, as in stopAndDeleteLib.
            if(_evreDorState >= STATE_RECORDING_WAIT_SPEAKING && _audioReader != null) {
                setLibState(STATE_TRY_STOP_WAIT_BUFFER);
                _audioReader.stopped = true;
                try {
                    _audioReader.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            tryStop(new EvreDorStopCallback() {
                @Override
                public void stopFinished() {
                    _evreDorState = STATE_INIT;
                    callback.initFinished();
                }
            });

        } else {
            _evreDorState = STATE_INIT;
            callback.initFinished();
        }
    }

    /**
     * The latest take's reader, kept after it ends so that stop calls can still join it; joining a
     * finished thread returns at once.
     */
    AudioIn _audioReader;
    /**
     * Created, released and set back to null inside AudioIn.run.
     */
    AudioRecord _audioRecord;
    MediaRecorder.AudioSource _audioSource;

    Context _context;
    AudioTrack _track;

    /**
     * Öffnet einen Stream für die Aufnahmedatei und startet den Audio Reader Thread.
     */
    public void startRecording(String fileName, boolean manualStop) {
        this._manualStop = manualStop;
        this._forcedStopWithoutSpeaking = false;

        Log.d(TAG, "start recording");
        // Each take starts with an empty byte buffer; the stream opened next is written only by
        // writeDataToFile when the reader thread ends.
        this.pcmBuffer.clear();
        try {
            Log.d(TAG, "create output stream for file: "+ fileName);
            this.waveDataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
        } catch (FileNotFoundException e) {
            Log.d(TAG, "error creating stream: "+ e.getLocalizedMessage());
            e.printStackTrace();
        }
        Log.d(TAG, "stream created ");
        this._read = 0;

        // A stop already in progress wins. The file has been created above, but no reader starts,
        // so nothing is written to it and its stream is closed here.
        if(_evreDorState >= STATE_TRY_STOP_WAIT_BUFFER) {
            Log.d(TAG, "in stop process abort start recording");
            try {
                this.waveDataOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // This only raises the state; after a finished take (STATE_STOPPED) setInitState must
            // run first, or the branch above aborts.
            setLibState(STATE_RECORDING_WAIT_SPEAKING);
            _audioReader = new AudioIn(this);
            _audioReader.start();
        }
    }

    /**
     * Tells the reader to stop and joins it, so its finally block has written the WAV file before
     * tryFinishRecording polls and reports recordingFinished to _callback. Once the state is at or
     * past STATE_TRY_STOP_WAIT_BUFFER, later calls only log.
     */
    private void recordingFinished() {
        if(_evreDorState < STATE_TRY_STOP_WAIT_BUFFER && _audioReader != null) {
            _audioReader.stopped = true;
            setLibState(STATE_TRY_STOP_WAIT_BUFFER);

            try {
                _audioReader.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            tryFinishRecording(_callback);

        } else {
            Log.d(TAG, "in stop process abort recodring finished");
        }
    }

    /**
     * Set when forceStop arrives before any speech; getRating then returns 0.
     */
    boolean _forcedStopWithoutSpeaking = false;

    /**
     * Beendet die Aufnahme, indem der Audio Reader Thread beendet wird.
     */
    public void forceStop(EvreDorStopCallback stopCallBack) {
        // Joining first means the reader has written the file before the silent blocks below are
        // analysed.
        if(_audioReader != null) {
            if(!_audioReader.stopped) {
                Log.d(TAG, "force stop: stop audio reader");
                _audioReader.stopped = true;
                try {
                    _audioReader.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // A silent block for the analyser, so it can see speech end while the reader no longer
        // delivers data.
        short[] audioData = new short[1000];
        for(int i=0; i<audioData.length; i++) {
            audioData[i] = 0;
        }

        // Any other state, including one that is already stopping, sends recordingFinished to
        // _callback directly and suppresses the rating.
        if(_evreDorState != STATE_RECORDING_IS_SPEAKING && _evreDorState != STATE_RECORDING_FINISHED) {
            Log.d(TAG, "not speaking in force stop");
            this._forcedStopWithoutSpeaking = true;
            if(this._callback != null) {
                this._callback.recordingFinished();
            }
        }

        // At most 100 blocks, 100000 samples. Stops as soon as the state moves past
        // STATE_RECORDING_IS_SPEAKING. Clearing _manualStop lets the take close on speech end as an
        // automatic one does.
        this._manualStop = false;
        for(int i=0; i<100; i++) {
            if (_evreDorState != STATE_RECORDING_IS_SPEAKING) {
                Log.d(TAG, "not speaking in force stop, break");
                break;
            }

            Log.d(TAG, "append 0 in force stop");

            processData(audioData);
        }

        // A manual take whose speech has already ended closes here.
        if (_evreDorState == STATE_RECORDING_FINISHED) {
            recordingFinished();
        }

        // Reached on every path, so stopCallBack fires once the polling reaches STATE_STOPPED,
        // even when the take ended earlier.
        tryStop(stopCallBack);
    }


    //internal stop tries

    /**
     * Versucht die Bibliothek zu zerstören. dafür wird ca. 200ms gewartet bis genug buffer durchgelaufen sind.
     */
    private void tryStopAndDelete(final EvreDorDeleteCallback callback) {
        Log.d(TAG, "try stop end delete");

        // new Handler() binds to the calling thread's Looper, so these polling helpers must be
        // called from a thread that has one. Each round waits 200 ms: the first raises the state
        // to STATE_TRY_STOP_BUFFER_EMPTY and the next finds it there and destroys the native
        // analyser, about 400 ms from STATE_TRY_STOP_WAIT_BUFFER.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(_evreDorState >= STATE_TRY_STOP_BUFFER_EMPTY) {
                    _wrapper.destroyAnalyserLib();
                    setLibState(STATE_STOPPED);
                    if(callback != null) {
                        callback.deleteFinished();
                    }
                } else {
                    setLibState(STATE_TRY_STOP_BUFFER_EMPTY);
                    tryStopAndDelete(callback);
                }
            };
        }, 200L);

    }

    /**
     * Meldet das Ende der Aufnahme. dafür wird ca. 200ms gewartet bis Buffer leer sind
     */
    private void tryFinishRecording(final EvreDorCallback callback) {
        Log.d(TAG, "try finish recording");

        // Same two rounds as tryStop, but the analyser is not destroyed, so getRating and getMatch
        // can still be read when recordingFinished arrives.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(_evreDorState >= STATE_TRY_STOP_BUFFER_EMPTY) {
                    setLibState(STATE_STOPPED);
                    if(callback != null) {
                        callback.recordingFinished();
                    }
                } else {
                    setLibState(STATE_TRY_STOP_BUFFER_EMPTY);
                    tryFinishRecording(callback);
                }
            };
        }, 200L);

    }

    /**
     * Versucht die Bibliothek zu stoppen. dafür wird ca. 200ms gewartet bis genug buffer durchgelaufen sind.
     */
    private void tryStop(final EvreDorStopCallback stopCallBack) {
        Log.d(TAG, "try stop");

        // Any state below STATE_TRY_STOP_BUFFER_EMPTY, STATE_LOADING_FINISHED included, takes two
        // rounds; a state of 7 or 8 gets stopCallBack after one 200 ms wait.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(_evreDorState >= STATE_TRY_STOP_BUFFER_EMPTY) {
                    setLibState(STATE_STOPPED);
                    if(stopCallBack != null) {
                        stopCallBack.stopFinished();
                    }
                } else {
                    setLibState(STATE_TRY_STOP_BUFFER_EMPTY);
                    tryStop(stopCallBack);
                }
            };
        }, 200L);
    }

    //loading

    /**
     * Berechnet die RMS Daten und findet dabei das RMS max
     */
    private float calculateRms(float[] data) {
        // Returns the largest RMS over consecutive blocks of about 512 samples; samples after the
        // last completed block are not counted, so input shorter than 513 samples returns 0. For
        // samples that are all ±0.1, fSum ≈ 512 × 0.01 and the RMS ≈ 0.1.
        int nSum = 0;
        float fSum = 0f;
        //calc rms for a audio segment

        float fMaxRMS = 0.0f;
        final int BLOCK_SIZE_OVERSAMPLED = 512;

        for (int nBuf = 0; nBuf < data.length; nBuf++) {
            float fSample = data[nBuf];
            fSum += fSample * fSample;
            if (nSum == BLOCK_SIZE_OVERSAMPLED) {
                float fRMS = (float) Math.sqrt(1.0f / BLOCK_SIZE_OVERSAMPLED * fSum);
                if (fRMS > fMaxRMS)
                    fMaxRMS = fRMS;
                nSum = 0;
                fSum = 0.0f;
            }
            nSum++;
        }
        return fMaxRMS;
    }

    /**
     * Öffnet einen streamm um eine Datei auszulesen.
     */
    public FileInputStream getStream(String sound) throws IOException
    {
        return new FileInputStream(new File(sound));
    }

    /**
     * Lädt ein/e Sample/Dialog in die Bibliothek. Wartet in 5ms Schritten nach dem Laden von bis zu 2000 Frames.
     */
    public void loadAudioFile(String fileName, EvreDorLoadingCallback callback) {

        // Only STATE_INIT, from a new helper or from setInitState, may load. The whole decode and
        // feed runs on the caller's thread before this method returns.
        if(_evreDorState != STATE_INIT) {
            Log.d(TAG, "wrong lib state, abort loading aufio file");
            callback.loadingError("wrong state");

            return;
        }

        Log.d(TAG, "loading file: " + fileName);
        setLibState(STATE_LOADING);
        try {
            Log.d(TAG, "Start loading file");

            // AudioDev stores every decoded sample instead of playing it, so play() decodes the
            // whole file without real-time pacing.
            AudioDev device = new AudioDev();

            AdvancedPlayer jplayer = new
                    AdvancedPlayer(getStream(fileName), device);
            try {
                jplayer.play();
            } finally {
                // Closes the file when decoding throws too; after a whole play it is already closed.
                jplayer.close();
            }

            Log.d(TAG, "loading finished");

            // Zeros appended after the doubled samples; e.g. 100000 decoded samples give 200000 +
            // 32768 = 232768 floats.
            final int SILENCE_LENGTH = 32768;
            float[] readData = new float[device.sampleCount*2+SILENCE_LENGTH];
            for(int i=0; i<readData.length; i++) {
                if(i < device.sampleCount*2) {
                    readData[i] = device.allData[i];
                } else {
                    readData[i] = 0;
                }
            }

            Log.d(TAG, "buffercount: " + device.sampleCount);

            Log.d(TAG, "data conversion finished");

            // Scales the reference so that its loudest block has RMS 0.5: a peak of 0.1 gives gain
            // 5. If calculateRms returns 0, float division gives infinity.
            float gain = 0.5f / calculateRms(readData);
            //data to loaded channel
            this._wrapper.prepareLoadChannel();

            Log.d(TAG, "channel prepared");

            loadChannel(readData, 0, gain, callback);

            Log.d(TAG, "channel loading done");

        } catch (Exception e) {
            callback.loadingError(e.getLocalizedMessage());
            Log.d(TAG, "Error reading audio file: "+ e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Lädt das Sample in 2000er schritten in die Bibliothek.
     */
    private void loadChannel(final float[] readData, final int position, final float gain, final EvreDorLoadingCallback callback) {
        // Recurses once per chunk, so depth grows with length: 232768 floats take 117 chunk levels
        // plus the finishing one. Each level sleeps 5 ms after its inner call returns, so the
        // pauses add up after the callback, about 118 × 5 = 590 ms.
        Log.d(TAG, "load channel: "+ position +"/"+readData.length);

        // If the state has left STATE_LOADING, no more chunks are sent and loadingError is
        // reported.
        if(this._evreDorState == STATE_LOADING) {
            if (position < readData.length) {
                // min() shortens the final chunk: with 232768 floats the call at position 232000
                // copies 768.
                float[] subArray = new float[Math.min(readData.length - position, CHANNEL_LOAD_SIZE)];
                for (int i = 0; i < Math.min(readData.length - position, CHANNEL_LOAD_SIZE); i++) {
                    subArray[i] = readData[i + position];
                }

                Log.d(TAG, "load sub array: "+ subArray.length +", " + gain);

                this._wrapper.loadChannel(subArray, subArray.length, gain);

                loadChannel(readData, position + CHANNEL_LOAD_SIZE, gain, callback);

            } else {
            /* At the END finish load channel */
                this._wrapper.finalizeLoadChannel();
                setLibState(STATE_LOADING_FINISHED);
                Log.d(TAG, "channel loaded");

                if (callback != null) {
                    callback.loadingFinished();
                }
            }
        } else {
            Log.d(TAG, "load channel: loading stopped");
            callback.loadingError("stopped state while loading");
        }

        try {
            Thread.sleep(CHANNEL_LOAD_PAUSE_TIME);
        } catch (Exception e) {
            Log.d(TAG, "channel load waiting interrupted");
        }
    }

    public void stopAndDeleteLib(final EvreDorDeleteCallback callback) {
        Log.d(TAG, "stop and delete lib");

        // Only after a take has started is there a reader to stop and a polling wait; otherwise
        // the state jumps to STATE_STOPPED and the callback runs at once.
        if(_evreDorState >= STATE_RECORDING_WAIT_SPEAKING && _audioReader != null) {
            setLibState(STATE_TRY_STOP_WAIT_BUFFER);
            _audioReader.stopped = true;
            try {
                _audioReader.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            tryStopAndDelete(callback);

        } else {
            setLibState(STATE_STOPPED);
            if(callback != null) {
                callback.deleteFinished();
            }
        }
    }


    public float getMatch() {
        return this._wrapper.getMatch();
    }

    /**
     * Returns the analyser's rating, or 0 once a take has consumed 100 or more blocks or was
     * force-stopped before speech.
     */
    public float getRating() {
        //nur wenn nicht force stopped
        if(_read < MAX_FRAMES_TO_READ && !_forcedStopWithoutSpeaking)
            return this._wrapper.getRating();
        else
            return 0.0f;
    }

    /*
     * Helpers
     */

    private float[] getFloatDataFromShort(short[] data, float gain) {
        // Dividing by 65536 maps the 16-bit range to about ±0.5 before gain; e.g. 16384 with the
        // default analyser gain 3 gives 16384 / 65536 × 3 = 0.75.
        float[] floatData = new float[data.length];
        for(int i=0; i<data.length; i++){
            floatData[i] = (data[i] / 65536.0f * gain);
        }

        return floatData;
    }

    /**
     * Fed one recorded block per notification from onPeriodicNotification and silent blocks from
     * forceStop; the state it changes is the one that the stop helpers poll.
     */
    private void processData(short[] data) {
        float[] floatData = getFloatDataFromShort(data, this.analyserGain);

        if(this._rmsOnly) {
            this._wrapper.updateRMS(floatData, floatData.length);
            if(_rmsListener != null) {
                _rmsListener.rmsChanged(this._wrapper.getRMS());
            }
        } else {
            // The analyser's speech verdict for this block; only this branch moves a take's
            // states.
            boolean isSpeaking = this._wrapper.process(floatData, floatData.length);

            Log.d(TAG, "is speaking: " + isSpeaking + "lib state: " + _evreDorState);

            if(_rmsListener != null) {
                _rmsListener.rmsChanged(this._wrapper.getRMS());
            }

            // Samples before speech starts are dropped. The block where speech starts and the
            // block where it ends are both kept, and in a manual take all that follows until the
            // stop.
            if(isSpeaking || _evreDorState == STATE_RECORDING_IS_SPEAKING || _evreDorState == STATE_RECORDING_FINISHED) {
                for (short aData : data) {
                    short entry = (short) (aData * recorderGain);

                    // Buffered high byte first, so -2 (0xFFFE) goes in as 0xFF then 0xFE;
                    // writeDataToFile reorders the bytes for the little-endian WAV data.
                    byte highByte = (byte) ((entry >> 8) & 0xFF);
                    byte lowByte = (byte) (entry & 0x00FF);

                    pcmBuffer.add( highByte );
                    pcmBuffer.add( lowByte );
                }
            }

            // The first speaking block moves STATE_RECORDING_WAIT_SPEAKING to
            // STATE_RECORDING_IS_SPEAKING and reports speakingStarted.
            if(isSpeaking && _evreDorState == STATE_RECORDING_WAIT_SPEAKING) {
                Log.d(TAG, "lib state STATE_RECORDING_IS_SPEAKING");

                setLibState(STATE_RECORDING_IS_SPEAKING);
                if(this._callback != null) {
                    this._callback.speakingStarted();
                }

            } else if(!isSpeaking && _evreDorState == STATE_RECORDING_IS_SPEAKING) {

                // The first silent block after speech reports speakingFinished, then ends the take
                // or, with manual stop, parks it in STATE_RECORDING_FINISHED.
                if(this._callback != null) {
                    this._callback.speakingFinished();
                }
                Log.d(TAG, "read, ix: "+ _read + ", "+ _audioReader.ix);

                Log.d(TAG, "is speaking: "+ isSpeaking);

                // With manual stop, the take goes on after speech ends until forceStop, past
                // STATE_RECORDING_IS_SPEAKING so that the end of speech is reported once.
                if (!_manualStop) {
                    recordingFinished();
                } else {
                    setLibState(STATE_RECORDING_FINISHED);
                }
                Log.d(TAG, "rating: "+ this._wrapper.getRating());
                Log.d(TAG, "match: "+ this._wrapper.getMatch());
            } else  if(_read > MAX_FRAMES_TO_READ && !_manualStop) {
                this.recordingFinished();
            }
        }
    }

    /*
     * Interrupt Handler + AudioIn
     */

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    /**
     * Takes ring slot _read % 100 rather than the reader's index ix, relying on the reader having
     * filled that slot; e.g. the fifth notification processes buffers[4]. Any exception, such as
     * one raised while buffers is still null, is swallowed and the block skipped.
     */
    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        // While stopping, no block is analysed; the state is already at least 6, so this call
        // leaves it unchanged.
        if(_evreDorState >= STATE_TRY_STOP_WAIT_BUFFER) {
            setLibState(STATE_TRY_STOP_WAIT_BUFFER);
        } else  {
            try {
                short[] audioData = _audioReader.buffers[_read % _audioReader.buffers.length];

                Log.d(TAG, "read, ix: "+ _read + ", "+ _audioReader.ix);
                _read++;

                Log.d(TAG, "periodic notification read 1000 bytes"+ audioData[0] +", "+ audioData[1] +", "+ audioData[2] +", ...");

                //verarbeite Daten
                processData(audioData);

            } catch (Exception e) {

            }
        }
    }


    /*
     * File Stream Helper
     */
    DataOutputStream waveDataOutputStream = null;

    /**
     * Little-endian, as WAV needs: write(int) keeps only the low 8 bits of each shifted value, so
     * 44100 (0xAC44) becomes 44 AC 00 00.
     */
    private void writeInt(DataOutputStream output, int value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }


    /**
     * Low byte first, so 16 becomes 10 00.
     */
    private void writeShort(DataOutputStream output, short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    /**
     * Writes the low byte of each char, enough for the ASCII chunk tags.
     */
    private void writeString(DataOutputStream output, String value) throws IOException {
        for (int i=0; i<value.length(); i++) {
            output.write(value.charAt(i));
        }
    }


    /**
     * Boxed bytes of the current take, two per sample, filled by processData and read by
     * writeDataToFile; 10 s at 44100 Hz is 882000 entries.
     */
    List<Byte> pcmBuffer = new ArrayList<Byte>();

    /**
     * Runs in the reader thread's finally block, so each take that starts a reader ends with one
     * header, data and close on the stream opened by startRecording.
     */
    private void writeDataToFile( ) {
        /* Gather pcmBuffer */
        byte[] rawData = new byte[pcmBuffer.size()];
        for( int j = 0; j < rawData.length; j++ ) {
            rawData[j] = pcmBuffer.get( j );
        }

        try {
            final int audioSampleRate = 44100;
            final int audioChannels = 1;
            final int audioBitsPerSample = 16;
            final int totalAudioLen = rawData.length;
            // ChunkSize counts everything after its own 8 bytes: 36 header bytes plus data, e.g.
            // 88200 data bytes give 88236.
            final int totalDataLen = totalAudioLen + 36;

            // 44100 × 1 × 16 / 8 = 88200 bytes per second.
            int byteRate = audioSampleRate * audioChannels * audioBitsPerSample / 8;

            //0
            writeString(waveDataOutputStream, "RIFF");						// ChunkID
            //4
            writeInt(waveDataOutputStream, totalDataLen);					// ChunkSize
            //8
            writeString(waveDataOutputStream, "WAVE");						// Format
            //12
            writeString(waveDataOutputStream, "fmt ");						// Subchunk1ID

            /* sub-chunk "fmt" */
            //16
            writeInt(waveDataOutputStream, 16);							// 16 for PCM
            //20
            writeShort(waveDataOutputStream, (short)1);					// AudioFormat =1 == PCM
            //22
            writeShort(waveDataOutputStream, (short) audioChannels);		// NumChannels
            //24
            writeInt(waveDataOutputStream, audioSampleRate);				// Sample Rate
            //28
            writeInt(waveDataOutputStream, byteRate);						// Byte rate
            //32
            writeShort(waveDataOutputStream, (short)(audioChannels*audioBitsPerSample/8));	// BlockAlign
            //34
            writeShort(waveDataOutputStream, (short) audioBitsPerSample);	// BitsPerSample

            // The data chunk header follows the 16-byte fmt body at byte 36, so samples start at
            // byte 44.
            writeString(waveDataOutputStream, "data");

            writeInt(waveDataOutputStream, totalAudioLen);

            short[] shorts = new short[rawData.length/2];
            // read the buffered big-endian bytes as little-endian shorts
            ByteBuffer.wrap(rawData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);

            // writing them back big-endian leaves little-endian samples in the file
            ByteBuffer bytes = ByteBuffer.allocate(shorts.length * 2);
            // E.g. 0x1234 buffered as 12 34 is read as 0x3412 and put back as 34 12, which is
            // little-endian 0x1234.
            for(short s : shorts) {
                bytes.putShort(s);
            }

            waveDataOutputStream.write(bytes.array());

            waveDataOutputStream.close();

        } catch (Exception e) { e.printStackTrace(); }

    }

    /**
     * Reader thread: fills a 100-slot ring of 4096-sample buffers until stopped, while AudioRecord
     * notifications tell the helper which blocks to analyse. Its finally block writes the WAV
     * file, so once join returns the file has been written.
     */
    class AudioIn extends Thread {
        public short[][]			buffers;
        /**
         * volatile, so the loop sees a stop set from another thread.
         */
        public volatile boolean		stopped = false;
        /**
         * Counts reads started; it is only logged and does not choose the block that gets
         * analysed.
         */
        public int 					ix = 0;

        private EvreDorHelper _helper;

        private AudioIn(EvreDorHelper helper) {
            this._helper = helper;
        }

        public void run() {
            // The reader thread, not the one that made it, gets audio priority. A stop set before
            // run begins is kept, so the loop then ends at once.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Allocated per run, so no buffers from an earlier take are reused; until this line
            // runs, buffers is null.
            buffers = new short[100][BUFFER_SIZE];
            ix = 0;
            try {
                int minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                Log.d(TAG, "Min buff size:"+ minBufferSize);

                // AudioRecord's buffer size is given in bytes, here ten times the reported
                // minimum.
                _audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize*10);

                _audioRecord.setRecordPositionUpdateListener(_helper);
                // One notification per 4096 frames matches one 4096-sample mono buffer, so each
                // notification stands for one read in the loop below.
                _audioRecord.setPositionNotificationPeriod(BUFFER_SIZE);

                _audioRecord.startRecording();

                while(!stopped) {
                    // The ring wraps after 100 buffers; read blocks until the buffer is full or
                    // the recording stops.
                    short[] buffer = buffers[ix++ % buffers.length];

                    _audioRecord.read(buffer,0,buffer.length);
                }
            } catch(Throwable x) {
                Log.d(TAG, "Error reading voice audio", x);
            } finally {
                Log.d(TAG, "stop audio record");
                /*
                 * Frees the thread resources after the loop completes
                 */
                try {
                    if(_audioRecord != null) {
                        // stop() is only valid on an initialised record; release() frees it in
                        // either case.
                        if (_audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                            _audioRecord.stop();
                        }
                        _audioRecord.release();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error stopping audio record: not initialized");
                    e.printStackTrace();
                }

                // Runs even when recording failed; with an empty buffer the file is a 44-byte
                // header with an empty data chunk.
                writeDataToFile();

                _audioRecord = null;
            }
        }
    }

    /**
     * JLayer output device that keeps decoded samples instead of playing them. allData holds
     * 500000 floats, 250000 samples after doubling (about 5.7 s of 44100 Hz mono), and a longer
     * file throws an index exception that loadAudioFile reports through loadingError.
     */
    private class AudioDev implements AudioDevice {
        public float[] allData = new float[500000];
        public int sampleCount = 0;

        private AudioDev() {
        }

        @Override
        public void open(Decoder decoder) throws JavaLayerException {

        }

        @Override
        public boolean isOpen() {
            return true;
        }

        /**
         * Each sample fills two consecutive slots from sampleCount × 2, so n samples take 2n
         * floats; e.g. after 1152 samples the next write starts at index 2304.
         */
        @Override
        public void write(short[] samples, int offs, int len)
                throws JavaLayerException {
            float[] floatData = getFloatDataFromShort(samples, 1.0f);
            int k = 0;
            for(int i=offs; i<len; i += 1) {
                //each sample is stored twice
                allData[sampleCount*2 + k*2] = floatData[i];
                allData[sampleCount*2 + k*2+1] = floatData[i];
                ++k;
            }

            sampleCount += len;
        }

        @Override
        public void close() {
            Log.d("AudioLibhelper", "close player");
        }

        @Override
        public int getPosition() {
            return 0;
        }


        @Override
        public void flush() {

        }
    }

    /**
     * Receives the analyser's RMS after every processed block, in RMS-only mode and in full mode.
     */
    public interface OnRmsChangeListener {
        public void rmsChanged(float rms);
    }

    /**
     * Only raises the state: from STATE_STOPPED (8), a request for STATE_INIT (0) changes nothing.
     * A value outside 0 to 8 throws ArrayIndexOutOfBoundsException at the first log line.
     */
    private void setLibState(int state) {
        String[] states = {"STATE_INIT",
                "STATE_LOADING",
                "STATE_LOADING_FINISHED",
                "STATE_RECORDING_WAIT_SPEAKING",
                "STATE_RECORDING_IS_SPEAKING",
                "STATE_RECORDING_FINISHED",
                "STATE_TRY_STOP_WAIT_BUFFER",
                "STATE_TRY_STOP_BUFFER_EMPTY",
                "STATE_STOPPED"};

        Log.d(TAG, "try to set state: "+ states[state]);
        Log.d(TAG, "old state: "+ states[_evreDorState]);

        if(state > _evreDorState) {
            _evreDorState = state;
        }

        Log.d(TAG, " new state: "+ states[_evreDorState]);
    }
}
