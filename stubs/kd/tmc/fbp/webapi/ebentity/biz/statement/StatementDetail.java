// Stand-in for the base library's electronic statement file of the bank.
package kd.tmc.fbp.webapi.ebentity.biz.statement;

public class StatementDetail {
    private String uploadFileName;

    public String getUploadFileName() {
        return uploadFileName;
    }

    public void setUploadFileName(String uploadFileName) {
        this.uploadFileName = uploadFileName;
    }
}
