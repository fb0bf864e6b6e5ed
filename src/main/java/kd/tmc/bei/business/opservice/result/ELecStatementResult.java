package kd.tmc.bei.business.opservice.result;

import kd.tmc.fbp.service.ebservice.data.EBResult;

/**
 * 电子对账单下载结果
 */
public class ELecStatementResult extends EBResult {
}
