// Stand-in for the platform's dynamic entity type: a name, an alias (table) and the properties seen.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private String alias;
    private final Map<String, DynamicProperty> properties;
    private final Map<String, DynamicObjectType> entryTypes;

    public DynamicObjectType(String name) {
        this.name = name;
        this.alias = "t_" + name;
        this.properties = new LinkedHashMap<>();
        this.entryTypes = new LinkedHashMap<>();
    }

    /** A type of another name over the same table and properties as the given one. */
    protected DynamicObjectType(String name, DynamicObjectType shared) {
        this.name = name;
        this.alias = shared.alias;
        this.properties = shared.properties;
        this.entryTypes = shared.entryTypes;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /**
     * Every type gives this one route key here; in the platform it comes from the entity's
     * metadata.
     */
    public String getDBRouteKey() {
        return "tmc";
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection result = new DataEntityPropertyCollection();
        result.addAll(properties.values());
        return result;
    }

    public DynamicProperty getProperty(String propName) {
        return properties.get(propName);
    }

    /** Registers a property the first time a value is set under its name. */
    public DynamicProperty touchProperty(String propName, Object value) {
        DynamicProperty property = properties.get(propName);
        if (property == null) {
            property = value instanceof DynamicObject
                    ? new BasedataProp(propName, ((DynamicObject) value).getDynamicObjectType())
                    : new DynamicProperty(propName, value == null ? null
                    : (value instanceof DynamicObjectCollection ? DynamicObjectCollection.class : value.getClass()));
            property.setParent(this);
            properties.put(propName, property);
        } else if (value != null && property.getPropertyType() == Object.class) {
            property.setPropertyType(value.getClass());
        }
        return property;
    }

    /** The row type of the entry collection held under the given property. */
    public DynamicObjectType getEntryType(String entryName) {
        return entryTypes.computeIfAbsent(entryName, DynamicObjectType::new);
    }

    @Override
    public String toString() {
        return name;
    }
}
