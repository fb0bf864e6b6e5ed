// Stand-in for the platform's validation results of an operation: the messages the validators raised.
package kd.bos.entity.validate;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResultCollection {
    private final List<? extends IOperateInfo> errors;

    public ValidateResultCollection(List<? extends IOperateInfo> errors) {
        this.errors = errors;
    }

    public String getMessage() {
        return errors.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
