/*
 * STAND-IN for the native antivirus engine libantivirus.so, which can't be had here.
 * It implements only the native methods that MavapiScanner and SecurityCheck declare, with its own
 * plain definitions: the "*.vdf" files in the configured VDF path. A VDF file has a first line
 * "<version> <date>", then one definition a line: "<detection name> <byte pattern in hex>".
 * A file that holds a pattern is detected under its name. It reads no key file.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STUB_ENGINE_VERSION "1.0.0.0"
#define ERR_INVALID_VDF 10
#define ERR_READ_FILE 2
#define ERR_STOPPED 1

typedef struct {
    char *name;
    unsigned char *pattern;
    size_t length;
} definition;

typedef struct {
    volatile int stop;
} scanner;

static definition *definitions = NULL;
static size_t definition_count = 0;
static char vdf_version[64] = "";
static char vdf_date[64] = "";

static void free_definitions(void) {
    for (size_t i = 0; i < definition_count; i++) {
        free(definitions[i].name);
        free(definitions[i].pattern);
    }
    free(definitions);
    definitions = NULL;
    definition_count = 0;
    vdf_version[0] = vdf_date[0] = '\0';
}

/* Compares dotted versions part by part. */
static int version_compare(const char *a, const char *b) {
    while (*a || *b) {
        long x = strtol(a, (char **) &a, 10), y = strtol(b, (char **) &b, 10);
        if (x != y) return x < y ? -1 : 1;
        if (*a == '.') a++;
        if (*b == '.') b++;
        if ((*a && (*a < '0' || *a > '9')) || (*b && (*b < '0' || *b > '9'))) break;
    }
    return 0;
}

static int hex_value(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Loads one VDF file; returns 0, or -1 when it can't be read or a line is malformed. */
static int load_vdf(const char *path) {
    FILE *f = fopen(path, "r");
    if (!f) return -1;
    char line[4096], version[64], date[64];
    if (!fgets(line, sizeof line, f) || sscanf(line, "%63s %63s", version, date) != 2) {
        fclose(f);
        return -1;
    }
    if (vdf_version[0] == '\0' || version_compare(version, vdf_version) > 0) {
        strcpy(vdf_version, version);
        strcpy(vdf_date, date);
    }
    while (fgets(line, sizeof line, f)) {
        char name[1024], hex[3000];
        if (line[0] == '\n' || line[0] == '\0') continue;
        size_t hex_length;
        if (sscanf(line, "%1023s %2999s", name, hex) != 2 || (hex_length = strlen(hex)) % 2 != 0) {
            fclose(f);
            return -1;
        }
        definition d = {strdup(name), malloc(hex_length / 2), hex_length / 2};
        for (size_t i = 0; i < d.length; i++) {
            int hi = hex_value(hex[2 * i]), lo = hex_value(hex[2 * i + 1]);
            if (hi < 0 || lo < 0) {
                free(d.name);
                free(d.pattern);
                fclose(f);
                return -1;
            }
            d.pattern[i] = (unsigned char) (hi << 4 | lo);
        }
        definitions = realloc(definitions, (definition_count + 1) * sizeof(definition));
        definitions[definition_count++] = d;
    }
    fclose(f);
    return 0;
}

static jstring call_string_getter(JNIEnv *env, jobject object, const char *method) {
    jclass cls = (*env)->GetObjectClass(env, object);
    jmethodID id = (*env)->GetMethodID(env, cls, method, "()Ljava/lang/String;");
    return (jstring) (*env)->CallObjectMethod(env, object, id);
}

JNIEXPORT jint JNICALL
Java_com_brarilia_mavapi_MavapiScanner_initializeNative(JNIEnv *env, jclass cls, jobject config) {
    free_definitions();
    jstring jpath = call_string_getter(env, config, "getVDFPath");
    if (!jpath) return ERR_INVALID_VDF;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    DIR *dir = opendir(path);
    int result = 0, found = 0;
    if (dir) {
        struct dirent *entry;
        while (result == 0 && (entry = readdir(dir)) != NULL) {
            size_t n = strlen(entry->d_name);
            if (n < 4 || strcmp(entry->d_name + n - 4, ".vdf") != 0) continue;
            char file[4096];
            snprintf(file, sizeof file, "%s/%s", path, entry->d_name);
            found = 1;
            if (load_vdf(file) != 0) result = ERR_INVALID_VDF;
        }
        closedir(dir);
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!found || result != 0) {
        free_definitions();
        return ERR_INVALID_VDF;
    }
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_brarilia_mavapi_MavapiScanner_uninitializeNative(JNIEnv *env, jclass cls) {
    free_definitions();
    return 0;
}

JNIEXPORT jlong JNICALL
Java_com_brarilia_mavapi_MavapiScanner_createNativeObject(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(scanner));
}

JNIEXPORT void JNICALL
Java_com_brarilia_mavapi_MavapiScanner_destroyNativeObject(JNIEnv *env, jobject self, jlong handle) {
    free((scanner *) (intptr_t) handle);
}

JNIEXPORT jstring JNICALL
Java_com_brarilia_mavapi_MavapiScanner_getEngineVersionNative(JNIEnv *env, jobject self, jlong handle) {
    return (*env)->NewStringUTF(env, STUB_ENGINE_VERSION);
}

JNIEXPORT jstring JNICALL
Java_com_brarilia_mavapi_MavapiScanner_getKeyExpirationDate(JNIEnv *env, jobject self, jlong handle) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_brarilia_mavapi_MavapiScanner_getVdfDateNative(JNIEnv *env, jobject self, jlong handle) {
    return (*env)->NewStringUTF(env, vdf_date);
}

JNIEXPORT jstring JNICALL
Java_com_brarilia_mavapi_MavapiScanner_getVdfVersionNative(JNIEnv *env, jobject self, jlong handle) {
    return (*env)->NewStringUTF(env, vdf_version);
}

static jint report(JNIEnv *env, jobject self, jobject data, const char *callback, jint code, const char *detection) {
    jclass data_class = (*env)->GetObjectClass(env, data);
    (*env)->SetIntField(env, data, (*env)->GetFieldID(env, data_class, "errorCode", "I"), code);
    (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, data_class, "detectionName", "Ljava/lang/String;"),
                           detection ? (*env)->NewStringUTF(env, detection) : NULL);
    jclass scanner_class = (*env)->GetObjectClass(env, self);
    jmethodID id = (*env)->GetMethodID(env, scanner_class, callback, "(Lcom/brarilia/mavapi/MavapiCallbackData;)V");
    (*env)->CallVoidMethod(env, self, id, data);
    return code;
}

JNIEXPORT jint JNICALL
Java_com_brarilia_mavapi_MavapiScanner_scan(JNIEnv *env, jobject self, jobject data, jlong handle) {
    scanner *s = (scanner *) (intptr_t) handle;
    s->stop = 0;
    jstring jpath = call_string_getter(env, data, "getFilePath");
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (jpath) (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!f) return report(env, self, data, "onScanError", ERR_READ_FILE, NULL);

    unsigned char *content = NULL;
    size_t length = 0, read;
    unsigned char buffer[65536];
    while ((read = fread(buffer, 1, sizeof buffer, f)) > 0) {
        content = realloc(content, length + read);
        memcpy(content + length, buffer, read);
        length += read;
    }
    int failed = ferror(f);
    fclose(f);
    if (failed) {
        free(content);
        return report(env, self, data, "onScanError", ERR_READ_FILE, NULL);
    }

    const char *detection = NULL;
    for (size_t i = 0; i < definition_count && !detection; i++) {
        if (s->stop) {
            free(content);
            return report(env, self, data, "onScanError", ERR_STOPPED, NULL);
        }
        if (definitions[i].length > 0 && memmem(content, length, definitions[i].pattern, definitions[i].length)) {
            detection = definitions[i].name;
        }
    }
    free(content);
    report(env, self, data, "onScanComplete", 0, detection);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_brarilia_mavapi_MavapiScanner_stop(JNIEnv *env, jobject self, jlong handle) {
    ((scanner *) (intptr_t) handle)->stop = 1;
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_com_brarilia_mavapi_update_SecurityCheck_checkIntegrity(JNIEnv *env, jclass cls, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!f) return JNI_FALSE;
    int c = fgetc(f);
    fclose(f);
    return c == EOF ? JNI_FALSE : JNI_TRUE;
}
