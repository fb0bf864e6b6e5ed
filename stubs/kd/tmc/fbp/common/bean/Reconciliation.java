// Stand-in for the base library's structured data of an OFD statement: account, currency, period and lines.
package kd.tmc.fbp.common.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Reconciliation {
    private String accNo;
    private String currency;
    private String year;
    private String month;
    private List<Map<String, String>> details = new ArrayList<>();

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public List<Map<String, String>> getDetails() {
        return details;
    }

    public void setDetails(List<Map<String, String>> details) {
        this.details = details;
    }
}
