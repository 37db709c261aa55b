/*
 * Defines watermark position constants, each value carrying a fixed integer code that id() returns
 * to callers.
 */
package com.dream.autosdkpoc;

public class AutoDeviceSettings {
	public enum AutoConst {
		
		WATERMARKPOSITION_LEFT_UP             (0xA2),
		WATERMARKPOSITION_LEFT_DOWN           (0xA3),
		WATERMARKPOSITION_RIGHT_UP            (0xA4),
		WATERMARKPOSITION_RIGHT_DOWN          (0xA5),
		WATERMARKPOSITION_CENTER              (0xA6),
		
		;
		private int param;
	    
	    AutoConst(int params) {
	    	param = params;
	    }
	    public  int id() {
	        return param;
	    }
	}
	
}
