// Stand-in for the face SDK's engine (com.arcsoft.face.FaceEngine; the SDK is proprietary and
// served by no registry). It works on the pixels it is given (see FacePixels): detectFaces finds
// the regions that differ from the surrounding colour, extractFaceFeature describes a face by
// scale- and quarter-turn-invariant statistics, compareFaceFeature scores two features 0..1, and
// processIr/getIrLiveness judge IR liveness from the face's texture and contrast. An engine
// initialises only while the SDK is activated, which it reads from the activation file that a
// provisioned terminal carries in its files dir (ACTIVE_FILE, a properties text holding
// "status=activated"); nothing in the app writes that file.
package com.arcsoft.face;

import android.content.Context;
import android.graphics.Rect;

import com.arcsoft.face.enums.ExtractType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FaceEngine {
    /** Image formats. */
    public static final int CP_PAF_NV21 = 1;
    public static final int CP_PAF_BGR24 = 2;

    /** Functions an engine is made with (combined as a mask in init). */
    public static final int ASF_FACE_DETECT = 0x1;
    public static final int ASF_FACE_RECOGNITION = 0x2;
    public static final int ASF_IR_LIVENESS = 0x4;

    /** The activation file, relative to the app's files dir. */
    public static final String ACTIVE_FILE = "arcsoft/ActiveFile.dat";

    private static final String VERSION = "1.0 (stand-in)";
    private static final float DEFAULT_IR_THRESHOLD = 0.5f;

    private boolean initialised;
    private int functions;
    private int maxFaces;
    private float irThreshold = DEFAULT_IR_THRESHOLD;
    private final List<LivenessInfo> irResults = new ArrayList<>();

    public FaceEngine() {
    }

    /** 0 when the activation file is present and says the SDK is activated. */
    public static int getActiveFileInfo(Context context, ActiveFileInfo activeFileInfo) {
        if (context == null || activeFileInfo == null) return ErrorInfo.MERR_INVALID_PARAM;
        File file = new File(context.getFilesDir(), ACTIVE_FILE);
        if (!file.isFile()) return ErrorInfo.MERR_ACTIVE_FILE_MISSING;
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            return ErrorInfo.MERR_ACTIVE_FILE_INVALID;
        }
        return "activated".equals(properties.getProperty("status"))
                ? ErrorInfo.MOK : ErrorInfo.MERR_ACTIVE_FILE_INVALID;
    }

    public static int getVersion(VersionInfo versionInfo) {
        if (versionInfo == null) return ErrorInfo.MERR_INVALID_PARAM;
        versionInfo.setVersion(VERSION);
        return ErrorInfo.MOK;
    }

    /** Makes the engine ready for the functions in combinedMask; refused unless activated. */
    public synchronized int init(Context context, int maxFaceNum, int combinedMask) {
        if (context == null || maxFaceNum < 1 || combinedMask == 0) return ErrorInfo.MERR_INVALID_PARAM;
        if (initialised) return ErrorInfo.MERR_BAD_STATE;
        if (getActiveFileInfo(context, new ActiveFileInfo()) != ErrorInfo.MOK) {
            return ErrorInfo.MERR_NOT_ACTIVATED;
        }
        functions = combinedMask;
        maxFaces = maxFaceNum;
        initialised = true;
        return ErrorInfo.MOK;
    }

    public synchronized int unInit() {
        if (!initialised) return ErrorInfo.MERR_BAD_STATE;
        initialised = false;
        irResults.clear();
        return ErrorInfo.MOK;
    }

    public synchronized int detectFaces(byte[] data, int width, int height, int format,
            List<FaceInfo> faceInfoList) {
        int state = check(ASF_FACE_DETECT);
        if (state != ErrorInfo.MOK) return state;
        if (faceInfoList == null) return ErrorInfo.MERR_INVALID_PARAM;
        FacePixels.Image image = image(data, width, height, format);
        if (image == null) return ErrorInfo.MERR_INVALID_PARAM;
        faceInfoList.clear();
        for (int[] box : FacePixels.detect(image, maxFaces)) {
            faceInfoList.add(new FaceInfo(new Rect(box[0], box[1], box[2], box[3]), FaceInfo.ORIENT_UP));
        }
        return ErrorInfo.MOK;
    }

    /**
     * Writes the feature of the face in faceInfo's box. Enrolment and recognition give the same
     * kind of feature; the mask argument (whether the face is masked) does not change it.
     */
    public synchronized int extractFaceFeature(byte[] data, int width, int height, int format,
            FaceInfo faceInfo, ExtractType extractType, int mask, FaceFeature feature) {
        int state = check(ASF_FACE_RECOGNITION);
        if (state != ErrorInfo.MOK) return state;
        if (faceInfo == null || faceInfo.getRect() == null || extractType == null || feature == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        FacePixels.Image image = image(data, width, height, format);
        if (image == null) return ErrorInfo.MERR_INVALID_PARAM;
        Rect r = faceInfo.getRect();
        float[] values = FacePixels.feature(image, new int[] {r.left, r.top, r.right, r.bottom});
        if (values == null) return ErrorInfo.MERR_LOW_CONFIDENCE;
        feature.setFeatureData(FacePixels.serialise(values));
        return ErrorInfo.MOK;
    }

    public synchronized int compareFaceFeature(FaceFeature feature1, FaceFeature feature2,
            FaceSimilar faceSimilar) {
        int state = check(ASF_FACE_RECOGNITION);
        if (state != ErrorInfo.MOK) return state;
        if (feature1 == null || feature2 == null || faceSimilar == null) return ErrorInfo.MERR_INVALID_PARAM;
        float[] a = FacePixels.deserialise(feature1.getFeatureData());
        float[] b = FacePixels.deserialise(feature2.getFeatureData());
        if (a == null || b == null) return ErrorInfo.MERR_INVALID_PARAM;
        faceSimilar.setScore(FacePixels.similarity(a, b));
        return ErrorInfo.MOK;
    }

    public synchronized int setLivenessParam(LivenessParam livenessParam) {
        if (livenessParam == null || livenessParam.irThreshold < 0 || livenessParam.irThreshold > 1) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        irThreshold = livenessParam.irThreshold;
        return ErrorInfo.MOK;
    }

    /** Judges each face of an IR frame; getIrLiveness then reads the judgements. */
    public synchronized int processIr(byte[] data, int width, int height, int format,
            List<FaceInfo> faceInfoList, int combinedMask) {
        int state = check(ASF_IR_LIVENESS);
        if (state != ErrorInfo.MOK) return state;
        if ((combinedMask & ASF_IR_LIVENESS) == 0 || faceInfoList == null || faceInfoList.isEmpty()) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        FacePixels.Image image = image(data, width, height, format);
        if (image == null) return ErrorInfo.MERR_INVALID_PARAM;
        irResults.clear();
        for (FaceInfo face : faceInfoList) {
            Rect r = face.getRect();
            int liveness;
            if (r.width() < FacePixels.MIN_FACE || r.height() < FacePixels.MIN_FACE) {
                liveness = LivenessInfo.UNKNOWN;
            } else {
                float score = FacePixels.irLivenessScore(image, new int[] {r.left, r.top, r.right, r.bottom});
                liveness = score >= irThreshold ? LivenessInfo.ALIVE : LivenessInfo.NOT_ALIVE;
            }
            irResults.add(new LivenessInfo(liveness));
        }
        return ErrorInfo.MOK;
    }

    public synchronized int getIrLiveness(List<LivenessInfo> livenessInfoList) {
        int state = check(ASF_IR_LIVENESS);
        if (state != ErrorInfo.MOK) return state;
        if (livenessInfoList == null) return ErrorInfo.MERR_INVALID_PARAM;
        livenessInfoList.clear();
        livenessInfoList.addAll(irResults);
        return ErrorInfo.MOK;
    }

    private int check(int function) {
        if (!initialised) return ErrorInfo.MERR_BAD_STATE;
        return (functions & function) == 0 ? ErrorInfo.MERR_FUNCTION_NOT_ENABLED : ErrorInfo.MOK;
    }

    private static FacePixels.Image image(byte[] data, int width, int height, int format) {
        if (format == CP_PAF_NV21) return FacePixels.fromNv21(data, width, height);
        if (format == CP_PAF_BGR24) return FacePixels.fromBgr24(data, width, height);
        return null;
    }
}
