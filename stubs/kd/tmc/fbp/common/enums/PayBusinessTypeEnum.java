// Stand-in for the base library's payment business types and the bank request sub-type of each.
package kd.tmc.fbp.common.enums;

public enum PayBusinessTypeEnum {
    SALARY("salary", "pay_for_salary"), REIMBURSE("reimburse", "pay_for_reimburse");

    private final String value;
    private final String subBizType;

    PayBusinessTypeEnum(String value, String subBizType) {
        this.value = value;
        this.subBizType = subBizType;
    }

    public String getValue() {
        return value;
    }

    /** The request sub-type of a business type, or null where the type has none. */
    public static String getSubBizType(String businessType) {
        for (PayBusinessTypeEnum e : values()) {
            if (e.value.equals(businessType)) {
                return e.subBizType;
            }
        }
        return null;
    }
}
