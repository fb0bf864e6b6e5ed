/*
 * Rejects enabling a cross-border transaction type when another enabled record already has the
 * same name and bank category. Each entity is checked with one query against bei_crosstrantype,
 * and any match adds an error for that entity.
 */
package kd.tmc.bei.business.validate.crosstrantype;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 
 *跨境交易类型启用校验器
 */
public class CrossTranTypeEnableValidator  extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("ispresetdata");
		selector.add("name");
		selector.add("bankcate");
		selector.add("enable");
		selector.add("id");
		return selector;
	}

	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException 
	{
		for (ExtendedDataEntity data : dataEntities) 
		{
			DynamicObject info = data.getDataEntity();			
			String name = info.getString("name");
			DynamicObject bankCateDo = info.getDynamicObject("bankcate");
			QFilter qFilter = new QFilter("name","=",name);
			qFilter.and("bankcate","=",bankCateDo.getPkValue());
			// Only records whose enable field is 1 count as conflicts; others with the same name
			// and bank category do not block.
			qFilter.and("enable","=","1");
			// Excluding the record's own id keeps an already enabled type from conflicting with
			// itself.
			qFilter.and("id","!=",info.getLong("id"));
			DynamicObjectCollection resultDt = QueryServiceHelper.query("bei_crosstrantype", "id", qFilter.toArray(), null);
			if(!resultDt.isEmpty()) {
				this.addErrorMessage(data,ResManager.loadKDString("启用失败，存在相同名称和银行类别的跨境交易类型。", "CrossTranTypeEnableValidator_0", "tmc-bei-business"));
			} 
		}
	}

}
