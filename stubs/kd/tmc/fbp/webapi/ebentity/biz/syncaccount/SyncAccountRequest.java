// Stand-in for the base library's account synchronisation request.
package kd.tmc.fbp.webapi.ebentity.biz.syncaccount;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

public class SyncAccountRequest extends EBRequest {

}
