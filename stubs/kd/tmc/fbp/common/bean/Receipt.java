// Stand-in for the base library's structured data of an OFD receipt.
package kd.tmc.fbp.common.bean;

public class Receipt {
    private String validcode;

    public String getValidcode() {
        return validcode;
    }

    public void setValidcode(String validcode) {
        this.validcode = validcode;
    }
}
