/*
 * Maps each status to its one-character FSTATUS code, and back through valueOfCode.
 */
package kd.bos.mservice.center.config.db.common;

/**
 * State of a row of T_CBS_CC_CONFIG, stored in FSTATUS. Rows marked DELETED ("0") are read as
 * gone and purged later.
 */
public enum ConfigStatusEnum {
    DELETED("0"),
    INSERT("1"),
    UPDATE("2");

    private String code;

    ConfigStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null when nothing matches; a null code throws NullPointerException.
     */
    public static ConfigStatusEnum valueOfCode(String code) {
        for (ConfigStatusEnum value : values()) {
            // The code is trimmed before the exact comparison, so " 1 " gives INSERT, while "3"
            // matches nothing and gives null.
            if (value.code.equals(code.trim())) {
                return value;
            }
        }
        return null;
    }
}
