// Stand-in for the base library's bank pay states: the value is the state's code.
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    OP, OS, TS, TF, NC, PS, BP, OF, SF;

    public String getValue() {
        return name();
    }
}
