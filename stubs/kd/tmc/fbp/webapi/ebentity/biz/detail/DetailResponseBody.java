// Stand-in for the base library's transaction detail answer: one page of details.
package kd.tmc.fbp.webapi.ebentity.biz.detail;

import java.util.ArrayList;
import java.util.List;

public class DetailResponseBody {
    private boolean lastPage;
    private int totalCount;
    private int progress;
    private List<Detail> details = new ArrayList<>();

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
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

    public List<Detail> getDetails() {
        return details;
    }

    public void setDetails(List<Detail> details) {
        this.details = details;
    }
}
