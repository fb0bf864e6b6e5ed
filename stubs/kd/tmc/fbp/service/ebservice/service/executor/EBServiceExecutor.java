// Stand-in for the base library's bank service executor: runs a service's steps against the bank gateway.
package kd.tmc.fbp.service.ebservice.service.executor;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.gateway.BankGateway;
import kd.tmc.fbp.service.ebservice.log.BankLogger;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusDetail;

public class EBServiceExecutor implements IEBServiceExecutor {
    private static final Log logger = LogFactory.getLog(EBServiceExecutor.class);

    private final String operateType;
    private final boolean direct;

    /** A direct executor does not reach the bank: it answers a status change request with the states it asks for. */
    public EBServiceExecutor(String operateType, boolean direct) {
        this.operateType = operateType;
        this.direct = direct;
    }

    /**
     * validate, beforeRequest, build the request and send it; the answer goes to handleResultBody.
     * A refusal before processing goes to rollback, any other failure to handleEBException.
     */
    @Override
    public <T> T execute(IEBService<T> service) {
        if (!service.validate()) {
            return service.getEBResult();
        }
        try {
            service.beforeRequest();
        } catch (RuntimeException e) {
            logger.error("beforeRequest " + operateType + ": " + e.getMessage());
            service.handleEBException(null, e.getMessage(), e);
            return service.getEBResult();
        }
        EBRequest request = null;
        String body;
        try {
            request = service.getRequestBuilder().buildRequest();
            body = direct ? answerDirectly(request) : BankGateway.send(request);
        } catch (EBBizNCException e) {
            BankLogger.log(service, operateType, request, e.getMessage());
            if (e.isBeforeProcess()) {
                service.rollback(e.getMessage(), e);
            } else {
                service.handleEBException(null, e.getMessage(), e);
            }
            return service.getEBResult();
        } catch (RuntimeException e) {
            BankLogger.log(service, operateType, request, e.getMessage());
            service.handleEBException(null, e.getMessage(), e);
            return service.getEBResult();
        }
        BankLogger.log(service, operateType, request, null);
        try {
            service.handleResultBody(body);
        } catch (RuntimeException e) {
            logger.error("handleResultBody " + operateType + ": " + e.getMessage());
            service.handleEBException(body, e.getMessage(), e);
        }
        return service.getEBResult();
    }

    private static String answerDirectly(EBRequest request) {
        PayStatusBody statusBody = JSON.parseObject(JSON.toJSONString(request.getBody()), PayStatusBody.class);
        PayBody answer = new PayBody();
        for (PayStatusDetail change : statusBody.getDetails()) {
            PayDetail detail = new PayDetail();
            detail.setDetailSeqID(change.getDetailSeqID());
            detail.setBatchSeqID(change.getBatchSeqID());
            detail.setEbStatus(change.getModifyStatus() == 12 ? "EB_SUCCESS" : "EB_FAIL");
            detail.setEbStatusMsg(change.getUpdateReason());
            detail.setUpdateStatus(BankReturnStatusEnum.BANK_SUCCESS.getValue());
            answer.getDetails().add(detail);
            answer.setBatchSeqID(change.getBatchSeqID());
        }
        answer.setTotalCount(answer.getDetails().size());
        return JSON.toJSONString(answer);
    }
}
