// Stand-in for the bei micro-service's TCC branch on the cashier's bank journal: the journal rows of a matched bill (cas_bankjournal, sourcebillid) take the detail's bank check flag, and lose it when the match is undone.
package kd.bos.servicehelper.apps.bei;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

public class AutoMatchBankJournalTCCService {
    private static final String JOURNAL = "cas_bankjournal";
    private final TCCBranchSnapshot snapshot = new TCCBranchSnapshot();

    public void Try(CommonParam param) {
        boolean doExecute = Boolean.TRUE.equals(param.get(AutoMatchServiceHelper.DOEXECUTE));
        for (AutoMatchInfoParam info : AutoMatchServiceHelper.getAutoMatchInfoList(param)) {
            String flag = info.getBankCheckFlag();
            if (flag == null || flag.trim().isEmpty()) {
                continue;
            }
            for (DynamicObject journal : BusinessDataServiceHelper.load(JOURNAL, "id,bankcheckflag",
                    new QFilter[]{new QFilter("sourcebillid", "=", info.getRecedBillId())})) {
                snapshot.keep(JOURNAL, journal.getPkValue());
                String old = journal.getString("bankcheckflag");
                journal.set("bankcheckflag", doExecute ? AutoMatchServiceHelper.getbankcheckBill(old, flag, AutoMatchBillTCCService.FLAG_LENGTH)
                        : AutoMatchServiceHelper.dealBankcheckflag(old, flag));
                SaveServiceHelper.save(new DynamicObject[]{journal});
            }
        }
    }

    public void confirm(CommonParam param) {
    }

    public void cancel(CommonParam param) {
        snapshot.restore();
    }
}
