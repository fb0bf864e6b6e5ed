// Stand-in for the accounting archive's interface to a business application: the archive tickets of its bills.
package kd.bos.ext.fi.aef;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

public class GetBizBillInfoImpl {

    /** The archive tickets of the bills of a type, by bill id; none where the application gives none. */
    public Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds) {
        return null;
    }
}
