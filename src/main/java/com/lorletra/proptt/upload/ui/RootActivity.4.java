package com.lorletra.proptt.upload.ui;

import androidx.appcompat.app.AppCompatActivity;
import com.lorletra.proptt.upload.core.WriteLogging;
import com.lorletra.proptt.upload.listener.OnPTTServiceEvent;
import com.lorletra.proptt.upload.listener.OnUploadServiceEvent;
import com.lorletra.proptt.upload.utils.DLog;

// Static helpers that decide, per key code and device model, brand or manufacturer, whether a
// hardware key acts as a PTT, SOS, channel, function, map or recording key, and that log each decision.
public abstract class RootActivity extends AppCompatActivity implements OnPTTServiceEvent, OnUploadServiceEvent{

    /**
     * Shared log writer used by every key check. It must be assigned before any of these static
     * methods runs, because each one calls writeLog on it unconditionally.
     */
    protected static WriteLogging writeLogging;

    /**
     * Returns true when keyCode is the main PTT key on the current device. Each case compares
     * Build.MODEL, BRAND or MANUFACTURER, and an unknown key code or device yields false. The same
     * key code can mean different things on different models, and can also return true from
     * another check here, such as isSOSKey for 229.
     */
    public static boolean isDefaultKey(int keyCode) {

        boolean isPTTKey = false;

        // The key code is logged before the decision, so the log shows every key looked at,
        // including those that return false.
        writeLogging.writeLog("APP", "RootActivity,isDefaultKey,keyCode : " + keyCode);

        switch (keyCode) {
            case 131:
                // Exact, case-sensitive match: a model named "wp22" or "WP22X" does not qualify.
                if(android.os.Build.MODEL.equals("WP22") ||
                        android.os.Build.MODEL.equals("e720")) {
                    isPTTKey = true;
                }
                break;

            case 132:
                if(android.os.Build.MODEL.equals("TID715")) {
                    isPTTKey = true;
                }
                break;

            case 133:
                if(android.os.Build.MODEL.equals("LIVE ST20")) {
                    isPTTKey = true;
                }
                break;

            // 모델명 별
            case 228:
                if(android.os.Build.MODEL.equals("XP6") || android.os.Build.MODEL.equals("XP7") ||
                        android.os.Build.MODEL.equals("XP7700") || android.os.Build.MODEL.equals("XP8") ||
                        android.os.Build.MODEL.equals("XP9") || android.os.Build.MODEL.equals("XP10"))
                    isPTTKey = true;
                break;

            // TELO
            case 283:
                if(android.os.Build.MODEL.equals("TELO_M5") || android.os.Build.MODEL.equals("TELOX_M6")) {
                    isPTTKey = true;
                }
                break;

            case 286:
                if(android.os.Build.MODEL.equals("RP350") || android.os.Build.MODEL.equals("C350")) {
                    isPTTKey = true;
                }
                break;

            case 285:
                // Prefix match, so any model string beginning with TELO_TE580P qualifies. By
                // contrast, the plain "TELO_TE580" in case 266 is an exact match and does not take
                // in TELO_TE580P.
                if(android.os.Build.MODEL.startsWith("TELO_TE580P")) {
                    isPTTKey = true;
                }
                break;

            case 266:
                if(android.os.Build.MODEL.equals("T780") || android.os.Build.MODEL.equals("E980") ||
                        android.os.Build.MODEL.equals("E880") || android.os.Build.MODEL.equals("TELO_TE390") ||
                        android.os.Build.MODEL.equals("TELO_TE580") || android.os.Build.MODEL.startsWith("TE590")) {
                    isPTTKey = true;
                }
                break;

            case 305:
                if(android.os.Build.MODEL.startsWith("N59")) {
                    isPTTKey = true;
                }
                break;

            case 1078:
                // The outer prefix test never changes the result, since every inner prefix also
                // starts with "RG". Only the inner list decides, and each entry is itself a
                // prefix: a model like "RG4401" counts as RG440.
                if(android.os.Build.MODEL.startsWith("RG")) {
                    if(android.os.Build.MODEL.startsWith("RG440") ||
                            android.os.Build.MODEL.startsWith("RG190") ||
                            android.os.Build.MODEL.startsWith("RG530") ||
                            android.os.Build.MODEL.startsWith("RG540") ||
                            android.os.Build.MODEL.startsWith("RG655") ||
                            android.os.Build.MODEL.startsWith("RG725") ||
                            android.os.Build.MODEL.startsWith("RG750") ||
                            android.os.Build.MODEL.startsWith("RG760") ||
                            android.os.Build.MODEL.startsWith("RG880") ||
                            android.os.Build.MODEL.startsWith("RG910") ||
                            android.os.Build.MODEL.startsWith("RG935")) {
                        isPTTKey = true;
                    }
                }
                break;


            // inrico
            case 229:
                // This case mixes BRAND tests with a MODEL test. Any device branded Inrico or alps
                // takes 229 as PTT, whatever its model.
                if(android.os.Build.BRAND.equals("Inrico") ||
                        android.os.Build.BRAND.equals("alps") ||
                        android.os.Build.MODEL.equals("T522A")) {
                    isPTTKey = true;
                }
                break;

            // only Inrico devices other than TM-7Plus are excluded
            case 230:
                // True on every non-Inrico device, whatever its model. An Inrico device qualifies
                // only if its MANUFACTURER is TM-7Plus. This is the widest rule in this method.
                if(!android.os.Build.BRAND.equals("Inrico") ||
                        android.os.Build.MANUFACTURER.equals("TM-7Plus")) {
                    isPTTKey = true;
                }
                break;

            case 288:
                if(android.os.Build.MODEL.equals("LM500") || android.os.Build.MODEL.equals("LM500C")) {
                    isPTTKey = true;
                }
                break;

            case 289:
                if(android.os.Build.MODEL.equals("CM17XA") || android.os.Build.MODEL.equals("CS22XA") ||
                        android.os.Build.MODEL.equals("CS45XA")) {
                    isPTTKey = true;
                }
                break;

            case 290:
                if(android.os.Build.MODEL.startsWith("E966")) {
                    isPTTKey = true;
                }
                break;

            case 142:
                // Some PNC names are prefixes, such as "PNC 370" with its space, and others are
                // exact. "msm8953 for arm64" is compared as the full model string.
                if(android.os.Build.MODEL.startsWith("PNC 370") || android.os.Build.MODEL.startsWith("PNC360S") ||
                        android.os.Build.MODEL.startsWith("PNC380") || android.os.Build.MODEL.equals("PNC550") ||
                        android.os.Build.MODEL.equals("PNC460") || android.os.Build.MODEL.equals("PNC560") ||
                        android.os.Build.MODEL.equals("msm8953 for arm64") || android.os.Build.MODEL.equals("EF500")) {
                    isPTTKey = true;
                }
                break;

            case 141:
                if(android.os.Build.MODEL.startsWith("PNC380") || android.os.Build.MODEL.equals("PNC550") ||
                        android.os.Build.MODEL.equals("TELOX_TE320")) {
                    isPTTKey = true;
                }
                break;

            case 261:
                // This case tests BRAND against EF500, while case 142 tests MODEL against the same
                // name. A device reporting EF500 in either field gets a PTT key.
                if(android.os.Build.BRAND.equals("EF500")) {
                    isPTTKey = true;
                }
                break;

            case 253:
                if(android.os.Build.MODEL.equals("E618")) {
                    isPTTKey = true;
                }
                break;

            // SPRD
            case 137:
                // Key 137 is PTT on SPRD manufacturers, but isSOSKey treats 137 as SOS on the qcom
                // brand. A device matching both would return true from both methods.
                if(android.os.Build.MANUFACTURER.equals("SPRD")) {
                    isPTTKey = true;
                }
                break;

            // Unistrong
            case 264:
                if(android.os.Build.MANUFACTURER.equals("UniStrong")) {
                    isPTTKey = true;
                }
                break;

            // TC75X
            case 104:
                if(android.os.Build.MODEL.equals("TC75X")) {
                    isPTTKey = true;
                }
                break;

            case 1015:
                if(android.os.Build.MODEL.equals("SM-G525F")) {
                    isPTTKey = true;
                }
                break;
        }

        // The same result goes to two sinks: a DLog line with the device identity for debugging,
        // and the persistent writeLogging record.
        DLog.log("RootActivity", "isPTTtKey : keyCode=" + keyCode + ",MANUFACTURER=" + android.os.Build.MANUFACTURER + ",BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isPTTtKey=" + isPTTKey);
        writeLogging.writeLog("APP", "RootActivity,isPTTtKey,result : " + isPTTKey);
        return isPTTKey;
    }

    /**
     * Returns true when keyCode is an SOS or emergency key on this device, and false for any
     * unlisted key or model. Several codes here are PTT or channel keys on other models, so the
     * answer only makes sense together with the device identity.
     */
    public static boolean isSOSKey(int keyCode) {
        boolean isSOSKey = false;

        writeLogging.writeLog("APP", "RootActivity,isSOSKey,keyCode : " + keyCode);

        switch (keyCode) {

            // Key 229 is SOS on every device, with no model check. isDefaultKey also returns true
            // for 229 on Inrico, alps and T522A, so such a device reports both.
            case 229:
                isSOSKey = true;
                break;

            // SPRD
            case 136:
                if(android.os.Build.MANUFACTURER.equals("SPRD")) {
                    isSOSKey = true;
                }
                break;


            case 137:
                if(android.os.Build.BRAND.equals("qcom")) {
                    isSOSKey = true;
                }
                break;

            case 135:
                if(android.os.Build.MODEL.equals("TM7")) {
                    isSOSKey = true;
                }
                break;

            case 76:
                if(android.os.Build.MODEL.equals("T522A")) {
                    isSOSKey = true;
                }
                break;

            case 132:
                // e720 and LIVE ST20 take 132 as SOS here but use 131 and 133 for PTT. TID715 is
                // the reverse: 132 is its PTT key and 138 its SOS key.
                if(android.os.Build.MODEL.startsWith("PNC360S")
                        || android.os.Build.MODEL.startsWith("PNC380")
                        || android.os.Build.MODEL.equals("PNC550")
                        || android.os.Build.MODEL.equals("PNC460")
                        || android.os.Build.MODEL.equals("PNC560")
                        || android.os.Build.MODEL.equals("e720")
                        || android.os.Build.MODEL.equals("LIVE ST20")) {
                    isSOSKey = true;
                }
                break;

            case 140:
                if(android.os.Build.MODEL.equals("LYNKSYS_LH500") ||
                        android.os.Build.MODEL.equals("TELOX_TE320")) {
                    isSOSKey = true;
                }
                break;

            // on LYNKSYS_LH550 this key is always an SOS key
            case 269:
                // LYNKSYS_LH550 also gets SOS from key 267 below, so it has two SOS codes.
                if(android.os.Build.MODEL.equals("LYNKSYS_LH550")) {
                    isSOSKey = true;
                }
                break;

            case 260:
                if(android.os.Build.MODEL.equals("XP8") || android.os.Build.MODEL.equals("XP6") ||
                        android.os.Build.MODEL.equals("XP7") || android.os.Build.MODEL.equals("XP9") ||
                        android.os.Build.MODEL.equals("XP10") || android.os.Build.MODEL.equals("XP7700")) {
                    isSOSKey = true;
                }
                break;

            case 281:
                if(android.os.Build.MODEL.equals("TELO_M5") || android.os.Build.MODEL.equals("TELOX_M6")) {
                    isSOSKey = true;
                }
                break;

            case 284:
                if(android.os.Build.MODEL.equals("C350")) {
                    isSOSKey = true;
                }
                break;
            case 286:
                // This is an exact match on TELO_TE580P, while isDefaultKey matches that name by
                // prefix. A suffixed TE580P model gets PTT from 285 but not SOS from 286.
                if(android.os.Build.MODEL.equals("TELO_TE580P") || android.os.Build.MODEL.equals("LM500") ||
                        android.os.Build.MODEL.equals("LM500C")) {
                    isSOSKey = true;
                }
                break;
            case 289:
                if(android.os.Build.MODEL.startsWith("E966")) {
                    isSOSKey = true;
                }
                break;

            case 309:
                if(android.os.Build.MODEL.startsWith("N59")) {
                    isSOSKey = true;
                }
                break;

            case 1079:
                // This is the same RG prefix list as in the other methods, on code 1079. Adding a
                // model means updating every copy of the list.
                if(android.os.Build.MODEL.startsWith("RG")) {
                    if(android.os.Build.MODEL.startsWith("RG440") ||
                            android.os.Build.MODEL.startsWith("RG190") ||
                            android.os.Build.MODEL.startsWith("RG530") ||
                            android.os.Build.MODEL.startsWith("RG540") ||
                            android.os.Build.MODEL.startsWith("RG655") ||
                            android.os.Build.MODEL.startsWith("RG725") ||
                            android.os.Build.MODEL.startsWith("RG750") ||
                            android.os.Build.MODEL.startsWith("RG760") ||
                            android.os.Build.MODEL.startsWith("RG880") ||
                            android.os.Build.MODEL.startsWith("RG910") ||
                            android.os.Build.MODEL.startsWith("RG935")) {
                        isSOSKey = true;
                    }
                }
                break;

            case 254:
                if(android.os.Build.MODEL.equals("E618")) {
                    isSOSKey = true;
                }
                break;

            case 138:
                if(android.os.Build.MODEL.equals("TID715")) {
                    isSOSKey = true;
                }
                break;

            case 267:
                // Unlike the PTT list for 266, this list also includes LYNKSYS_LH550.
                if(android.os.Build.MODEL.equals("T780") ||
                        android.os.Build.MODEL.equals("E980") ||
                        android.os.Build.MODEL.equals("E880") ||
                        android.os.Build.MODEL.equals("TELO_TE390") ||
                        android.os.Build.MODEL.equals("TELO_TE580") ||
                        android.os.Build.MODEL.startsWith("TE590") ||
                        android.os.Build.MODEL.equals("LYNKSYS_LH550")) {
                    isSOSKey = true;
                }
                break;

            default:
                break;
        }

        com.lorletra.propttsdk.utils.DLog.log("RootActivity", "isSOSKey : keyCode=" + keyCode + "," +
                   "MANUFACTURER=" + android.os.Build.MANUFACTURER + ", BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isSOSKey=" + isSOSKey);
        writeLogging.writeLog("APP", "RootActivity,isSOSKey,result : " + isSOSKey);
        return isSOSKey;
    }

    /**
     * There is no switch here, so this method always returns false for every key and device. It
     * still writes both log lines.
     */
    public static boolean isCurrentChannelKey(int keyCode) {
        boolean isCurrentChannelKey = false;

        writeLogging.writeLog("APP", "RootActivity,isCurrentChannelKey,keyCode : " + keyCode);

        com.lorletra.propttsdk.utils.DLog.log("RootActivity", "isCurrentChannelKey : keyCode=" + keyCode + "," +
                "MANUFACTURER=" + android.os.Build.MANUFACTURER + ", BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isCurrentChannelKey=" + isCurrentChannelKey);
        writeLogging.writeLog("APP", "RootActivity,isCurrentChannelKey,result : " + isCurrentChannelKey);
        return isCurrentChannelKey;
    }

    /**
     * Returns true for a device-specific function key, false otherwise. Code 290 is a function key
     * on LM500 models but PTT on E966 and channel-up on TELO_TE580P.
     */
    public static boolean isFuncKey(int keyCode) {
        boolean isFuncKey = false;

        writeLogging.writeLog("APP", "RootActivity,isFuncKey,keyCode : " + keyCode);

        switch (keyCode) {
            case 290:
                if(android.os.Build.MODEL.equals("LM500") || android.os.Build.MODEL.equals("LM500C")) {
                    isFuncKey = true;
                }
                break;

            // unistrong
            case 119:
                if(android.os.Build.MANUFACTURER.equals("UniStrong")) {
                    isFuncKey = true;
                }
                break;

        }

        com.lorletra.propttsdk.utils.DLog.log("RootActivity", "isFuncKey : keyCode=" + keyCode + "," +
                "MANUFACTURER=" + android.os.Build.MANUFACTURER + ", BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isFuncKey=" + isFuncKey);
        writeLogging.writeLog("APP", "RootActivity,isFuncKey,result : " + isFuncKey);
        return isFuncKey;
    }

    /**
     * Returns true when keyCode moves to the next channel on this device. Codes 220 and 221 are
     * unconditional, so they act as channel keys on every device.
     */
    public static boolean isChannelUpKey(int keyCode) {
        boolean isChannelUpKey = false;

        writeLogging.writeLog("APP", "RootActivity,isChannelUpKey,keyCode : " + keyCode);

        switch (keyCode) {
            case 172:
                if(android.os.Build.MODEL.equals("T780") ||
                        android.os.Build.MODEL.equals("E980") ||
                        android.os.Build.MODEL.equals("E880")) {
                    isChannelUpKey = true;
                }
                break;

            case 285:
                if(android.os.Build.MODEL.equals("TELO_M5")) {
                    isChannelUpKey = true;
                }
                break;

            case 268:
                if(android.os.Build.MODEL.equals("TELO_TE390")) {
                    isChannelUpKey = true;
                }
                break;

            case 271:
                if(android.os.Build.MODEL.equals("TELO_TE580") ||
                        android.os.Build.MODEL.startsWith("TE590") ||
                        android.os.Build.MODEL.equals("TELOX_M6")) {
                    isChannelUpKey = true;
                }
                break;

            case 290:
                if(android.os.Build.MODEL.equals("TELO_TE580P")) {
                    isChannelUpKey = true;
                }
                break;

            case 292:
                if(android.os.Build.MODEL.equals("E966P") ||
                        android.os.Build.MODEL.equals("E966")) {
                    isChannelUpKey = true;
                }
                break;

            case 307:
                if(android.os.Build.MODEL.startsWith("N59")) {
                    isChannelUpKey = true;
                }
                break;

            case 1082:
                if(android.os.Build.MODEL.startsWith("RG")) {
                    if(android.os.Build.MODEL.startsWith("RG440") ||
                            android.os.Build.MODEL.startsWith("RG190") ||
                            android.os.Build.MODEL.startsWith("RG530") ||
                            android.os.Build.MODEL.startsWith("RG540") ||
                            android.os.Build.MODEL.startsWith("RG655") ||
                            android.os.Build.MODEL.startsWith("RG725") ||
                            android.os.Build.MODEL.startsWith("RG750") ||
                            android.os.Build.MODEL.startsWith("RG760") ||
                            android.os.Build.MODEL.startsWith("RG880") ||
                            android.os.Build.MODEL.startsWith("RG910") ||
                            android.os.Build.MODEL.startsWith("RG935")) {
                        isChannelUpKey = true;
                    }
                }
                break;

            // KEYCODE_DPAD_LEFT counts only when MANUFACTURER, not MODEL, is TM-7Plus.
            case 21: // left arrow
                if(android.os.Build.MANUFACTURER.equals("TM-7Plus")) {
                    isChannelUpKey = true;
                }
                break;

            case 131:
                // On UniStrong, 131 is channel up and 132 channel down, while on other models
                // those codes are PTT or SOS keys.
                if(android.os.Build.MANUFACTURER.equals("UniStrong")) {
                    isChannelUpKey = true;
                }
                break;

            case 178: // RG725
                // Code 178 means both up and down on RG725: isChannelDownKey returns true for it
                // as well, so the caller's order of checks decides the action.
                if(android.os.Build.MODEL.equals("RG725")) {
                    isChannelUpKey = true;
                }
                break;

            case 220:
                // This holds on every device, with no model test.
                isChannelUpKey = true;
                break;

            case 167:
                // TELOX_TE320 likewise returns true for 167 in both channel directions.
                if(android.os.Build.MODEL.equals("TELOX_TE320")) {
                    isChannelUpKey = true;
                }
                break;

            default:
                break;
        }

        com.lorletra.propttsdk.utils.DLog.log("RootActivity", "isChannelUpKey : keyCode=" + keyCode + "," +
                "MANUFACTURER=" + android.os.Build.MANUFACTURER + ", BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isChannelUpKey=" + isChannelUpKey);
        writeLogging.writeLog("APP", "RootActivity,isChannelUpKey,result : " + isChannelUpKey);
        return isChannelUpKey;
    }

    /**
     * Returns true when keyCode moves to the previous channel on this device. It mirrors
     * isChannelUpKey, using 221 unconditionally and the right arrow for TM-7Plus.
     */
    public static boolean isChannelDownKey(int keyCode) {
        boolean isChannelDownKey = false;

        writeLogging.writeLog("APP", "RootActivity,isChannelDownKey,keyCode : " + keyCode);

        switch (keyCode) {
            case 170:
                if(android.os.Build.MODEL.equals("T780") ||
                        android.os.Build.MODEL.equals("E980") ||
                        android.os.Build.MODEL.equals("E880")) {
                    isChannelDownKey = true;
                }
                break;

            case 286:
                // With no break, control drops into the 289 test. That test only ever sets the
                // flag and never clears it, so a TELO_M5 result of true survives.
                if(android.os.Build.MODEL.equals("TELO_M5")) {
                    isChannelDownKey = true;
                }
                // falls through: TELO_TE580P also uses this key

            case 289:
                // This is reached both for 289 and through the fall-through from 286. Either code
                // counts as channel down on TELO_TE580P.
                if(android.os.Build.MODEL.equals("TELO_TE580P")) {
                    isChannelDownKey = true;
                }
                break;

            case 269:
                if(android.os.Build.MODEL.equals("TELO_TE390")) {
                    isChannelDownKey = true;
                }
                break;

            // RG
            case 1083:
                if(android.os.Build.MODEL.startsWith("RG")) {
                    if(android.os.Build.MODEL.startsWith("RG440") ||
                            android.os.Build.MODEL.startsWith("RG190") ||
                            android.os.Build.MODEL.startsWith("RG530") ||
                            android.os.Build.MODEL.startsWith("RG540") ||
                            android.os.Build.MODEL.startsWith("RG655") ||
                            android.os.Build.MODEL.startsWith("RG725") ||
                            android.os.Build.MODEL.startsWith("RG750") ||
                            android.os.Build.MODEL.startsWith("RG760") ||
                            android.os.Build.MODEL.startsWith("RG880") ||
                            android.os.Build.MODEL.startsWith("RG910") ||
                            android.os.Build.MODEL.startsWith("RG935")) {
                        isChannelDownKey = true;
                    }
                }
                break;

            case 270:
                if(android.os.Build.MODEL.equals("TELO_TE580") ||
                        android.os.Build.MODEL.startsWith("TE590") ||
                        android.os.Build.MODEL.equals("TELOX_M6")) {
                    isChannelDownKey = true;
                }
                break;

            case 291:
                if(android.os.Build.MODEL.equals("E966P") ||
                        android.os.Build.MODEL.equals("E966")) {
                    isChannelDownKey = true;
                }
                break;

            case 308:
                if(android.os.Build.MODEL.startsWith("N59")) {
                    isChannelDownKey = true;
                }
                break;

            case 22: // right arrow
                if(android.os.Build.MANUFACTURER.equals("TM-7Plus")) {
                    isChannelDownKey = true;
                }
                break;

            case 132:
                if(android.os.Build.MANUFACTURER.equals("UniStrong")) {
                    isChannelDownKey = true;
                }
                break;

            case 178: // RG725
                if(android.os.Build.MODEL.equals("RG725")) {
                    isChannelDownKey = true;
                }
                break;

            case 221:
                isChannelDownKey = true;
                break;

            case 167:
                if(android.os.Build.MODEL.equals("TELOX_TE320")) {
                    isChannelDownKey = true;
                }
                break;

            default:
                break;
        }

        com.lorletra.propttsdk.utils.DLog.log("RootActivity", "isChannelDownKey : keyCode=" + keyCode + "," +
                "MANUFACTURER=" + android.os.Build.MANUFACTURER + ", BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isChannelDownKey=" + isChannelDownKey);
        writeLogging.writeLog("APP", "RootActivity,isChannelDownKey,result : " + isChannelDownKey);
        return isChannelDownKey;
    }

    /**
     * Returns true when keyCode is the key meant to act on the last used PTT target. LM500 models
     * have two such codes, 284 and 289.
     */
    public static boolean isLastPTTKey(int keyCode) {

        boolean isLastPTTKey = false;

        writeLogging.writeLog("APP", "RootActivity,isLastPTTKey,keyCode : " + keyCode);

        switch (keyCode) {
            case 284:
                if(android.os.Build.MODEL.equals("TELO_M5") || android.os.Build.MODEL.equals("TELOX_M6") ||
                        android.os.Build.MODEL.equals("LM500") || android.os.Build.MODEL.equals("LM500C")) {
                    isLastPTTKey = true;
                }
                break;

            case 269:
                if(android.os.Build.MODEL.equals("TELO_TE580")) {
                    isLastPTTKey = true;
                }
                break;

            case 289:
                if(android.os.Build.MODEL.equals("LM500") || android.os.Build.MODEL.equals("LM500C")) {
                    isLastPTTKey = true;
                }
                break;

            default:
                break;
        }

        com.lorletra.propttsdk.utils.DLog.log("RootActivity", "isLastPTTKey : keyCode=" + keyCode + "," +
                "MANUFACTURER=" + android.os.Build.MANUFACTURER + ", BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isLastPTTKey=" + isLastPTTKey);
        writeLogging.writeLog("APP", "RootActivity,isLastPTTKey,result : " + isLastPTTKey);
        return isLastPTTKey;
    }

    /**
     * Returns true for the map key. Each model uses a different code, and 286 also means PTT on
     * C350 and RP350.
     */
    public static boolean isMapKey(int keyCode) {
        boolean isMapKey = false;

        writeLogging.writeLog("APP", "RootActivity,isMapKey,keyCode : " + keyCode);

        switch (keyCode) {
            case 282:
                if(android.os.Build.MODEL.equals("TELO_M5")) {
                    isMapKey = true;
                }
                break;

            case 286:
                if(android.os.Build.MODEL.equals("TELOX_M6")) {
                    isMapKey = true;
                }
                break;

            case 287:
                if(android.os.Build.MODEL.equals("LM500") || android.os.Build.MODEL.equals("LM500C")) {
                    isMapKey = true;
                }
                break;

            default:
                break;
        }

        com.lorletra.propttsdk.utils.DLog.log("RootActivity", "isMapKey : keyCode=" + keyCode + "," +
                "MANUFACTURER=" + android.os.Build.MANUFACTURER + ", BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isMapKey=" + isMapKey);
        writeLogging.writeLog("APP", "RootActivity,isMapKey,result : " + isMapKey);
        return isMapKey;
    }

    /**
     * Returns true for the video-recording key on this device.
     */
    public static boolean isVideoRecordKey(int keyCode) {
        boolean isVideoRecordKey = false;

        writeLogging.writeLog("APP", "RootActivity,isVideoRecordKey,keyCode : " + keyCode);

        switch (keyCode) {
            case 130:
                if(android.os.Build.MODEL.equals("C350")) {
                    isVideoRecordKey = true;
                }
                break;

            case 135:
                // With no break, control drops into the RG test for 1080. That test can only set
                // the flag, so an RG model pressing 135 also counts.
                if(android.os.Build.MODEL.equals("LIVE ST20")) {
                    isVideoRecordKey = true;
                }
                // falls through: RG models also use this key

            // RG
            case 1080:
                if(android.os.Build.MODEL.startsWith("RG")) {
                    if(android.os.Build.MODEL.startsWith("RG440") ||
                            android.os.Build.MODEL.startsWith("RG190") ||
                            android.os.Build.MODEL.startsWith("RG530") ||
                            android.os.Build.MODEL.startsWith("RG540") ||
                            android.os.Build.MODEL.startsWith("RG655") ||
                            android.os.Build.MODEL.startsWith("RG725") ||
                            android.os.Build.MODEL.startsWith("RG750") ||
                            android.os.Build.MODEL.startsWith("RG760") ||
                            android.os.Build.MODEL.startsWith("RG880") ||
                            android.os.Build.MODEL.startsWith("RG910") ||
                            android.os.Build.MODEL.startsWith("RG935")) {
                        isVideoRecordKey = true;
                    }
                }
                break;
            default:
                break;
        }

        DLog.log("RootActivity", "isVideoRecordKey : keyCode=" + keyCode + "," +
                "MANUFACTURER=" + android.os.Build.MANUFACTURER + ",BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isVideoRecordKey=" + isVideoRecordKey);
        writeLogging.writeLog("APP", "RootActivity,isVideoRecordKey,result : " + isVideoRecordKey);
        return isVideoRecordKey;
    }

    /**
     * Returns true for the audio-recording key. Only LIVE ST20 and C350 have one, and each uses a
     * code different from its video key.
     */
    public static boolean isAudioRecordKey(int keyCode) {
        boolean isAudioRecordKey = false;

        writeLogging.writeLog("APP", "RootActivity,isAudioRecordKey,keyCode : " + keyCode);

        switch (keyCode) {
            case 134:
                if(android.os.Build.MODEL.equals("LIVE ST20")) {
                    isAudioRecordKey = true;
                }
                break;

            case 173:
                if(android.os.Build.MODEL.equals("C350")) {
                    isAudioRecordKey = true;
                }
                break;

            default:
                break;
        }

        DLog.log("RootActivity", "isAudioRecordKey : keyCode=" + keyCode + "," +
                "MANUFACTURER=" + android.os.Build.MANUFACTURER + ",BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isAudioRecordKey=" + isAudioRecordKey);
        writeLogging.writeLog("APP", "RootActivity,isAudioRecordKey,result : " + isAudioRecordKey);
        return isAudioRecordKey;
    }
}
