/*
 * Defines which transaction detail fields are copied into a bill's bank check entry and the type
 * each is written as. getDetailInfoFields hands out a copy of the shared field map, and the two
 * select-field methods add nothing beyond it. setDetailInfoEntry walks such a map and sets each
 * entry field from the detail.
 */
package kd.tmc.bei.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;

import org.graalvm.collections.Pair;

/**
 * 银行对账码分录（bankcheckentity）关联交易明细信息字段
 * <p>分录字段 -> (交易明细字段, 数据类型)，转单及历史数据升级时按此将交易明细信息写入分录</p>
 */
public class DetailInfoExtFieldsHelper {

    /** 各单据共有的明细信息字段，调用方的查询字段已包含 */
    private static final Map<String, Pair<String, DataType>> COMMON_FIELDS = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps this order for writing; each key is the entry field, the pair's left
        // side the detail field and its right side the type.
        COMMON_FIELDS.put("edetailid", Pair.create("id", DataType.LongType));
        COMMON_FIELDS.put("edetailbillno", Pair.create("billno", DataType.StringType));
        COMMON_FIELDS.put("ebizdate", Pair.create("bizdate", DataType.DateType));
        COMMON_FIELDS.put("ecurrency", Pair.create("currency", DataType.LongType));
        COMMON_FIELDS.put("edebitamount", Pair.create("debitamount", DataType.BigDecimalType));
        COMMON_FIELDS.put("ecreditamount", Pair.create("creditamount", DataType.BigDecimalType));
    }

    /**
     * 单据银行对账码分录的明细信息字段
     *
     * @param entityName 单据标识
     * @return 分录字段 -> (交易明细字段, 数据类型)
     */
    public static Map<String, Pair<String, DataType>> getDetailInfoFields(String entityName) {
        // A new map on each call, so a caller can add or remove fields without changing the shared
        // static map.
        return new LinkedHashMap<>(COMMON_FIELDS);
    }

    /**
     * 单据查询字段中，共有字段以外的分录明细信息字段，以逗号开头
     */
    public static String getExtDetailInfoSelectFields(String entityName) {
        // 各单据只有共有字段，无扩展字段
        return "";
    }

    /**
     * 交易明细查询字段中，共有字段以外的明细信息字段，以逗号开头
     */
    public static String getSrcDetailInfoSelectFields(String entityName) {
        // 各单据只有共有字段，无扩展字段
        return "";
    }

    /**
     * 将交易明细（或上游单据）的明细信息写入银行对账码分录行
     *
     * @param detail 交易明细
     * @param entry 银行对账码分录行
     * @param detailInfoFields 分录字段 -> (交易明细字段, 数据类型)
     */
    public static void setDetailInfoEntry(DynamicObject detail, DynamicObject entry, Map<String, Pair<String, DataType>> detailInfoFields) {
        // A null source value clears the entry field rather than leaving its old value.
        for (Map.Entry<String, Pair<String, DataType>> field : detailInfoFields.entrySet()) {
            String srcField = field.getValue().getLeft();
            DataType dataType = field.getValue().getRight();
            Object value = detail.get(srcField);
            if (value == null) {
                entry.set(field.getKey(), null);
            } else if (DataType.LongType.equals(dataType)) {
                // 基础资料取其主键
                entry.set(field.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : detail.getLong(srcField));
            } else if (DataType.BigDecimalType.equals(dataType)) {
                // Decimal, date and any other type are read again through the typed getters, so an
                // unlisted type is written as text.
                entry.set(field.getKey(), detail.getBigDecimal(srcField));
            } else if (DataType.DateType.equals(dataType)) {
                entry.set(field.getKey(), detail.getDate(srcField));
            } else {
                entry.set(field.getKey(), detail.getString(srcField));
            }
        }
    }
}
