// Stand-in for the platform's conversion table definition: the id under which an entity's table is linked.
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final Long tableId;
    private final String entityNumber;
    private final String tableNumber;

    public TableDefine(Long tableId, String entityNumber, String tableNumber) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.tableNumber = tableNumber;
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getTableNumber() {
        return tableNumber;
    }
}
