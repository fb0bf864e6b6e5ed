/*
 * Plain data holder for one organization's smart-matching input: the rules that apply, the
 * transaction details and business bills to match, the fields loaded for each side, and the
 * properties that condition formulas may use. It has no defaults and no checks, so each field
 * stays null until it is set.
 */
package kd.tmc.bei.business.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 一个组织的智能匹配数据：适用的匹配规则、待匹配的交易明细与业务单据及其取数字段
 */
public class CompanyMatchData {

    /**
     * Typed Object, so it holds whatever primary key value the caller passes.
     */
    private Object companyId;
    /** 业务单据实体 */
    private String bizName;
    /** 组织适用的匹配规则（按规则分录展开） */
    private DynamicObjectCollection smartmatchDCs;
    /**
     * The organization's transaction details waiting to be matched.
     */
    private List<DynamicObject> transdetails;
    /**
     * Bills of the bizName entity to match against the details.
     */
    private List<DynamicObject> bizBillDCs;
    /**
     * Fields loaded for the transaction details.
     */
    private Set<String> detailFields;
    /**
     * Fields loaded for the business bills.
     */
    private Set<String> bizFields;
    /** 交易明细条件公式可用的字段 */
    private Map<String, DynamicProperty> transFilterProperties;
    /** 业务单据条件公式可用的字段 */
    private Map<String, DynamicProperty> bizFilterProperties;

    public Object getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Object companyId) {
        this.companyId = companyId;
    }

    public String getBizName() {
        return bizName;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public DynamicObjectCollection getSmartmatchDCs() {
        return smartmatchDCs;
    }

    public void setSmartmatchDCs(DynamicObjectCollection smartmatchDCs) {
        this.smartmatchDCs = smartmatchDCs;
    }

    public List<DynamicObject> getTransdetails() {
        return transdetails;
    }

    public void setTransdetails(List<DynamicObject> transdetails) {
        this.transdetails = transdetails;
    }

    public List<DynamicObject> getBizBillDCs() {
        return bizBillDCs;
    }

    public void setBizBillDCs(List<DynamicObject> bizBillDCs) {
        this.bizBillDCs = bizBillDCs;
    }

    public Set<String> getDetailFields() {
        return detailFields;
    }

    public void setDetailFields(Set<String> detailFields) {
        this.detailFields = detailFields;
    }

    public Set<String> getBizFields() {
        return bizFields;
    }

    public void setBizFields(Set<String> bizFields) {
        this.bizFields = bizFields;
    }

    public Map<String, DynamicProperty> getTransFilterProperties() {
        return transFilterProperties;
    }

    public void setTransFilterProperties(Map<String, DynamicProperty> transFilterProperties) {
        this.transFilterProperties = transFilterProperties;
    }

    public Map<String, DynamicProperty> getBizFilterProperties() {
        return bizFilterProperties;
    }

    public void setBizFilterProperties(Map<String, DynamicProperty> bizFilterProperties) {
        this.bizFilterProperties = bizFilterProperties;
    }
}
