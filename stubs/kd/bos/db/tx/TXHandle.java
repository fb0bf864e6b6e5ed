// Stand-in for the platform's transaction handle: the in-memory store writes at once, so closing does nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
