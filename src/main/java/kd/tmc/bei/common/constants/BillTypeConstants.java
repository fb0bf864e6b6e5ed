package kd.tmc.bei.common.constants;

/**
 * 付款单单据类型（bos_billtype）的预置id
 */
public class BillTypeConstants {
    /** 采购付款 */
    public static final Long PAYBILL_PUR = 701L;
    /** 其他付款 */
    public static final Long PAYBILL_OTR = 702L;
    /** 同名划转 */
    public static final Long PAYBILL_SYN = 703L;
    /** 暂收暂付（现金） */
    public static final Long PAYBILL_CASH = 704L;
    /** 跨主体付款 */
    public static final Long PAYBILL_SPAN = 705L;
    /** 数字人民币付款 */
    public static final Long PAYBILL_DCEP = 706L;
}
