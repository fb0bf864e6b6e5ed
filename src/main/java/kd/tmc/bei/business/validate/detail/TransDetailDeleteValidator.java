/*
 * Blocks deleting a transaction detail whose accounting period is already closed, unless parameter
 * bei015 is on for the detail's company. For each detail it goes from the bank account to its
 * company. It reads that company's cash management init to get a period type. It then finds the
 * period outline and the period whose ranges hold the detail's bizdate. Finally it reads the final
 * checkout record for that company and period. A checkout status of "3" adds an error naming the
 * billno and the period; any missing link in this chain lets the detail pass.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

/**
 * 交易明细批量删除校验
 *
 */
public class TransDetailDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity extendedData : dataEntitys) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            // 银行帐号
            DynamicObject accountbank = dataEntity.getDynamicObject("accountbank");
            DynamicObject company = accountbank == null ? null : accountbank.getDynamicObject("company");
            // 判断是否开启删除前会计期间反结账校验
            if (company != null) {
                // When bei015 is true the closing check is skipped for this company; the parameter
                // is read once per detail.
                boolean BEI015 = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.BEI.getId(),company.getLong("id"), "bei015");
                if(!BEI015){
                    long companyId = company.getLong("id");
                    // 删除前会计期间结账校验
                    QFilter queryFilter = new QFilter("org", "=", companyId);
                    DynamicObjectCollection casInit = QueryServiceHelper.query("cas_cashmgtinit", "id,periodtype.id", new QFilter[]{queryFilter});
                    // Only the first init record for the company is used, and its period type
                    // selects the outline group.
                    if(casInit != null&&casInit.size()>0){
                        long periodtypeId = casInit.get(0).getLong("periodtype.id");
                        Date detailBizDate = dataEntity.getDate("bizdate");
                        QFilter typeFilter = new QFilter("group", "=", periodtypeId);
                        DynamicObjectCollection periods = QueryServiceHelper.query("bd_periodoutline_tree", "id,outlinebegindate,outlineenddate", new QFilter[]{typeFilter});
                        // Keeps outlines whose begin and end both bound bizdate inclusively. For
                        // example, a bizdate of 150 ms lies in an outline from 100 to 200 ms, and
                        // so does one of exactly 200 ms; the first match is used.
                        List<DynamicObject> period = periods.stream().filter(e -> detailBizDate.getTime() - e.getDate("outlinebegindate").getTime() >= 0 && detailBizDate.getTime() - e.getDate("outlineenddate").getTime() <= 0).collect(Collectors.toList());
                        if(period.size()>0){
                            DynamicObject periodData = period.get(0);
                            QFilter peFilter = new QFilter("periodoutline", "=", periodData.getLong("id"));
                            DynamicObjectCollection bdPeriods = QueryServiceHelper.query("bd_period", "id,name,begindate,enddate", new QFilter[]{peFilter});
                            // The same inclusive range test is applied to the periods under that
                            // outline, taking the first period that contains bizdate.
                            Optional<DynamicObject> per = bdPeriods.stream().filter(e -> detailBizDate.getTime() - e.getDate("begindate").getTime() >= 0 && detailBizDate.getTime() - e.getDate("enddate").getTime() <= 0).findFirst();
                            if(per.isPresent()){
                                DynamicObject perData = per.get();
                                QFilter filter = new QFilter("org", "=", companyId);
                                filter.and(new QFilter("period", "=", perData.getLong("id")));
                                DynamicObjectCollection finalCheckOuts = QueryServiceHelper.query("cas_finalcheckout", "id,checkoutstatus", new QFilter[]{filter});
                                // Only the first checkout row for this company and period is
                                // examined.
                                if(finalCheckOuts.size()>0){
                                    DynamicObject checkout = finalCheckOuts.get(0);
                                    // Only status "3" blocks deletion; any other status lets the
                                    // detail through.
                                    if("3".equals(checkout.getString("checkoutstatus"))){
                                        String message = String.format(ResManager.loadKDString("交易明细编号为:【%1$s】的交易明细对应的会计期间【%2$s】已结账，请先进行反结账再删除该笔交易明细。", "TransDetailDeleteClearOp_3",
                                                "tmc-bei-opplugin"), dataEntity.getString("billno"), perData.getString("name"));
                                        this.addErrorMessage(extendedData, message);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

}
