/*
 * Frame for module 0x02, command 0x82, whose one data byte holds the pressed button code.
 */
package protocol;

public class ButtonFrame extends Frame {

    public ButtonType button;


    public ButtonFrame() {
        super();
        this.initHeader();
        this.setLength(3);
        this.module = 0x02;
        this.command = (byte)0x82;
    }

}
