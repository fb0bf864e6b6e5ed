// Stand-in for the platform's message queue publisher: hands each message to the consumer registered for the queue.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void close();
}
