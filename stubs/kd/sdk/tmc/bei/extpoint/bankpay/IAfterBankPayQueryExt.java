// Stand-in for the SDK's extension point that maps the reserved fields of a payment status to bill fields.
package kd.sdk.tmc.bei.extpoint.bankpay;

import java.util.Map;

public interface IAfterBankPayQueryExt {
    Map<String, String> getExtReversedFields();
}
