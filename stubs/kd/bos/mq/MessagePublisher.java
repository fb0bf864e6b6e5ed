// Stand-in for the platform's message queue publisher: each message published is kept as an "mq_message" record (no consumer is called).
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void close();
}
