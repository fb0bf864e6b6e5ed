/*
 * Names the types a conversion field can be configured with, each keyed by a number, and converts
 * a raw value to the matching Java type before it is written to a target bill.
 */
package kd.tmc.bei.common.enums;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据转换字段配置的数据类型（按序号配置）：规则扩展字段的值按此类型填入目标单据
 */
public enum DataTypeEnum {
    TEXT(0), INTEGER(1), DECIMAL(2), DATE(3), BOOLEAN(4);

    public final int ordinal;

    DataTypeEnum(int ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * Linear search over the constants; an unknown number gives null, which convertValue treats as
     * "no conversion".
     */
    public static DataTypeEnum getDataTypeByOrdinal(int ordinal) {
        for (DataTypeEnum type : values()) {
            if (type.ordinal == ordinal) {
                return type;
            }
        }
        return null;
    }

    /**
     * 将值转换为序号对应的类型；未知序号时原样返回
     */
    public static Object convertValue(int ordinal, Object value) {
        DataTypeEnum type = getDataTypeByOrdinal(ordinal);
        if (type == null || value == null) {
            return value;
        }
        switch (type) {
            case TEXT:
                // A base-data object becomes the text of its primary key, not its toString output.
                return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
            case INTEGER:
                return (int) DynamicObject.toLong(value);
            case DECIMAL:
                return DynamicObject.toDecimal(value);
            case DATE:
                return DynamicObject.toDate(value);
            default:
                // Only BOOLEAN reaches here: a Boolean passes through, otherwise only the trimmed
                // text 1 or true (any case) gives true, so "yes" gives false.
                return value instanceof Boolean ? value
                        : "1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim());
        }
    }
}
