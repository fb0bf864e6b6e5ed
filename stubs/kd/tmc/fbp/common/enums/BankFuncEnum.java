// Stand-in for the base library's bank interface functions of an account.
package kd.tmc.fbp.common.enums;

public enum BankFuncEnum {
    PAY("pay"), QUERY("query"), RECEIPT("receipt"), STATEMENT("statement");

    private final String value;

    BankFuncEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
