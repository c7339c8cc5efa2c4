package com.oblezo.ws.hostlynx.services.distribution;

/**
 * Enumerations of the debug instructions the distribution server gives a client.
 */
public final class DebugInstruction {

    private DebugInstruction() {
    }

    public enum DebugUploadTriggerType {
        NONE, IMMEDIATE, ON_EVENT
    }

    public enum DebugTriggerEvent {
        LOGIN, CALL, CRASH
    }

    public enum DebugLevel {
        NONE, ERROR, WARNING, INFO, DEBUG
    }
}
