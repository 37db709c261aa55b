/*
 * Holds the signed-in user's own profile on top of the buddy fields: a database ID, hashed and
 * plain passwords, email, expiry text, language and last-channel data. The language defaults from
 * the device locale. Two Chinese locales map to script-tagged codes ("zh-Hans-CN", "zh-Hant-TW"),
 * and geLocale/getLocale map those codes, plus "pt-BR", back to Locale objects.
 */
package com.lorletra.proptt.upload.data;

import java.util.Locale;

public class MyInfo extends PTTBuddyInfo {
	private int userDBID=0;

    private String sha512Password="";
    private String plainPassword="";
    private String email="";
    private String expireDate="";


    // Language
    private String language="";
    

    
    /**
     * Locale.CHINESE has no country, so a plain "zh" default also becomes "zh-Hans-CN". For a
     * French France default, getLanguage() gives "fr" and the country is dropped.
     */
    public MyInfo() {
        super();
		Locale locale = Locale.getDefault();
		if (locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE))
			this.language = "zh-Hans-CN";
		else if (locale.equals(Locale.TAIWAN))
			this.language = "zh-Hant-TW";
		else
			this.language = locale.getLanguage();
    }

    public int getUserDBID() {
        return userDBID;
    }

    public void setUserDBID(int userDBID) {
        this.userDBID = userDBID;
    }
    
    public String getSha512Password() {
        return sha512Password;
    }

    /**
     * Stores the value as given; no hashing happens here, and plainPassword is kept in its own
     * field.
     */
    public void setSha512Password(String sha512Password) {
    	this.sha512Password = sha512Password;
    }

    public String getPlainPassword() {
      return plainPassword;
    }

    public void setPlainPassword(String plainPassword) {
        this.plainPassword = plainPassword;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }   
    
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Uses the same mapping as the constructor without needing an instance. It starts from
     * getLanguage(), so any other locale still loses its country.
     */
    public static String getDefaultLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();

        if (locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE))
    		language = "zh-Hans-CN";
    	else if (locale.equals(Locale.TAIWAN))
    		language = "zh-Hant-TW";

        return language;
    }

    /**
     * Starts from a language-only Locale and replaces it for the three tags it knows. Any other
     * string, such as "en", is used whole as the language with no country.
     */
    public Locale geLocale(){
		Locale locale=new Locale(language);
		
		if(language.equals("zh-Hans-CN")){
			locale=Locale.CHINA;
		}else if(language.equals("zh-Hant-TW")){
			locale=Locale.TAIWAN;
		}else if(language.equals("pt-BR")){
			locale=new Locale("pt", "BR");
		}
		return locale;
	}

	// Get Locale from Language Setting string
	public static Locale getLocale(String language){
		Locale locale=new Locale(language);
		
		if(language.equals("zh-Hans-CN")) {
			locale = Locale.CHINA;
		}else if(language.equals("zh-Hant-TW")) {
			locale = Locale.TAIWAN;
		}else if(language.equals("pt-BR")) {
			locale = new Locale("pt", "BR");
		}
		return locale;
	}

    // Last joined Channel's ID of last login
    private int lastChannelID=0;
    public int getLastChannelID() {
        return lastChannelID;
    }
    public void setLastChannelID(int lastChannelID) {
    	this.lastChannelID = lastChannelID;
    }

    // Last Joined Channels
	private String lastChannels="";
	public String getLastChannels() { return lastChannels; }
	public void setLastChannels(String lastChannels){
		this.lastChannels=lastChannels;
	}

}
