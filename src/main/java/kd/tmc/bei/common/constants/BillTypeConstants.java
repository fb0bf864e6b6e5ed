package kd.tmc.bei.common.constants;

/**
 * 付款单单据类型id
 */
public class BillTypeConstants {
    public static final Long PAYBILL_SYN = 1L;
    public static final Long PAYBILL_CASH = 2L;
    public static final Long PAYBILL_SPAN = 3L;
    public static final Long PAYBILL_DCEP = 4L;
    public static final Long PAYBILL_PUR = 5L;
}
