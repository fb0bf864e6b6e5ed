// Stand-in for the base library's outcome of a request at the bank.
package kd.tmc.fbp.service.ebservice.enums;

public enum BankReturnStatusEnum {
    BANK_SUCCESS("success"), BANK_FAIL("fail");

    private final String value;

    BankReturnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
