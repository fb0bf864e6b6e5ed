// Stand-in for the platform's message types of an operation result.
package kd.bos.form;

public enum MessageTypes {
    Default(0), Business(1);

    private final int value;

    MessageTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
