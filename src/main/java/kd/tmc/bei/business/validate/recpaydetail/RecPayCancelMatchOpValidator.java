/*
 * Validates cancel-match on receipt and payment details. An empty selection aborts the whole
 * operation. Otherwise each detail must be accounted, and must either be smart-matched or have one
 * of five recorded ways. The two checks are independent, so one detail can receive both messages.
 */
package kd.tmc.bei.business.validate.recpaydetail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 收付款明细取消匹配操作校验器
 */
public class RecPayCancelMatchOpValidator extends AbstractTmcBizOppValidator {
	/**
	 * Returns its own list of the fields that validate reads.
	 */
	@Override
	public List<String> getSelector() {
		super.getSelector();
		List<String> lst = new ArrayList<String>();
		lst.add("receredtype");
		lst.add("billno");
		lst.add("smartmatch");
		lst.add("billno");
		lst.add("datasource");
		lst.add("receredway");
		return lst;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		// Unlike the per-row checks, an empty selection throws and stops the whole operation.
		if(EmptyUtil.isEmpty(dataEntity)) {
			throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "RecPayCancelMatchOpValidator_0", "tmc-bei-business", new Object[0]));
		}
		for(ExtendedDataEntity extendedDataEntity : dataEntity){
			DynamicObject detailDO = extendedDataEntity.getDataEntity();
			String receredType = detailDO.getString("receredtype");
			// 只有已入账的流水才可以取消匹配
			if(!ReceredtypeEnum.ACCOUNTED.getValue().equals(receredType)){
				this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("交易明细编号：%s未入账，不能取消匹配。", "RecPayCancelMatchOpValidator_1", "tmc-bei-business", detailDO.getString("billno")));
			}
			String smartmatch = detailDO.getString("smartmatch");
			String receredway = detailDO.getString("receredway");
			// The detail passes if either condition holds. For example, smartmatch not set but
			// receredway equal to the HANDMATCH value passes, case ignored. With no smart match, a
			// null receredway matches none of the listed values.
			if (!(MatchStatusEnum.SMARTMATCH.getValue().equals(smartmatch))
					&& !(StringUtils.equalsAnyIgnoreCase(receredway,
							ReceredWayEnum.BEIPAY.getValue(), ReceredWayEnum.HANDMATCH.getValue(),
							 ReceredWayEnum.DIFFERMATCH.getValue(), ReceredWayEnum.REVERSEMATCH.getValue(), ReceredWayEnum.SINGLEMATCH.getValue()))) {
				// 仅智能匹配或上述入账方式的流水，才可以取消匹配。
				this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("交易明细编号：%s未匹配记录，不能取消匹配。", "RecPayCancelMatchOpValidator_2", "tmc-bei-business", detailDO.getString("billno")));
			}
		}
	}
}
