/*
 * Sends one or more bank account records to the bank-enterprise service to be synced or deleted,
 * and records the outcome in a single EBResult. validate checks every account before sending,
 * getRequestBuilder packs the whole list with the delete flag, and the callbacks (rollback,
 * handleEBException, handleResultBody) each overwrite the status of that shared result. Log info
 * and bank category are taken from the first account only.
 */
package kd.tmc.bei.business.ebservice.service.acct;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.BankAcctSyncRequestBuilder;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;

/**
 * 提供服务接口：
 * 银行账户主数据的同步服务接口
 */
public class BankAcctSyncService implements IEBService<EBResult> {

    /**
     * First account of the batch; only getBankLogInfo and getBankCateId read it.
     */
    private DynamicObject bankAcct;
    /**
     * Accounts sent in the request; the single-account constructor adds its one record here so
     * validate and the request builder handle both constructors the same way.
     */
    private List<DynamicObject> bankAccts = new ArrayList<>();
    private boolean isDelete;
    private EBResult result;

    public BankAcctSyncService(DynamicObject bankAcct, boolean isDelete) {
        this.bankAcct = bankAcct;
        this.isDelete = isDelete;
        this.bankAccts.add(bankAcct);
        this.result = new EBResult();
    }

    /**
     * The list must hold at least one record, otherwise get(0) throws IndexOutOfBoundsException;
     * the list itself is stored, so later changes by the caller are seen here.
     */
    public BankAcctSyncService(List<DynamicObject> bankAccts, boolean isDelete) {
        this.bankAcct = bankAccts.get(0);
        this.bankAccts = bankAccts;
        this.isDelete = isDelete;
        this.result = new EBResult();
    }

    /**
     * Stops at the first account whose opening bank is in China and has no city, setting ERROR and
     * a localized message naming that bank; an empty list passes.
     */
    @Override
    public boolean validate() {
        // 查找账号对应的开户行
        if(bankAccts.size() >0){
            for(DynamicObject data : bankAccts){
                // The opening bank is looked up in bd_finorginfo by the id of the account's "bank"
                // reference.
                QFilter qFilter = new QFilter("id", "=", data.getDynamicObject("bank").getLong("id"));
                DynamicObject finOrg = QueryServiceHelper.queryOne("bd_finorginfo",
                        "id,name,number," +
                                "country.threecountrycode,country.name,country.number,city",
                        qFilter.toArray());
                String finOrgName = finOrg.getString("name");
                String countryName = finOrg.getString("country.name");
                String countryNum = finOrg.getString("country.number");
                String countryThreeCode = finOrg.getString("country.threecountrycode");
                //国家为中国的开户行缺少城市信息时不能同步
                if ((finOrg.get("city") == null ) && AccountBankHelper.isChina(countryName, countryNum, countryThreeCode)) {
                    result.setStatusCode(EBResultStatusCode.ERROR);
                    result.setErrMsg(
                            ResManager.loadKDString(
                                    "保存失败。开户行【%s】缺少城市信息无法同步银行账户给银企，请先完善“合作金融机构”。",
                                    "AcctSyncServiceStragety_6", "tmc-bei-business",
                                    new Object[]{finOrgName}).toString());
                    return false;
                }
            }


        }
        return true;
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void rollback(String errMsg, Exception e) {
        result.setStatusCode(EBResultStatusCode.ROLLBACK);
        result.setErrMsg(errMsg);

    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        result.setStatusCode(EBResultStatusCode.ERROR);
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleResultBody(String resultBody) {
        // Any response body that reaches here counts as success; its content is not read.
        result.setStatusCode(EBResultStatusCode.SUCCESS);
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {

        // A fresh builder is made on each call from the full account list and the delete flag.
        return new BankAcctSyncRequestBuilder(bankAccts, isDelete);
    }

    public String getEntityName() {
        return "bd_accountbanks";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        return BankLogInfoFactory.generateBankAcctLog(bankAcct);
    }

    @Override
    public EBResult getEBResult() {
        return result;
    }

    public Long getBankCateId() {
        return BankCateHelper.getBankCateId(bankAcct);
    }
}
