/*
 * Transaction-detail download result. It adds the bill id, which ErrorInfoHelper uses as an
 * error's primary key, a timeout flag, a total count and a progress number, the lists of detail
 * ids and details, and a match map. Every field is written through setters.
 */
package kd.tmc.bei.business.opservice.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

/**
 * 交易明细下载结果：一页明细、明细号、总数与下载进度，以及下载后待匹配的明细
 */
public class TransDetailResult extends EBResult {
    private Long billId;
    private boolean timeOut;
    private int totalCount;
    private int progress;
    /**
     * Both lists start empty and mutable. Their setters replace the list instead of copying it.
     */
    private List<String> detailIds = new ArrayList<>();
    private List<Detail> details = new ArrayList<>();
    /**
     * Unlike the two lists, this map has no default and stays null until setMatchMap is called.
     */
    private Map<String, Object> matchMap;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public boolean isTimeOut() {
        return timeOut;
    }

    public void setTimeOut(boolean timeOut) {
        this.timeOut = timeOut;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public List<String> getDetailIds() {
        return detailIds;
    }

    public void setDetailIds(List<String> detailIds) {
        this.detailIds = detailIds;
    }

    public List<Detail> getDetails() {
        return details;
    }

    public void setDetails(List<Detail> details) {
        this.details = details;
    }

    public Map<String, Object> getMatchMap() {
        return matchMap;
    }

    public void setMatchMap(Map<String, Object> matchMap) {
        this.matchMap = matchMap;
    }
}
