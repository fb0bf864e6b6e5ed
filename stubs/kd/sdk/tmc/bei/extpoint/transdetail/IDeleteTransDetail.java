// Stand-in for the SDK's extension point that narrows which downloaded details may be deleted.
package kd.sdk.tmc.bei.extpoint.transdetail;

import kd.bos.orm.query.QFilter;

public interface IDeleteTransDetail {
    QFilter getQfilterCanDelete();
}
