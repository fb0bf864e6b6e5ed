// Stand-in for the base library's match plan row of a smart-match rule: a detail field, a relation and a bill field.
package kd.tmc.fbp.common.dao;

public class SmartMatch {
    private String transdetailfields;
    private String relation;
    private String bizfields;
    private String isnullmatch;
    private String isallnullmatch;
    private String num;

    public String getTransdetailfields() {
        return transdetailfields;
    }

    public void setTransdetailfields(String transdetailfields) {
        this.transdetailfields = transdetailfields;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getBizfields() {
        return bizfields;
    }

    public void setBizfields(String bizfields) {
        this.bizfields = bizfields;
    }

    public String getIsnullmatch() {
        return isnullmatch;
    }

    public void setIsnullmatch(String isnullmatch) {
        this.isnullmatch = isnullmatch;
    }

    public String getIsallnullmatch() {
        return isallnullmatch;
    }

    public void setIsallnullmatch(String isallnullmatch) {
        this.isallnullmatch = isallnullmatch;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }
}
