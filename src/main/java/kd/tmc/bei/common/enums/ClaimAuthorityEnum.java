/*
 * Maps each kind of claim target for a claim notice to the short code stored for it, read back
 * through getValue.
 */
package kd.tmc.bei.common.enums;

/**
 * 认领通知单的认领对象类型：用户、用户组、组织、角色
 */
public enum ClaimAuthorityEnum {
    USER("user"), USERGROUP("usergroup"), USERORG("org"), ROLER("role");

    private final String value;

    ClaimAuthorityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
