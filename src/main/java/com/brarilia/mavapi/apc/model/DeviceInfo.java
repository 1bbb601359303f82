/*
 * Holds the device, model, CPU architecture, instruction set and Android release strings for the
 * device_info object. ApcClient fills them from Build fields and the os.arch system property.
 * Blank values become null, and isEmpty reports when all five are null so ClientInfo can drop the
 * object.
 */
package com.brarilia.mavapi.apc.model;

import com.google.gson.annotations.SerializedName;

public class DeviceInfo {

    @SerializedName(value = "device")
    private String device;

    @SerializedName(value = "model")
    private String model;

    @SerializedName(value = "cpu_architecture")
    private String cpuArchitecture;

    @SerializedName(value = "instruction_sets")
    private String instructionSets;

    @SerializedName(value = "android_release")
    private String androidRelease;

    public DeviceInfo(String device, String model, String arch, String inst, String ver) {
        this.device = Sanitizer.nullIfBlank(device);
        this.model = Sanitizer.nullIfBlank(model);
        this.cpuArchitecture = Sanitizer.nullIfBlank(arch);
        this.instructionSets = Sanitizer.nullIfBlank(inst);
        this.androidRelease = Sanitizer.nullIfBlank(ver);
    }

    public boolean isEmpty() {
        return (device == null) && (model == null) && (cpuArchitecture == null) && (instructionSets == null) && (androidRelease == null);
    }
}
