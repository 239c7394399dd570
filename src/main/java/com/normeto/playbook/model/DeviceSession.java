/*
 * Describes one signed-in device session as Gson maps it, with its id, alias, device type and
 * name. Equality and hashing use only the session id, so two sessions with the same id match
 * whatever their other fields hold, and two sessions without an id also match. DeviceSessions maps
 * the wrapper whose "sessions" key holds the list.
 */
package com.normeto.playbook.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceSession {
    @SerializedName("id")
    private String sessionId;
    @SerializedName("alias")
    private String alias;
    @SerializedName("device_type")
    private String deviceType;
    @SerializedName("device_name")
    private String deviceName;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceSession that = (DeviceSession) o;

        // Compares by id alone; for example two sessions with the same id but different aliases
        // are equal, which lets list lookups and removals by id work.
        return sessionId != null ? sessionId.equals(that.sessionId) : that.sessionId == null;

    }

    @Override
    public int hashCode() {
        // Gives 0 for a null id, in line with equals treating all sessions without an id as equal.
        return sessionId != null ? sessionId.hashCode() : 0;
    }

    public static class DeviceSessions {
        @SerializedName("sessions")
        public List<DeviceSession> sessions;
    }
}
