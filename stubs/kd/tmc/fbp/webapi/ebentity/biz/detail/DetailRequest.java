// Stand-in for the base library's transaction detail request.
package kd.tmc.fbp.webapi.ebentity.biz.detail;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

public class DetailRequest extends EBRequest {

}
