package com.brarilia.mavapi.update;

import java.io.IOException;

/**
 * Content of the update that doesn't pass its checks: the integrity of an info file, or the size
 * or checksum of a downloaded file.
 */
public class FailedValidationException extends IOException {
    public FailedValidationException(String message) {
        super(message);
    }
}
