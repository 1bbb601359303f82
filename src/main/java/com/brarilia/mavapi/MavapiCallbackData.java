package com.brarilia.mavapi;

/**
 * A file to scan; the native engine fills in the detection name, or the error code, before it
 * calls the scanner listener back.
 */
public class MavapiCallbackData {
    private final String filePath;
    private int errorCode = 0;
    // Set by the native scan; null when nothing was detected
    private String detectionName = null;

    public MavapiCallbackData(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDetectionName() {
        return detectionName;
    }
}
