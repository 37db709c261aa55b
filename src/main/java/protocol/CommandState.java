/*
 * Byte codes for frame states; ON and FAIL both send 0x01, OFF and SUCCESS send 0x00.
 */
package protocol;

public enum CommandState {
    ON((byte)0x01), OFF((byte)0x00),
    SUCCESS((byte)0x00), FAIL((byte)0x01);

    private final byte value;
    private CommandState(byte b) {
        this.value = b;
    }

    public byte getValue() {
        return value;
    }
}
