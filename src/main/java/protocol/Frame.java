/*
 * Encodes and decodes a serial frame made of a type byte, a sequence number, a two-byte
 * little-endian length, a module byte, a command byte, data bytes and an XOR checksum. toBytes
 * adds the sync bytes 0xFE 0xFA at the front. parse expects the frame without them and checks
 * length, checksum, module and command in that order, recording the first failure in result. Only
 * module 0x02 with command 0x82 is decoded, into a ButtonFrame. Sequence numbers come from a
 * static counter that initHeader advances.
 */
package protocol;

import android.util.Log;

import com.lorletra.propttsdk.core.PTTController;

public class Frame {
    /**
     * Shared by every frame in the process; each initHeader call advances it by one.
     */
    public static byte sequence = 0;
    public static byte nextSequence(){
        if (sequence == 0xFF)
            sequence = 0x00;
        return ++sequence;
    }

    public byte type = 0;
    public byte seqNo;


    protected void initHeader() {
        type = 0x40;
        seqNo = nextSequence();
    }

    public byte module;
    public byte command;
    public  byte data[];
    public ResultCode result;

    /**
     * length counts the module and command bytes plus the data, so the data array gets length
     * minus 2 bytes; for example 3 gives a single data byte.
     */
    public void setLength(int length){
        this.length = (short)length;
        this.data = new byte[this.length-2];
    }

    private short length;
    public short getLength(){
    	return this.length; 
    }
    
    public byte crc;
    
    /**
     * Adds the seven bytes outside the counted length: two sync bytes, type, sequence, two length
     * bytes and the checksum; length 3 gives a 10-byte frame.
     */
    public int getFrameSize(){

        return this.getLength() + 7 ;
    }
    /**
     * length comes from the caller and is not read from bytes 2 and 3; with length 3 the array
     * must hold 8 bytes: type, sequence, two length bytes, module, command, one data byte and
     * checksum.
     */
    public static Frame parse(byte bytes[], short length) {

        Frame ret = new Frame();
        ret.result = ResultCode.INVALID_PROTOCOL_LENGTH ;

        if (bytes.length -1 != length + 2 + 2)
            return ret;

        // The checksum covers every byte before the last, which is the same range toBytes covers
        // once its sync bytes are removed.
        byte crc = xorChecksum(bytes, 0, bytes.length-1);
        if (bytes[bytes.length-1] != crc )
        {
            ret.result = ResultCode.INVALID_CRC;
            return ret;
        }

        byte mod=bytes[4], cmd = bytes[5]  ;
        ret.module= mod;
        ret.command= cmd ;
        PTTController.getInstance().writeLog("PRT","USBDeviceSerial,getProtocol,mod,"+mod);
        if(ret.module==0x02){
            PTTController.getInstance().writeLog("PRT","USBDeviceSerial,getProtocol,cmd,"+cmd);
            if(ret.command==(byte)0x82){
                // Building a ButtonFrame runs initHeader, which advances the shared sequence
                // counter, before seqNo is overwritten with the received one.
                ret = new ButtonFrame();
                ret.result = ResultCode.SUCCESS;
                ret.setLength(length);
                ret.type = bytes[0];
                ret.seqNo = bytes[1];
                ret.crc = crc;
                // With length 2 the data array is empty and button stays null.
                if (ret.data.length > 0) {
                    byte but = bytes[6];
                    // Each code maps to the ButtonType of that value; codes not listed leave
                    // button null.
                    switch (but) {
                        case 0x01:
                            ((ButtonFrame)ret).button = ButtonType.SOS;break;
                        case 0x02:
                            ((ButtonFrame)ret).button = ButtonType.Recording;break;
                        case 0x03:
                            ((ButtonFrame)ret).button = ButtonType.VideoCall;break;
                        case 0x04:
                            ((ButtonFrame)ret).button = ButtonType.LED_ON;break;
                        case 0x05:
                            ((ButtonFrame)ret).button = ButtonType.LED_OFF;break;
                        case 0x06:
                            ((ButtonFrame)ret).button = ButtonType.VOLUME_DOWN;break;
                        case 0x07:
                            ((ButtonFrame)ret).button = ButtonType.VOLUME_UP;break;
                        case 0x08:
                            ((ButtonFrame)ret).button = ButtonType.AudioCall;break;
                    }
                    Log.d("lsc", "ret.button " + but + ", " + ((ButtonFrame)ret).button);
                }

            }else{
                ret.result = ResultCode.NO_SEARCH_CMD;
            }
        }else{
            ret.result = ResultCode.NO_SEARCH_MOD;
        }
        return ret;
    }


    public static byte[] toBytes(Frame frame) {
        byte[] data = new byte[frame.getFrameSize()];
        data[0] = (byte) 0xFE;
        data[1] = (byte) 0xFA;
        data[2] = frame.type;
        data[3] = frame.seqNo;
        // Low byte first: length 3 is written as 03 00.
        byte[] bl = shortToBytes(frame.getLength());
        data[4] = bl[0];
        data[5] = bl[1];

        data[6] = frame.module;
        data[7] = frame.command;

        for (int i=0; i< frame.data.length; i++) {
            data[8+i]  = frame.data[i];
        }

        // XOR runs from type at index 2 through the last data byte, leaving out the sync bytes and
        // the checksum slot itself.
        data[8+frame.data.length] = xorChecksum(data, 2, frame.data.length+7);

        Log.d("lsc", "test hex " + toHex(data));
        return data;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x ", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] shortToBytes(short value) {
        byte[] result = new byte[2];
        result[0] = (byte)value;
        result[1] = (byte)(value >> 8);
        return result;
    }

    /**
     * XORs length bytes starting at offset; for example 0x40 ^ 0x01 gives 0x41.
     */
    private static byte xorChecksum(byte[] data, int offset, int length) {
        byte sum = 0x00;
        for (int i=0; i< length; i++) {
            sum ^= data[offset+i];
        }
        return sum;
    }

    public static enum  ResultCode{
        SUCCESS(1), INVALID_PROTOCOL_LENGTH(2), INVALID_CRC(3), NO_SEARCH_CMD(4), NO_SEARCH_MOD(5), UNKOWN(-1);

        private int code;
        private ResultCode(int code) {
            this.code = code;
        }
    }

    public static enum ButtonType {
        SOS((byte)0x01), Recording((byte)0x02), VideoCall((byte)0x03), LED_ON((byte)0x04),
        LED_OFF((byte)0x05), VOLUME_DOWN((byte)0x06), VOLUME_UP((byte)0x07), AudioCall((byte)0x08);
        private final byte value;

        private ButtonType(byte value) {
            this.value = value;
        }
    }
}
