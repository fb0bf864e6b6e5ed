// Stand-in for the base library's batch executor: splits the data into batches and runs the operation on each, in turn.
package kd.tmc.fbp.common.compare.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class MultiThreadOperationExecutor {

    public <T, R> List<R> doBatchOperation(List<T> dataList, int batchSize, Function<List<T>, R> operation) {
        List<R> results = new ArrayList<>();
        int size = Math.max(1, batchSize);
        for (int from = 0; from < dataList.size(); from += size) {
            results.add(operation.apply(new ArrayList<>(dataList.subList(from, Math.min(dataList.size(), from + size)))));
        }
        return results;
    }
}
