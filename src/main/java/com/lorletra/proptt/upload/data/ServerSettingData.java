/*
 * Holds one setting entry: a title, an explanation and an integer on/off value, set by the
 * constructor and changed through the accessors.
 */
package com.lorletra.proptt.upload.data;

// Menu에 접근해서 사용자 ON/OFF 선택 가능한 데이터 (box 단위)

public class ServerSettingData {
    private String  settingTitle;
    private String  settingExplanation;
    /**
     * An int rather than a boolean, and nothing in this class limits it to two values.
     */
    private int onOff;

    public ServerSettingData(String settingTitle, String settingExplanation, int onOff) {
        this.settingTitle  = settingTitle;
        this.settingExplanation = settingExplanation;
        this.onOff = onOff;
    }

    //Getter
    public String getsettingTitle() {
        // Reached through getsettingTitle, whose name keeps the field's lowercase s; the
        // explanation accessors follow the same pattern.
        return settingTitle;
    }
    //Setter
    public void setsettingTitle(String settingTitle) {
        this.settingTitle = settingTitle;
    }

    //Getter
    public String getsettingExplanation() {
        return settingExplanation;
    }
    //Setter
    public void setsettingExplanation(String settingExplanation) {
        this.settingExplanation = settingExplanation;
    }

    //Getter
    public int getOnOff() {
        return onOff;
    }
    //Setter
    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }
}
