package com.evredor;

public class EvreDorWrapper {

    public native void initAnalyserLib();
    public native void destroyAnalyserLib();

    public native float prepareLoadChannel();
    public native void loadChannel(float[] data, int length, float gain);
    public native void finalizeLoadChannel();

    public native void restartRecording();

    public native boolean process(float[] data, int length);
    public native void updateRMS(float[] data, int length);

    public native float getRMS();

    public native float getRating();
    public native float getMatch();


    static {
        // Loads libEvreDor.so when the class initialises. If it is missing, UnsatisfiedLinkError
        // is thrown and no helper can be built.
        System.loadLibrary("EvreDor");
    }
}
