/*
 * Validates imported electronic receipt files row by row. For each file it skips rows with status
 * "F", checks the required fields, finds the bank account by its number, looks for a likely
 * duplicate receipt and checks the current user's permission on the account's company. Under the
 * "next" operation the first blocking row error ends the whole validation and duplicates are only
 * warnings; otherwise each problem is recorded and the loop moves on. Row problems and the indexes
 * of passing rows are handed onward through ThreadCache.
 */
package kd.tmc.bei.business.validate.elec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.LendingDirectionEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 电子回单导入校验器
 */
public class ElecReceiptImportValidator extends AbstractTmcBizOppValidator {

    /**
     * Operation key that makes any blocking row error stop validation at once and turns duplicate
     * hits into warnings.
     */
    private static final String OP_NEXT = "next";

    /**
     * Field keys requested for validation; each is a column that the row checks below read.
     */
    @Override
    public List<String> getSelector() {
        List<String> list = new ArrayList<>(10);
        list.add("status");
        list.add("accountbank");
        list.add("filename");
        list.add("amount");
        list.add("currency");
        list.add("bizdate");
        list.add("detailid");
        list.add("creditdebitflag");
        return list;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        DynamicObject dataEntity;
        DynamicObjectCollection entryEntities;
        DynamicObject entryEntity;
        OperateErrorInfo operateErrorInfo;
        String tradeType, bankAccountNumber, detailId;
        BigDecimal amount;
        DynamicObject accountBank;
        int success;
        List<Integer> successIndex;
        List<OperateErrorInfo> errorInfoList;
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            dataEntity = extendedDataEntity.getDataEntity();
            entryEntities = dataEntity.getDynamicObjectCollection("entryentity");
            if (EmptyUtil.isEmpty(entryEntities)) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("未成功解析：无电子回单记录，请重新导入。", "ElecReceiptImportValidator_1", "tmc-bei-business", new Object[0]));
                // A file with no parsed rows is skipped; later files are still validated.
                continue;
            }
            // The counters are reset for each file, so success and the two lists describe only the
            // current file.
            success = 0;
            String operateKey = getOperateKey();
            errorInfoList = new ArrayList<>(10);
            successIndex = new ArrayList<>(10);
            for (int i = 0; i < entryEntities.size(); i++) {
                entryEntity = (DynamicObject) entryEntities.get(i);
                String status = entryEntity.getString("status");
                // Rows marked "F" are ignored entirely: they count neither as success nor as
                // error.
                if ("F".equals(status)) {
                    continue;
                }
                operateErrorInfo = new OperateErrorInfo();
                bankAccountNumber = entryEntity.getString("accountbank");
                amount = entryEntity.getBigDecimal("amount");
                String currencyCode = entryEntity.getString("currency");
                Date bizDate = entryEntity.getDate("bizdate");
                detailId = entryEntity.getString("detailid");
                tradeType = entryEntity.getString("creditdebitflag");
                // Messages for every missing field are concatenated, so a row lacking both
                // currency and amount gets one message naming both.
                StringBuilder errorMessage = new StringBuilder();
                if (EmptyUtil.isEmpty(bankAccountNumber)) {
                    // The wording follows the direction: the IN value means a receiving account,
                    // and any other flag, including an empty one, means a paying account.
                    errorMessage.append(LendingDirectionEnum.IN.getValue().equals(tradeType)
                            ? ResManager.loadKDString("收款账户为空。", "ElecReceiptImportValidator_11", "tmc-bei-business", new Object[0])
                            : ResManager.loadKDString("付款账户为空。", "ElecReceiptImportValidator_12", "tmc-bei-business", new Object[0]));
                }
                if (EmptyUtil.isEmpty(currencyCode)) {
                    errorMessage.append(ResManager.loadKDString("币种为空。", "ElecReceiptImportValidator_3", "tmc-bei-business", new Object[0]));
                }
                if (EmptyUtil.isEmpty(amount)) {
                    errorMessage.append(ResManager.loadKDString("金额为空。", "ElecReceiptImportValidator_4", "tmc-bei-business", new Object[0]));
                }
                if (EmptyUtil.isEmpty(tradeType)) {
                    errorMessage.append(ResManager.loadKDString("借贷标记为空。", "ElecReceiptImportValidator_5", "tmc-bei-business", new Object[0]));
                }
                if (EmptyUtil.isEmpty(bizDate)) {
                    errorMessage.append(ResManager.loadKDString("交易日期为空。", "ElecReceiptImportValidator_6", "tmc-bei-business", new Object[0]));
                }
                if (EmptyUtil.isNoEmpty(errorMessage.toString())) {
                    // The row number shown is 1-based while the stored message uses the 0-based
                    // index, so the third row reads as row 3 here but is stored as "2_...".
                    addErrorMessage(extendedDataEntity, getMessage(String.valueOf(i + 1), 4) + " " + errorMessage);
                    // Returning here also skips the ThreadCache writes and every remaining row and
                    // file.
                    if (OP_NEXT.equals(operateKey)) return;
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(i + "_" + errorMessage);
                    errorInfoList.add(operateErrorInfo);
                    continue;
                }
                accountBank = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,company,bank",  new QFilter[]{
                        new QFilter("bankaccountnumber", "=", bankAccountNumber)
                });
                if (EmptyUtil.isEmpty(accountBank)) {
                    addErrorMessage(extendedDataEntity, getMessage(String.valueOf(i + 1), 4) + " " + getMessage(bankAccountNumber, 1));
                    if (OP_NEXT.equals(operateKey)) return;
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(i + "_" + getMessage(bankAccountNumber, 1));
                    errorInfoList.add(operateErrorInfo);
                    continue;
                }
                Object accountBankId = accountBank.getPkValue();
                // A currency matches by code, or by name only among system currencies. The first
                // match is used below, and no match yields a null currency condition.
                DynamicObject[] currency = BusinessDataServiceHelper.load("bd_currency", "id", new QFilter[]{
                        new QFilter("number", "=", currencyCode).or(new QFilter("name", "=", currencyCode).and("issystem", "=", true))
                });
                boolean exists = false;
                // The always-true id condition is a base to which the duplicate criteria are
                // appended in place.
                QFilter filter = new QFilter("id", "!=", null);
                if (accountBankId != null) {
                    filter.and("detailid", "=", detailId);
                    filter.and("currency", "=", EmptyUtil.isNoEmpty(currency) ? currency[0].get("id") : null);
                    filter.and("accountbank", "=", accountBankId);
                    // The amount is compared with the credit column for incoming rows and with the
                    // debit column otherwise.
                    filter.and(LendingDirectionEnum.IN.getValue().equals(tradeType) ? "creditamount" : "debitamount", "=", amount);
                    filter.and("bizrefno", "=", entryEntity.getString("bizrefno"));
                    exists = QueryServiceHelper.exists("bei_elecreceipt", filter.toArray());
                }
                // A duplicate does not end the row. It is recorded with Warning level in the list
                // even when it is reported as an error, and the row still goes on to the
                // permission check and can count as success.
                if (exists) {
                    DynamicObject receipt = QueryServiceHelper.queryOne("bei_elecreceipt", "id, receiptno", filter.toArray());
                    String receiptNo = receipt.getString("receiptno");
                    if (OP_NEXT.equals(operateKey)) {
                        addWarningMessage(extendedDataEntity, getMessage(String.valueOf(i + 1), 4) + " " + getMessage(receiptNo, 2));
                    } else {
                        addErrorMessage(extendedDataEntity, getMessage(String.valueOf(i + 1), 4) + " " + getMessage(receiptNo, 2));
                    }
                    operateErrorInfo.setLevel(ErrorLevel.Warning);
                    operateErrorInfo.setMessage(i + "_" + getMessage(receiptNo, 2));
                    errorInfoList.add(operateErrorInfo);
                }
                DynamicObject company = accountBank.getDynamicObject("company");
                Long companyId = (Long) company.getPkValue();
                long userId = RequestContext.get().getCurrUserId();
                // Permission is checked for the logged-in user against the account's company, for
                // the receipt entity and the given permission item.
                boolean hasPermission = TmcOrgDataHelper.hasPermission(null, userId, companyId, "bei_elecreceipt", "47150e89000000ac");
                if (!hasPermission) {
                    addErrorMessage(extendedDataEntity, getMessage(String.valueOf(i + 1), 4) + " " + getMessage(bankAccountNumber, 3));
                    if (OP_NEXT.equals(operateKey)) return;
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(i + "_" + getMessage(bankAccountNumber, 3));
                    errorInfoList.add(operateErrorInfo);
                    continue;
                }
                // Only rows that pass every blocking check reach here, and their 0-based indexes
                // are kept.
                success++;
                successIndex.add(i);
            }
            // Any recorded row problem publishes the list. Only when there are none and no row
            // passed, for example when every row is "F", does the file fail as empty and skip
            // publishing successIndex.
            if (!errorInfoList.isEmpty()) {
                ThreadCache.put("errorInfo", errorInfoList);
            } else if (success == 0) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("未成功解析：无电子回单记录，请重新导入。", "ElecReceiptImportValidator_1", "tmc-bei-business", new Object[0]));
                continue;
            }
            // Each file writes the same keys, so after several files the cache holds the most
            // recently written lists.
            ThreadCache.put("successIndex", successIndex);
        }
    }

    /**
     * Fills one of four localized templates with param: 1 unknown account, 2 suspected duplicate
     * receipt number, 3 missing org permission, 4 row label; any other index yields an empty
     * string.
     */
    private String getMessage(String param, int idx) {
        switch (idx) {
            case 1:
                return ResManager.loadKDString("账号【%s】在银行账户中不存在，请先维护银行账户。", "ElecReceiptImportValidator_7", "tmc-bei-business", param);
            case 2:
                return ResManager.loadKDString("存在疑似重复数据，电子回单号【%s】，请确认回单文件是否已经导入。", "ElecReceiptImportValidator_8", "tmc-bei-business", param);
            case 3:
                return ResManager.loadKDString("当前登录用户没有该回单文件所属银行账户【%s】的组织权限，请授权后再导入。", "ElecReceiptImportValidator_9", "tmc-bei-business", param);
            case 4:
                return ResManager.loadKDString("第%s行", "ElecReceiptImportValidator_10", "tmc-bei-business", param);
            default:
                return "";
        }
    }
}
