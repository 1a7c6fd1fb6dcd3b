/*
 * libEvreDor: the native analyser behind com.evredor.EvreDorWrapper.
 *
 * Mono input at 44100 Hz is cut into frames of 512 samples; a frame whose RMS reaches VOICED_RMS is
 * voiced. Speech starts with a voiced frame and ends after HANGOVER_SAMPLES of unvoiced frames.
 * While speech goes on, each frame's RMS is added to the take's envelope; the reference gets the
 * same envelope when it is loaded, and a take is rated by comparing the two.
 * The Java object holds no handle, so the library keeps one analyser.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define FRAME_SIZE 512
#define VOICED_RMS 0.02f
#define HANGOVER_SAMPLES 16384

typedef struct {
    float *data;
    int length;
    int capacity;
} Buffer;

typedef struct {
    Buffer reference;
    Buffer referenceEnvelope;
    Buffer takeEnvelope;
    float frame[FRAME_SIZE];
    int frameFill;
    int speaking;
    int unvoicedSamples;
    float rms;
} Analyser;

static Analyser *analyser = NULL;

static void append(Buffer *buffer, float value) {
    if (buffer->length == buffer->capacity) {
        buffer->capacity = buffer->capacity ? buffer->capacity * 2 : 4096;
        buffer->data = realloc(buffer->data, sizeof(float) * buffer->capacity);
    }
    buffer->data[buffer->length++] = value;
}

static float rmsOf(const float *data, int length) {
    double sum = 0;
    for (int i = 0; i < length; i++) {
        sum += (double) data[i] * data[i];
    }
    return length > 0 ? (float) sqrt(sum / length) : 0.0f;
}

static void freeAnalyser(void) {
    if (analyser != NULL) {
        free(analyser->reference.data);
        free(analyser->referenceEnvelope.data);
        free(analyser->takeEnvelope.data);
        free(analyser);
        analyser = NULL;
    }
}

static void restartTake(void) {
    analyser->takeEnvelope.length = 0;
    analyser->frameFill = 0;
    analyser->speaking = 0;
    analyser->unvoicedSamples = 0;
}

/* Runs one full frame through the speech state. */
static void processFrame(void) {
    float frameRms = rmsOf(analyser->frame, FRAME_SIZE);
    if (frameRms >= VOICED_RMS) {
        if (!analyser->speaking) {
            analyser->speaking = 1;
            analyser->takeEnvelope.length = 0;
        }
        analyser->unvoicedSamples = 0;
    } else if (analyser->speaking) {
        analyser->unvoicedSamples += FRAME_SIZE;
        if (analyser->unvoicedSamples >= HANGOVER_SAMPLES) {
            analyser->speaking = 0;
        }
    }
    if (analyser->speaking) {
        append(&analyser->takeEnvelope, frameRms);
    }
}

/* First and last voiced frame of an envelope; 0 when it has none. */
static int voicedSpan(const Buffer *envelope, int *first) {
    int last = -1;
    *first = -1;
    for (int i = 0; i < envelope->length; i++) {
        if (envelope->data[i] >= VOICED_RMS) {
            if (*first < 0) {
                *first = i;
            }
            last = i;
        }
    }
    return last < 0 ? 0 : last - *first + 1;
}

/* Correlation of the take's voiced envelope, stretched to the reference's, with the reference's. */
static float match(int *takeSpan, int *referenceSpan) {
    int takeFirst, referenceFirst;
    *takeSpan = analyser ? voicedSpan(&analyser->takeEnvelope, &takeFirst) : 0;
    *referenceSpan = analyser ? voicedSpan(&analyser->referenceEnvelope, &referenceFirst) : 0;
    if (*takeSpan == 0 || *referenceSpan == 0) {
        return 0.0f;
    }
    const float *take = analyser->takeEnvelope.data + takeFirst;
    const float *reference = analyser->referenceEnvelope.data + referenceFirst;
    int n = *referenceSpan;
    double sumT = 0, sumR = 0, sumTT = 0, sumRR = 0, sumTR = 0;
    for (int i = 0; i < n; i++) {
        double position = n > 1 ? (double) i * (*takeSpan - 1) / (n - 1) : 0;
        int index = (int) position;
        double fraction = position - index;
        double t = take[index];
        if (index + 1 < *takeSpan) {
            t += fraction * (take[index + 1] - take[index]);
        }
        double r = reference[i];
        sumT += t;
        sumR += r;
        sumTT += t * t;
        sumRR += r * r;
        sumTR += t * r;
    }
    double varianceT = sumTT - sumT * sumT / n;
    double varianceR = sumRR - sumR * sumR / n;
    if (varianceT <= 1e-12 || varianceR <= 1e-12) {
        /* A flat envelope matches only a flat one. */
        return varianceT <= 1e-12 && varianceR <= 1e-12 ? 1.0f : 0.0f;
    }
    double correlation = (sumTR - sumT * sumR / n) / sqrt(varianceT * varianceR);
    return (float) fmin(fmax(correlation, 0.0), 1.0);
}

JNIEXPORT void JNICALL Java_com_evredor_EvreDorWrapper_initAnalyserLib(JNIEnv *env, jobject self) {
    freeAnalyser();
    analyser = calloc(1, sizeof(Analyser));
}

JNIEXPORT void JNICALL Java_com_evredor_EvreDorWrapper_destroyAnalyserLib(JNIEnv *env, jobject self) {
    freeAnalyser();
}

JNIEXPORT jfloat JNICALL Java_com_evredor_EvreDorWrapper_prepareLoadChannel(JNIEnv *env, jobject self) {
    if (analyser != NULL) {
        analyser->reference.length = 0;
        analyser->referenceEnvelope.length = 0;
    }
    return 0.0f;
}

JNIEXPORT void JNICALL Java_com_evredor_EvreDorWrapper_loadChannel(JNIEnv *env, jobject self,
        jfloatArray data, jint length, jfloat gain) {
    if (analyser == NULL) {
        return;
    }
    jfloat *samples = (*env)->GetFloatArrayElements(env, data, NULL);
    for (int i = 0; i < length; i++) {
        append(&analyser->reference, samples[i] * gain);
    }
    (*env)->ReleaseFloatArrayElements(env, data, samples, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_evredor_EvreDorWrapper_finalizeLoadChannel(JNIEnv *env, jobject self) {
    if (analyser == NULL) {
        return;
    }
    analyser->referenceEnvelope.length = 0;
    for (int start = 0; start + FRAME_SIZE <= analyser->reference.length; start += FRAME_SIZE) {
        append(&analyser->referenceEnvelope, rmsOf(analyser->reference.data + start, FRAME_SIZE));
    }
}

JNIEXPORT void JNICALL Java_com_evredor_EvreDorWrapper_restartRecording(JNIEnv *env, jobject self) {
    if (analyser != NULL) {
        restartTake();
    }
}

JNIEXPORT jboolean JNICALL Java_com_evredor_EvreDorWrapper_process(JNIEnv *env, jobject self,
        jfloatArray data, jint length) {
    if (analyser == NULL) {
        return JNI_FALSE;
    }
    jfloat *samples = (*env)->GetFloatArrayElements(env, data, NULL);
    analyser->rms = rmsOf(samples, length);
    for (int i = 0; i < length; i++) {
        analyser->frame[analyser->frameFill++] = samples[i];
        if (analyser->frameFill == FRAME_SIZE) {
            processFrame();
            analyser->frameFill = 0;
        }
    }
    (*env)->ReleaseFloatArrayElements(env, data, samples, JNI_ABORT);
    return analyser->speaking ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_evredor_EvreDorWrapper_updateRMS(JNIEnv *env, jobject self,
        jfloatArray data, jint length) {
    if (analyser == NULL) {
        return;
    }
    jfloat *samples = (*env)->GetFloatArrayElements(env, data, NULL);
    analyser->rms = rmsOf(samples, length);
    (*env)->ReleaseFloatArrayElements(env, data, samples, JNI_ABORT);
}

JNIEXPORT jfloat JNICALL Java_com_evredor_EvreDorWrapper_getRMS(JNIEnv *env, jobject self) {
    return analyser != NULL ? analyser->rms : 0.0f;
}

JNIEXPORT jfloat JNICALL Java_com_evredor_EvreDorWrapper_getMatch(JNIEnv *env, jobject self) {
    int takeSpan, referenceSpan;
    return match(&takeSpan, &referenceSpan);
}

JNIEXPORT jfloat JNICALL Java_com_evredor_EvreDorWrapper_getRating(JNIEnv *env, jobject self) {
    int takeSpan, referenceSpan;
    float value = match(&takeSpan, &referenceSpan);
    if (value == 0.0f) {
        return 0.0f;
    }
    return value * (takeSpan < referenceSpan ? takeSpan : referenceSpan)
            / (takeSpan > referenceSpan ? takeSpan : referenceSpan);
}
