// Stand-in for the base library's application ids.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    BEI("bei"), CAS("cas"), IFM("ifm"), FCA("fca"), FBP("fbp");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
