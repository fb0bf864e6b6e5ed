/*
 * Queries online balances for the bank accounts whose ids the parameter holds. It makes one
 * bank-service call per account and currency pair, and collects the results in the order the
 * accounts were loaded, then by currency within each account.
 */
package kd.tmc.bei.business.ebservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;

/**
 * 联机余额查询：每个银行账户的每个币别（参数未指定币别时取账户的全部币别）查询一次
 */
public class EBBalanceQueryService {
    private final BalanceQueryParam balanceQueryParam;

    public EBBalanceQueryService(BalanceQueryParam balanceQueryParam) {
        this.balanceQueryParam = balanceQueryParam;
    }

    public List<BalanceResult> queryBatchBalance() {
        List<BalanceResult> results = new ArrayList<>();
        DynamicObject[] bankAccts = BusinessDataServiceHelper.load(balanceQueryParam.getIdList().toArray(),
                EntityMetadataCache.getDataEntityType("bd_accountbanks"));
        for (DynamicObject bankAcct : bankAccts) {
            List<DynamicObject> currencies = new ArrayList<>();
            // A currency set on the parameter replaces the account's own list, so each account is
            // queried once. Otherwise every currency row on the account counts: two accounts with
            // three and one currencies give four results, and an account with no currency rows
            // gives none.
            if (balanceQueryParam.getCurrency() != null) {
                currencies.add(balanceQueryParam.getCurrency());
            } else {
                for (DynamicObject currency : bankAcct.getDynamicObjectCollection("currency")) {
                    currencies.add(currency.getDynamicObject("fbasedataid"));
                }
            }
            for (DynamicObject currency : currencies) {
                // Each pair gets a fresh query info built from the shared parameter, so the
                // account, currency and number list set below apply to this call only.
                BalanceQueryInfo queryInfo = new BalanceQueryInfo(balanceQueryParam);
                queryInfo.setBankAcct(bankAcct);
                queryInfo.setCurrency(currency);
                queryInfo.setBankAccts(new ArrayList<>(Collections.singletonList(bankAcct.getString("bankaccountnumber"))));
                results.add(EBServiceFacadeFactory.getBankService().queryBatchBalance(queryInfo));
            }
        }
        return results;
    }
}
