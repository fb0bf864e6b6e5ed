// Stand-in for the base library's compare value: one record's value of one property.
package kd.tmc.fbp.common.compare.data;

public class ComparePropValue {
    private final Object id;
    private final Object data;

    public ComparePropValue(Object id, Object data) {
        this.id = id;
        this.data = data;
    }

    public Object getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) data;
    }

    @Override
    public String toString() {
        return id + "=" + data;
    }
}
