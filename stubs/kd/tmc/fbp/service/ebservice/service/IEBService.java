// Stand-in for the base library's bank service: the steps that an executor runs for one bank request.
package kd.tmc.fbp.service.ebservice.service;

import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

public interface IEBService<T> {

    /** False stops the run before anything is sent; the result is then getEBResult(). */
    boolean validate();

    /** Work done before the request is built and sent (state changes of the bills). */
    void beforeRequest();

    IEBRequestBuilder getRequestBuilder();

    /** The bank's answer, the response body. */
    void handleResultBody(String resultBody);

    /** The request failed or its answer could not be handled: the bank's outcome is not known. */
    void handleEBException(String resultBody, String errMsg, Exception e);

    /** The bank refused the request before processing it: nothing was done there. */
    void rollback(String errMsg, Exception e);

    BankLogInfo getBankLogInfo();

    T getEBResult();
}
