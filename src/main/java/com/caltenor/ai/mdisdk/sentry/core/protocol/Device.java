/*
 * Holds the device context of an error event in boxed, nullable fields, so any field that is never
 * set stays null. Values are set one at a time, and only id and language can be read back.
 */
package com.caltenor.ai.mdisdk.sentry.core.protocol;

import java.util.Date;
import java.util.TimeZone;

/**
 * Device context. The time zone is kept as its id: Gson can't serialise a TimeZone on JDK 17.
 */
public class Device {
    private String name;
    private String manufacturer;
    private String brand;
    private String family;
    private String model;
    private String modelId;
    private String arch;
    /**
     * Stores the caller's array itself, not a copy.
     */
    private String[] archs;
    private Float batteryLevel;
    private Boolean charging;
    private Float batteryTemperature;
    private Long memorySize;
    private Long freeMemory;
    private Boolean lowMemory;
    private Long storageSize;
    private Long freeStorage;
    private Long externalStorageSize;
    private Long externalFreeStorage;
    private String screenResolution;
    private Integer screenWidthPixels;
    private Integer screenHeightPixels;
    private Float screenDensity;
    private Integer screenDpi;
    /**
     * Stores the given Date object itself, so later changes to it show here.
     */
    private Date bootTime;
    private String timezone;
    private String id;
    private String language;

    public void setName(String name) {
        this.name = name;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public void setArchs(String[] archs) {
        this.archs = archs;
    }

    public void setBatteryLevel(Float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setCharging(Boolean charging) {
        this.charging = charging;
    }

    public void setBatteryTemperature(Float batteryTemperature) {
        this.batteryTemperature = batteryTemperature;
    }

    public void setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
    }

    /**
     * Takes a primitive, so once this is called the field can no longer be null.
     */
    public void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }

    /**
     * A primitive parameter, like freeMemory, so any call leaves a non-null value.
     */
    public void setLowMemory(boolean lowMemory) {
        this.lowMemory = lowMemory;
    }

    public void setStorageSize(Long storageSize) {
        this.storageSize = storageSize;
    }

    public void setFreeStorage(Long freeStorage) {
        this.freeStorage = freeStorage;
    }

    public void setExternalStorageSize(Long externalStorageSize) {
        this.externalStorageSize = externalStorageSize;
    }

    public void setExternalFreeStorage(Long externalFreeStorage) {
        this.externalFreeStorage = externalFreeStorage;
    }

    public void setScreenResolution(String screenResolution) {
        this.screenResolution = screenResolution;
    }

    /**
     * Width and height come as primitive ints and are kept apart from the screenResolution string.
     */
    public void setScreenWidthPixels(int screenWidthPixels) {
        this.screenWidthPixels = screenWidthPixels;
    }

    public void setScreenHeightPixels(int screenHeightPixels) {
        this.screenHeightPixels = screenHeightPixels;
    }

    /**
     * Density is a float factor, while screenDpi is an int count of dots per inch.
     */
    public void setScreenDensity(float screenDensity) {
        this.screenDensity = screenDensity;
    }

    public void setScreenDpi(int screenDpi) {
        this.screenDpi = screenDpi;
    }

    public void setBootTime(Date bootTime) {
        this.bootTime = bootTime;
    }

    /**
     * A null TimeZone leaves the field null instead of throwing.
     */
    public void setTimezone(TimeZone timezone) {
        this.timezone = timezone == null ? null : timezone.getID();
    }

    /**
     * Together with getLanguage, one of only two fields that can be read back.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
