// Stand-in for the platform's entity type utility: the filterable fields of an entity, each of the property kind its values in the store show (amounts, dates, creation and modification times).
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.ModifyDateProp;

public class EntityTypeUtil {

    public List<FilterField> getFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        for (IDataEntityProperty p : entityType.getProperties()) {
            Class<?> type = p.getPropertyType();
            if (DynamicObjectCollection.class.equals(type)) {
                continue;
            }
            IDataEntityProperty kind = p;
            if (BigDecimal.class.equals(type)) {
                kind = new AmountProp(p.getName(), type);
            } else if (Date.class.isAssignableFrom(type)) {
                kind = "createtime".equals(p.getName()) ? new CreateDateProp(p.getName(), type)
                        : "modifytime".equals(p.getName()) ? new ModifyDateProp(p.getName(), type) : new DateProp(p.getName(), type);
            }
            fields.add(new FilterField(kind, p.getName()));
        }
        return fields;
    }
}
