// Stand-in for the base library's bank-enterprise error codes.
package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class BeErrorCode {
    public ErrorCode ONLINEQUERY_ERROR() {
        return new ErrorCode("tmc.bei.ONLINEQUERY_ERROR", ResManager.loadKDString("联机查询失败：%s", "BeErrorCode_1", "tmc-fbp-mservice"));
    }

    public ErrorCode CONNECT_ERR() {
        return new ErrorCode("tmc.bei.CONNECT_ERR", ResManager.loadKDString("银企连接测试失败：%s”", "BeErrorCode_2", "tmc-fbp-mservice"));
    }

    public ErrorCode COMMON() {
        return new ErrorCode("tmc.bei.COMMON", "%s");
    }
}
