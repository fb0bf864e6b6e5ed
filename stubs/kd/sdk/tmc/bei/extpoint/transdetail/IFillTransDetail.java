// Stand-in for the SDK's extension point that fills extra fields of a downloaded transaction detail.
package kd.sdk.tmc.bei.extpoint.transdetail;

import kd.bos.dataentity.entity.DynamicObject;

public interface IFillTransDetail {
    void fillExtData(DynamicObject transDetail, String extData);
}
