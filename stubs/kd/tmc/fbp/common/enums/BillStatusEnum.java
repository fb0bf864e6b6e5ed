// Stand-in for the base library's bill states.
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C"), PAY("D"), BIT_BACK("E"), DEAD("F"), CHARGEBANK("G"), DRAFTING("H");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
