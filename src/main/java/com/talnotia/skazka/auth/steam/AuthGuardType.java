/*
 * Maps the numeric confirmation types in session replies to named constants, and fromCode scans
 * every constant, falling back to UNKNOWN for any value that matches none.
 */
package com.talnotia.skazka.auth.steam;

public enum AuthGuardType {
    UNKNOWN(0),
    NONE(1),
    EMAIL_CODE(2),
    DEVICE_CODE(3),
    DEVICE_CONFIRMATION(4),
    EMAIL_CONFIRMATION(5),
    MACHINE_TOKEN(6),
    LEGACY_MACHINE_AUTH(7);

    public final int code;

    AuthGuardType(int code) { this.code = code; }

    public static AuthGuardType fromCode(int value) {
        for (AuthGuardType type : values()) if (type.code == value) return type;
        return UNKNOWN;
    }
}
