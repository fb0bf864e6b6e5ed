// Stand-in for the platform's property interface.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    Class<?> getPropertyType();

    String getAlias();
}
