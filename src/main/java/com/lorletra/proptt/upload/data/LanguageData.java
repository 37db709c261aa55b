/*
 * Pairs a language code with its display name in two public, mutable fields.
 */
package com.lorletra.proptt.upload.data;

public class LanguageData {
	
	public String code = "";
	public String name = "";
	
	public LanguageData(String code, String name){
		this.code = code;
		this.name = name;
	}
	
}
