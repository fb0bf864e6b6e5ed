// Stand-in for the SDK's extension point that fills extra fields of a downloaded bank balance.
package kd.sdk.tmc.bei.extpoint.balance;

import kd.bos.dataentity.entity.DynamicObject;

public interface IFillBankBalance {
    void fillExtBankBalance(DynamicObject bankBalance, String balanceJson);
}
