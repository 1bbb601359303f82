/*
 * Normalizes request values so that absent data becomes null and Gson leaves it out of the JSON.
 * The nullIfEmpty overloads defer to each model's own isEmpty. The value helpers treat blank
 * strings, zero longs and -1 integers as missing.
 */
package com.brarilia.mavapi.apc.model;

import java.util.List;

public class Sanitizer {

    public static ApcConfigInfo nullIfEmpty(ApcConfigInfo info) {
        return ((info == null) || info.isEmpty()) ? null : info;
    }

    public static DeviceInfo nullIfEmpty(DeviceInfo info) {
        return ((info == null) || info.isEmpty()) ? null : info;
    }

    public static ClientInfo nullIfEmpty(ClientInfo info) {
        return ((info == null) || info.isEmpty()) ? null : info;
    }

    public static AppPackageInfo nullIfEmpty(AppPackageInfo info) {
        return ((info == null) || info.isEmpty()) ? null : info;
    }

    public static SdkInfo nullIfEmpty(SdkInfo info) {
        return ((info == null) || info.isEmpty()) ? null : info;
    }

    public static Integer nullIfUnset(Integer value) {
        // The null check runs first, so unboxing for the -1 comparison cannot fail.
        return ((value == null) || (value == -1)) ? null : value;
    }

    public static Long nullIfZero(Long value) {
        return ((value == null) || (value == 0)) ? null : value;
    }

    public static String nullIfBlank(String value) {
        // A whitespace-only string counts as blank, but a non-blank value is returned untrimmed;
        // for example, "  x " stays "  x ".
        return ((value == null) || value.trim().isEmpty()) ? null : value;
    }

    public static List<String> nullIfNoneSet(List<String> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        // The whole list is returned if any one entry is non-empty; for example, ["", "h"] is
        // kept, while ["", null] gives null. Whitespace entries count as set here, unlike in
        // nullIfBlank.
        for (String item : list) {
            if ((item != null) && !item.isEmpty()) {
                return list;
            }
        }

        return null;
    }
}
