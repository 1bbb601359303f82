package com.brarilia.mavapi;

/**
 * Result of an update run of {@link Updater} and of each of its module steps.
 */
public enum UpdaterResult {
    DONE,
    UP_TO_DATE,
    ERROR_BAD_CONFIGURATION,
    ERROR_USER_ABORT,
    ERROR_VALIDATION,
    ERROR_SSL_PINNING_FAILED,
    ERROR_DOWNLOAD,
    ERROR_PARSE,
    ERROR_BACKUP,
    ERROR_INITIALIZATION_REQUIRED,
    ERROR_INTERNAL,
    ERROR_INVALID_LICENSE,
    ERROR_INCOMPATIBLE_VDF,
    ERROR_INVALID_VDF,
    ERROR_INVALID_ENGINE,
    ERROR_UPDATE_DURING_SCAN
}
