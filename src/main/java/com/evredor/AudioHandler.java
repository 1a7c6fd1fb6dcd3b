/*
 * Cordova plugin that turns JavaScript action names into calls on one shared EvreDorHelper, which
 * records audio, loads a reference file and takes gain settings. execute dispatches on the action
 * string and replies through that call's CallbackContext, usually only after the helper reports
 * its init state again. Speaking events and RMS levels go instead to the long-lived context stored
 * by setRmsCallback, which is shared with rmsChanged. onDestroy and onReset release the helper.
 */
package com.evredor;

import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioHandler extends CordovaPlugin implements EvreDorHelper.OnRmsChangeListener {

    public static String TAG = "AudioHandler";

    /**
     * Null until createLib runs, and replaced by a new helper each time createLib is called.
     */
    EvreDorHelper evreDor;

    /**
     * Context from the latest setRmsCallback call; while it is null, RMS and speaking events are
     * logged or dropped and never reach JavaScript.
     */
    CallbackContext rmsCallback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Never reassigned, so the anonymous callbacks below can capture it; every reply from this
        // method carries OK.
        PluginResult.Status status = PluginResult.Status.OK;
        // Returning false tells Cordova the action name is unknown; each branch here sets it to
        // true, even when its work fails later.
        boolean success = false;

        if (action.equals("startRecordingAudio")) {

            String recFile = stripFileProtocol(args.getString(0));
            boolean stopManual = args.getBoolean(1);

            Log.d(TAG, "start recording with file: " + recFile + "  manual Stop: " + stopManual);

            // Set before startRecording so no event from this recording is missed; a new call
            // replaces the callbacks of any earlier recording.
            evreDor.setCallback(new EvreDorHelper.EvreDorCallback() {
                @Override
                public void speakingFinished() {
                    Log.d(TAG, "speaking finished callback");

                    if (rmsCallback != null) {

                        JSONObject data = new JSONObject();
                        try {
                            data.put("status", "finishedSpeaking");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        PluginResult result = new PluginResult(status, data);
                        // Keeping the callback leaves rmsCallback open, so later events can still
                        // be sent through it.
                        result.setKeepCallback(true);
                        rmsCallback.sendPluginResult(result);
                    }
                }

                @Override
                public void speakingStarted() {
                    Log.d(TAG, "speaking started callback");

                    if (rmsCallback != null) {
                        JSONObject data = new JSONObject();
                        try {
                            data.put("status", "startedSpeaking");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        PluginResult result = new PluginResult(status, data);
                        result.setKeepCallback(true);
                        rmsCallback.sendPluginResult(result);
                    }
                }

                @Override
                public void recordingFinished() {
                    Log.d(TAG, "recording finished callback");

                    // Read now into a final local so the init callback, which runs later, can
                    // report it.
                    final float rating = evreDor.getRating();

                    // The rating reaches JavaScript only after the helper finishes
                    // re-initialising; success() ends this call's callback.
                    evreDor.setInitState(new EvreDorHelper.EvreDorInitCallback() {
                        @Override
                        public void initFinished() {
                            Log.d("AudioHelper", "Init finished");

                            JSONObject data = new JSONObject();
                            try {
                                data.put("rating", rating);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            callbackContext.success(data);
                        }
                    });

                }
            });
            evreDor.startRecording(recFile, stopManual);
            success = true;
        } else if (action.equals("stopRecordingAudio")) {
            // Order is stop, then re-init, then an empty OK reply, so JavaScript hears back only
            // once the helper is ready again.
            evreDor.forceStop(new EvreDorHelper.EvreDorStopCallback() {
                @Override
                public void stopFinished() {
                    Log.d("AudioHelper", "stop finished");

                    evreDor.setInitState(new EvreDorHelper.EvreDorInitCallback() {
                        @Override
                        public void initFinished() {
                            Log.d("AudioHelper", "init finished (after stop)");

                            callbackContext.sendPluginResult(new PluginResult(status, ""));
                        }
                    });

                }
            });
            success = true;
        } else if (action.equals("startPlayingAudio")) {


            success = true;
        } else if (action.equals("loadReferenceFile")) {

            final String path = stripFileProtocol(args.getString(0));

            // Loading runs on Cordova's thread pool instead of the thread that called execute;
            // exactly one of the two callbacks answers JavaScript.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {

                    evreDor.loadAudioFile(path, new EvreDorHelper.EvreDorLoadingCallback() {
                        @Override
                        public void loadingFinished() {
                            Log.d("AudioHelper", "loading finished success");
                            callbackContext.sendPluginResult(new PluginResult(status, ""));

                        }

                        @Override
                        public void loadingError(String error) {
                            Log.d("AudioHelper", "loading finished error: " + error);
                            callbackContext.error(error);

                        }
                    });
                }
            });

            success = true;
        } else if (action.equals("createLib")) {

            // A failure here is reported through error(), yet success stays true, so Cordova still
            // treats the action as handled.
            try {
                // Every other action except setRmsCallback uses evreDor, so this action has to
                // run first.
                evreDor = new EvreDorHelper(cordova.getActivity().getApplicationContext());
                evreDor.setOnRmsChangeListener(this);

                evreDor.setInitState(new EvreDorHelper.EvreDorInitCallback() {
                    @Override
                    public void initFinished() {
                        // library is ready
                        callbackContext.sendPluginResult(new PluginResult(status, ""));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
            success = true;

        } else if (action.equals("pausePlayingAudio")) {
            success = true;
        } else if (action.equals("setAnalyserGain")) {

            // The JavaScript number is narrowed to float and passed on with no range check.
            float gain = (float) args.getDouble(0);
            evreDor.setAnalyserGain(gain);
            success = true;
        } else if (action.equals("setRecorderGain")) {
            float gain = (float) args.getDouble(0);
            evreDor.setRecorderGain(gain);
            success = true;
        } else if (action.equals("setRmsCallback")) {
            // No reply is sent now; the context stays usable only because every later result sets
            // keepCallback.
            rmsCallback = callbackContext;
            success =true;
        }

        return success;
    }

    private String stripFileProtocol(String fileUrl) {
        // Removes a leading 'file://' so the rest can be used as a plain path.
        if (fileUrl.startsWith("file://")) {
            return Uri.parse(fileUrl).getPath();
        }

        // Strings without that prefix, such as "/sdcard/a.wav", come back unchanged.
        return fileUrl;
    }

    @Override
    public void rmsChanged(float rms) {

        // clip rms to [0, 1]
        float clippedRms = Math.max(Math.min(rms, 1), 0);

        // With the clip above, 1.4 becomes 1, -0.2 becomes 0 and 0.35 stays 0.35, so JavaScript
        // always receives a value in [0, 1].
        if (rmsCallback != null) {
            Log.d(TAG, "rms callback: " + clippedRms);


            JSONObject data = new JSONObject();
            try {
                data.put("rms", clippedRms);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PluginResult result = new PluginResult(PluginResult.Status.OK, data);
            // Kept so that this and every later RMS value go to the same JavaScript listener.
            result.setKeepCallback(true);
            rmsCallback.sendPluginResult (result);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Reached when the plugin is torn down before createLib ever ran, so there is no helper to
        // release.
        if (evreDor == null) {
            return;
        }
        // The delete callback is empty, so this method returns without waiting for the helper to
        // finish.
        evreDor.stopAndDeleteLib(new EvreDorHelper.EvreDorDeleteCallback() {
            @Override
            public void deleteFinished() {
            }
        });
    }

    @Override
    public void onReset() {
        // A reset uses the same teardown as destroy.
        this.onDestroy();
    }

}
