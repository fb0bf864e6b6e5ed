// Stand-in for the platform's conversion data service: table definitions of the entities.
package kd.bos.botp;

import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertDataService {

    public TableDefine loadTableDefine(String entityNumber, String entryNumber) {
        return TableDefine.of(entityNumber);
    }
}
