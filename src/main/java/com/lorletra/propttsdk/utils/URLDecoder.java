/*
 * Decodes URL-encoded text as UTF-8; any failure yields an empty string.
 */
package com.lorletra.propttsdk.utils;

public class URLDecoder{

	public static String decode(String message) {
		try{
			return java.net.URLDecoder.decode(message, "UTF8");
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}
}
