// Stand-in for the platform's business-flow row: one bill linked by a conversion ("botp_bfrow" records of the store).
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId id;

    public BFRow(BFRowId id) {
        this.id = id;
    }

    public BFRowId getId() {
        return id;
    }
}
