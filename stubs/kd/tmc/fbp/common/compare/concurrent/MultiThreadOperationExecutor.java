// Stand-in for the base library's batch executor: splits the data into batches and runs them one after another.
package kd.tmc.fbp.common.compare.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class MultiThreadOperationExecutor {
    public <T, R> List<R> doBatchOperation(List<T> data, int batchSize, Function<List<T>, R> operation) {
        List<R> results = new ArrayList<>();
        for (int i = 0; i < data.size(); i += batchSize) {
            results.add(operation.apply(new ArrayList<>(data.subList(i, Math.min(data.size(), i + batchSize)))));
        }
        return results;
    }
}
