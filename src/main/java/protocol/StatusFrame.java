/*
 * Builds a status frame for module 0x02, command 0x0d, whose one data byte stays 0 until setState
 * writes the state's byte.
 */
package protocol;

public class StatusFrame extends Frame {
    public StatusFrame() {
        super();
        this.initHeader();
        this.setLength(3);
        this.module = 0x02;
        this.command =  0x0d;
    }

    private CommandState state;

    public void setState(CommandState state) {
        this.state = state;
        this.data[0] = state.getValue();
    }
}
