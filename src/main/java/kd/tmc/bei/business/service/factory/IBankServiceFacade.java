/*
 * Declares bank balance lookups, either for one account and currency or in batch up to a date,
 * plus a bank connection test.
 */
package kd.tmc.bei.business.service.factory;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IBankServiceFacade {

    /**
     * 获得银行账号当前最新余额
     */
    BigDecimal getCurBalance(Long acctBankId, Long currncyId);

    /**
     * 批量查询余额业务逻辑
     */
    Map<String, BigDecimal> getBalanceBatch(List<Long> orgIdList, List<Long> bankAcctId, Date queryDate);

    /**
     * 获得可用余额
     */
    BigDecimal getValidBalance(Long acctBankId, Long currncyId);

    /**
     * 连接测试
     */
    Map<String, Object> testConnect();

    /**
     * In the implementation shown, this overload has no organisation filter and its keys leave out
     * the organisation.
     */
    Map<String, BigDecimal> getBalanceBatch(List<Long> bankAcctId, Date queryDate);
}
