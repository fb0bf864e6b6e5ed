// Stand-in for the platform's conversion table definition: one table id per entity, handed out in order of first use.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class TableDefine {
    private static final Map<String, Long> TABLE_IDS = new LinkedHashMap<>();

    private final String entityNumber;
    private final Long tableId;

    private TableDefine(String entityNumber, Long tableId) {
        this.entityNumber = entityNumber;
        this.tableId = tableId;
    }

    /** The table definition of an entity's main table. */
    public static synchronized TableDefine of(String entityNumber) {
        Long id = TABLE_IDS.computeIfAbsent(entityNumber, k -> (long) TABLE_IDS.size() + 1L);
        return new TableDefine(entityNumber, id);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getTableId() {
        return tableId;
    }
}
