package com.brarilia.mavapi.update;

/**
 * Integrity check of the native engine library; it throws {@link UnsatisfiedLinkError} while the
 * library is not loaded.
 */
public class SecurityCheck {
    private SecurityCheck() {
    }

    public static native boolean checkIntegrity(String path);
}
