/*
 * Opens the "cas_manualmatch" form for bank transaction details selected in a list. verifySameOrg
 * runs before the operation: it cancels the operation when the selected rows span more than one
 * company, and otherwise passes the selection on. bizBillMatchDetail runs after the operation and
 * reads the option variable "noMatchBillNo", which lists the details to skip. It then either opens
 * the form directly, or caches the remaining ids in the page cache and asks for confirmation under
 * callBackId. confirmBizBillMatchDetail reads back the ids that bizBillMatchDetail cached, so it
 * needs that earlier call on the same view.
 */
package kd.tmc.bei.business.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class DetailManualMatchHelper {

    /**
     * Tags the confirm dialog so the listener can tell its close event apart from other dialogs.
     */
    public static final String callBackId = "CONFIRM_MANUALMATCH";

    /**
     * 选择单据校验
     */
    public static void verifySameOrg(ListSelectedRowCollection selectedRows, String entityName, IFormView view, BeforeDoOperationEventArgs args){
        Object[] selectedRowPks = selectedRows.getPrimaryKeyValues();

        // With zero or one selected row, a single company is certain, so the query runs only for
        // two or more rows.
        if (selectedRowPks.length > 1){
            DynamicObjectCollection bills = QueryServiceHelper.query(entityName, "id,company", new QFilter[] { new QFilter("id", "in", selectedRowPks) });
            // The set keeps distinct companies only: companies 100, 100 and 200 give {100, 200},
            // so size 2 cancels.
            Set<Long> orgIds = bills.stream().map(r -> r.getLong("company")).collect(Collectors.toSet());
            if (orgIds.size() > 1){
                view.showTipNotification(ResManager.loadKDString("请选择同一组织数据发起匹配。", "DetailManualMatchHelper_0", "tmc-bei-business", new Object[0]));
                // Cancelling stops the operation, and the selection is not copied into the
                // operation's data.
                args.setCancel(true);
                return ;
            }
        }
        // This is reached only when all rows share one company.
        args.getListSelectedData().addAll(selectedRows);
    }

    /**
     * 业务单据明细勾对
     * @param view 单据列表视图
     * @param e 操作参数
     * @param selectedRows 选择对象
     * @param entityName 业务单据实体
     * @param fields 业务单据过滤字段
     */
    public static void bizBillMatchDetail(IFormView view, AfterDoOperationEventArgs e, ListSelectedRowCollection selectedRows, IFormPlugin listener, String entityName, String fields){

        AbstractOperate op = (AbstractOperate) e.getSource();
        //无需匹配、或者是已经通知认领的交易明细
        String noMatchBillNoStr = op.getOption().containsVariable("noMatchBillNo") ? (String)op.getOption().getVariableValue("noMatchBillNo") : null;
        // The variable holds JSON mapping detail ids (compared with selected keys) to bill numbers
        // (shown in messages). When it is absent or empty, the map is empty and no row is skipped.
        LinkedHashMap<Long, String> noMatchBillMap = StringUtils.isNotEmpty(noMatchBillNoStr) ? (LinkedHashMap)JSON.parseObject(noMatchBillNoStr, LinkedHashMap.class) : new LinkedHashMap();

        // When the map is as large as the selection (for example, 3 of 3 rows), nothing is left to
        // match, so only a tip is shown.
        if (!selectedRows.isEmpty() && noMatchBillMap.size() == selectedRows.size()) {
            view.showTipNotification(ResManager.loadKDString("所选交易明细无需匹配业务单据或者已经通知认领。", "DetailManualMatchHelper_1", "tmc-bei-business", new Object[0]));
            return;
        }

        // A missing operation result counts as failure.
        boolean isSuccess = e.getOperationResult() == null ? false : e.getOperationResult().isSuccess();
        boolean selectedPass = isSuccess && noMatchBillMap.isEmpty();
        // With an empty selection the form opens without filters. When the operation succeeded and
        // no row must be skipped, it opens with filters built from the selection.
        if (selectedRows.isEmpty() || selectedPass){
            //通过
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("cas_manualmatch");
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setCustomParam("ismergerows", false);

            Object[] pks = selectedRows.getPrimaryKeyValues();
            if (selectedPass && pks.length > 0){
                setFspCustomParams(fsp, entityName, fields, pks);
            }
            view.showForm(fsp);
        } else if (!noMatchBillMap.isEmpty()){
            //存在无需匹配的交易明细，需二次确认后对其余明细发起匹配
            Set<Object> selectedIdSet = Stream.of(selectedRows.getPrimaryKeyValues()).collect(Collectors.toSet());
            Set<Long> noMatchIdSet = noMatchBillMap.keySet();
            // Subtracting the skipped ids leaves only the rows to match: {1,2,3} minus {2} gives
            // {1,3}.
            selectedIdSet.removeAll(noMatchIdSet);
            // The remaining ids survive only in the page cache until the confirm step reads them.
            view.getPageCache().put("manualmatchid", JSON.toJSONString(selectedIdSet));
            List<String> noMatchBillNoMsg = new ArrayList(noMatchBillMap.size());
            for (String value : noMatchBillMap.values()){
                //%s 无需匹配业务单据或者已经通知认领。
                String tip = String.format(ResManager.loadKDString("%s 无需匹配业务单据或者已经通知认领。", "DetailManualMatchHelper_2", "tmc-bei-business", new Object[0]), value);
                noMatchBillNoMsg.add(tip);
            }
            // Each skipped bill number gets its own line in the dialog detail.
            String detail = String.join("\r\n", noMatchBillNoMsg);
            //所选数据中存在无需匹配业务单据或已经通知认领的交易明细，点击是，可针对需要匹配的交易明细发起匹配；点击否，返回列表界面重新选择交易明细发起匹配。
            String title = ResManager.loadKDString("所选数据中存在无需匹配业务单据或已经通知认领的交易明细，点击是，可针对需要匹配的交易明细发起匹配；点击否，返回列表界面重新选择交易明细发起匹配。", "DetailManualMatchHelper_3", "tmc-bei-business", new Object[0]);
            view.showConfirm(title, detail, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(callBackId, listener));
        }
    }

    /**
     * 二次确认业务单据手工匹配弹窗
     */
    public static void confirmBizBillMatchDetail(IFormView view, MessageBoxClosedEvent messageBoxClosedEvent, String fields){
        // The list's own bill form id serves as the entity to query, instead of an entity name
        // passed in.
        ListView source = (ListView)messageBoxClosedEvent.getSource();
        String billFormId = source.getBillFormId();

        String manualMatchIdStr = view.getPageCache().get("manualmatchid");
        Set<Long> manualMatchIdSet = (Set<Long>)JSON.parseObject(manualMatchIdStr, Set.class);
        Object[] pks = manualMatchIdSet.toArray();

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cas_manualmatch");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCustomParam("ismergerows", false);

        // An empty remaining set opens the form without filters.
        if (pks.length > 0){
            setFspCustomParams(fsp, billFormId, fields, pks);
        }

        view.showForm(fsp);
    }

    /**
     * 设置手工匹配传参
     */
    private static void setFspCustomParams(FormShowParameter fsp, String entityName, String fields, Object[] pks) {
        // fields must hold at least three comma-separated names, in the order org, bank account,
        // currency; id is prepended to the selected columns.
        DynamicObjectCollection bill = QueryServiceHelper.query(entityName, "id," + fields, new QFilter[] { new QFilter("id", "in", pks) });
        String[] fieldArr = fields.split(",");
        Set<Object> orgId = bill.stream().map(b -> b.get(fieldArr[0])).collect(Collectors.toSet());
        Set<Long> acctBankId = bill.stream().map(b -> (Long)b.get(fieldArr[1])).collect(Collectors.toSet());
        Set<Long> currencyId = bill.stream().map(b -> (Long)b.get(fieldArr[2])).collect(Collectors.toSet());
        //传入filter_xxxx参数
        fsp.setCustomParam("filter_org", orgId.toArray()[0]);
        fsp.setCustomParam("filter_accountbank", acctBankId);
        fsp.setCustomParam("filter_currency", currencyId);

        // The selected detail ids are passed so the form can restrict itself to them.
        fsp.setCustomParam("transdetailid", Arrays.<Object>asList(pks));
    }
}
