/*
 * Rejects saving an account favorite when the current user already owns another
 * bei_account_favorite record with the same bank account and currency. Each entity is checked on
 * its own with one exists query.
 */
package kd.tmc.bei.business.validate.online;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description: 收藏校验器
 */
public class FavoriteSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the two fields that the duplicate filter reads from each entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("accountbank");
        selector.add("currency");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedData : dataEntity) {
            DynamicObject entity = extendedData.getDataEntity();
            // The "id !=" filter keeps a favorite from matching itself when it is saved again. The
            // creator filter confines the check to the current user's favorites.
            QFilter[] filters = new QFilter[]{
                    new QFilter("id", "!=", entity.getPkValue()),
                    new QFilter("creator", "=", RequestContext.get().getCurrUserId()),
                    new QFilter("accountbank.id", "=", entity.getLong("accountbank.id")),
                    new QFilter("currency.id", "=", entity.getLong("currency.id"))
            };
            boolean exists = QueryServiceHelper.exists("bei_account_favorite", filters);
            if (exists) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("收藏已存在。", "FavoriteSaveValidator_0", "tmc-bei-business", new Object[0]));
            }
        }
    }
}
