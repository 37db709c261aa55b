/*
 * Holds one row of settings or list data. Each constructor fills a different subset of title,
 * content, on/off value, selected key, update and version flags, price, date, read flag and ID.
 * Fields that a constructor leaves out stay null for strings and 0 for ints, so readers must know
 * which constructor built the object.
 */
package com.lorletra.proptt.upload.data;

// Menu에 접근해서 사용자 ON/OFF 선택 가능한 데이터 (box 단위)

public class SettingData {
    private String title;
    private String content;
    private String date;
    private String price;
    private String selectedKey;
    private int onOff;
    private int read;
    private int updateRequest;
    private int versionErr;
    private int id;

    public SettingData(String title) {
        this.title    = title;
    }

    public SettingData(String title, String content) {
        this.title   = title;
        this.content = content;
    }

    public SettingData(String title, String content, int onOff) {
        this.title   = title;
        this.content = content;
        this.onOff  = onOff;
    }

    /**
     * Differs from the (String, String, int, int) constructor only in the type of its fourth
     * parameter, so a String as the fourth argument lands here and sets selectedKey.
     */
    public SettingData(String title, String content, int onOff, String selectedKey) {
        this.title   = title;
        this.content = content;
        this.onOff  = onOff;
        this.selectedKey = selectedKey;
    }

    /**
     * Chosen when the fourth argument is an int; onOff then stays 0.
     */
    public SettingData(String title, String content, int updateRequest, int versionErr) {
        this.title  = title;
        this.content = content;
        this.updateRequest = updateRequest;
        this.versionErr  = versionErr;
    }

    /**
     * Sets only the price among the optional fields; onOff, selectedKey and the other ints stay at
     * their defaults.
     */
    public SettingData(String title, String content, String price) {
        this.title  = title;
        this.content = content;
        this.price  = price;
    }

    /**
     * The only way to set date and id, since neither has a setter; note that title is the second
     * argument here, after id.
     */
    public SettingData(int id, String title, String content, String date, int read) {
        this.title  = title;
        this.content = content;
        this.date  = date;
        this.read  = read;
        this.id    = id;
    }

    //Getter
    public String getContent() {
        return content;
    }
    //Setter
    public void setContent(String content) {
        this.content = content;
    }

    //Getter
    public String getTitle() {
        return title;
    }
    //Setter
    public void setTitle(String title) {
        this.title = title;
    }

    //Getter
    public int getOnOff() {
        return onOff;
    }
    //Setter
    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    //Getter
    public String getSelectedKey() {
        return selectedKey;
    }
    //Setter
    public void setSelectedKey(String selectedKey) {
        this.selectedKey = selectedKey;
    }

    //Getter
    public int getUpdateRequest() {
        return updateRequest;
    }
    //Setter
    public void setUpdateRequest(int updateRequest) {
        this.updateRequest = updateRequest;
    }

    //Getter
    public int getVersionErr() {
        return versionErr;
    }
    //Setter
    public void setVersionErr(int versionErr) {
        this.versionErr = versionErr;
    }

    //Getter
    public String getPrice() {
        return price;
    }
    //Setter
    public void setPrice(String price) {this.price = price;}

    //Getter
    public int getRead() {
        return read;
    }
    //Setter
    public void setRead(int read) {
        this.read = read;
    }

    //Getter
    public String getDate() {
        // Null unless the five-argument constructor supplied a date.
        return date;
    }

    //Getter
    public int getId() {
        // 0 unless set by the five-argument constructor.
        return id;
    }
}
