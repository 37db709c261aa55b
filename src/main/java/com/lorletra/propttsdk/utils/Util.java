/*
 * Stateless static helpers with no fields. They provide hex dumps of byte ranges to the debug log,
 * numeric comparison of dotted versions, a random user name, network, operator and country lookups
 * through Android system services, an installer check, and MD5 and SHA-512 hex digests. Methods
 * that need platform data take a Context. getNetworkType, getUserCountry, isStoreVersion and
 * sha512 catch exceptions and fall back to a default string or false.
 */
package com.lorletra.propttsdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class Util {
    /**
     * Maps 0 through 15 to one uppercase hex digit and any other value to an empty string; dump
     * masks with 0xF, so it always gets a digit.
     */
    private static String __toHexDigit(int paramInt) {
        if (paramInt == 0)
            return "0";
        if (paramInt == 1)
            return "1";
        if (paramInt == 2)
            return "2";
        if (paramInt == 3)
            return "3";
        if (paramInt == 4)
            return "4";
        if (paramInt == 5)
            return "5";
        if (paramInt == 6)
            return "6";
        if (paramInt == 7)
            return "7";
        if (paramInt == 8)
            return "8";
        if (paramInt == 9)
            return "9";
        if (paramInt == 10)
            return "A";
        if (paramInt == 11)
            return "B";
        if (paramInt == 12)
            return "C";
        if (paramInt == 13)
            return "D";
        if (paramInt == 14)
            return "E";
        if (paramInt == 15)
            return "F";
        return "";
    }

    /**
     * Compares part by part as integers and returns the sign of the first difference. "1.10"
     * against "1.9" compares 10 with 9 and is positive, and "1.0" against "1" is 0. A non-numeric
     * part makes Integer.parseInt throw NumberFormatException.
     */
    public static int compareVersions(String v1, String v2) {
        String[] vals1 = v1.split("\\.");
        String[] vals2 = v2.split("\\.");
        int length = Math.max(vals1.length, vals2.length);
        // missing parts of the shorter version count as 0
        for (int i = 0; i < length; i++) {
            int part1 = i < vals1.length ? Integer.parseInt(vals1[i]) : 0;
            int part2 = i < vals2.length ? Integer.parseInt(vals2[i]) : 0;
            int diff = Integer.valueOf(part1).compareTo(Integer.valueOf(part2));
            if (diff != 0) {
                return diff;
            }
        }

        return 0;
    }

    /**
     * Logs paramInt2 bytes starting at index paramInt1 as two-digit uppercase hex, 16 per line,
     * between start and end markers. Output goes through DLog, so nothing appears unless
     * DLog.isEnabled is true, and the range must lie inside the array.
     */
    public static void dump(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        StringBuilder localStringBuilder = new StringBuilder();
        DLog.log("DUMP_START : ===========================================");
        int i = paramInt1;
        while (i < paramInt1 + paramInt2) {
            int j = paramArrayOfByte[i];
            // Shift binds tighter than &, so the high digit is 0xF & (j >> 4). For byte 0xAB, j is
            // -85 and j >> 4 is -6, which masks to 10 and prints A; -85 & 0xF gives 11 and prints
            // B.
            localStringBuilder = localStringBuilder.append(__toHexDigit(0xF & j >> 4)).append(__toHexDigit(0xF & j)).append(" ");
            i += 1;
            // Counting from the start offset breaks lines every 16 bytes, whatever paramInt1 is.
            if ((i - paramInt1) % 16 == 0) {
                DLog.log(localStringBuilder.toString());
                localStringBuilder = new StringBuilder();
            }
        }
        // Flushes the last partial line; when the count is a multiple of 16, this logs an empty
        // line.
        DLog.log(localStringBuilder.toString());
        DLog.log("DUMP_END : =============================================");
    }

    /**
     * Builds "A-", then the day of month plus 30, the 0-based month index plus 20, a dash and an
     * unpadded random number from 0 to 9999. Day 7, month index 2 and random 418 give A-3722-418.
     */
    public static String generateUserName() {
        StringBuffer localStringBuffer = new StringBuffer("A-");
        Calendar localCalendar = Calendar.getInstance();
        return localStringBuffer.append(Integer.toString(30 + localCalendar.get(5))).append(Integer.toString(20 + localCalendar.get(2))).append("-" + Integer.toString(new Random().nextInt(10000))).toString();
    }

    public static String getNetworkOperatorName(Context paramContext) {
        return ((TelephonyManager) paramContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    /**
     * Returns WIFI, 5G, LTE, 2G, 3G, 4G, LAN, MOBILE, VPN, WIMAX or ETC. It first checks Wi-Fi and
     * the telephony data type, then the active network's transport or subtype, then network type
     * 6. Each later stage runs only while the result is still ETC.
     */
    public static String getNetworkType(Context paramContext) {
        String str = "ETC";
        ConnectivityManager localConnectivityManager = (ConnectivityManager) paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                Network network = localConnectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities networkCapabilities = localConnectivityManager.getNetworkCapabilities(network);
                    if(networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return "WIFI";
                    }
                }
            } else {
                NetworkInfo networkInfo = localConnectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "WIFI";
                }
            }

            // Without READ_PHONE_STATE the telephony lookup is skipped, and the result stays ETC
            // for the later stages.
            if (ActivityCompat.checkSelfPermission(paramContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) paramContext.getSystemService (Context.TELEPHONY_SERVICE);
                // getDataNetworkType is used from API 24 on; earlier releases use getNetworkType.
                int networkCode = Build.VERSION.SDK_INT >= 24 ? telephonyManager.getDataNetworkType() : telephonyManager.getNetworkType();

                // NR returns at once; codes that match no case below leave ETC.
                if (networkCode == TelephonyManager.NETWORK_TYPE_NR) {
                    return "5G";
                }

                switch (networkCode) {
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        str = "LTE";
                        break;

                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        str = "2G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        str = "3G";
                        break;
                }
            }
        } catch (Exception e) {
            // getStackTrace only returns the trace, so the exception is dropped and the later
            // stages still run.
            e.getStackTrace();
        }
        try {
            if (str.equals("ETC")) {
                // Stage two runs only when network type 0 is available. On API 23+ it checks
                // transports in the order ethernet, cellular, VPN, so a network with several
                // transports reports the first match.
                NetworkInfo localNetworkInfo = localConnectivityManager.getNetworkInfo(0);
                if ((localNetworkInfo != null) && (localNetworkInfo.isAvailable())) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        Network activeNetwork = localConnectivityManager.getActiveNetwork();
                        if (activeNetwork != null) {
                            NetworkCapabilities networkCapabilities = localConnectivityManager.getNetworkCapabilities(activeNetwork);
                            if (networkCapabilities != null) {
                                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                    return "LAN";
                                }
                                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                    return "MOBILE";
                                }
                                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                    return "VPN";
                                }
                            }
                        }
                    } else {
                        NetworkInfo networkInfo = localConnectivityManager.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()){
                            if(networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                                return "LAN";
                            }

                            // Subtype 13 maps to 4G, and every other subtype of a connected
                            // non-ethernet network maps to 3G.
                            switch (networkInfo.getSubtype()) {
                                case 13:
                                    str = "4G";
                                    break;
                                default:
                                    str = "3G";
                                    break;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.getStackTrace();
        }

        // Last stage: WIMAX if network type 6 is available, otherwise ETC is returned.
        if (str.equals("ETC")) {
            try {
                NetworkInfo localNetworkInfo = localConnectivityManager.getNetworkInfo(6);
                if ((localNetworkInfo != null) && (localNetworkInfo.isAvailable())) {
                    str = "WIMAX";
                }
            } catch (Exception localException) {
                localException.getStackTrace();
            }
        }

        return str;

    }

    /**
     * Prefers the SIM country, then the network country unless the phone type is CDMA. Only
     * two-letter codes are accepted, lowercased with Locale.US so the device locale cannot change
     * them. Any other case or exception yields an empty string.
     */
    public static String getUserCountry(Context paramContext) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) paramContext.getSystemService(Context.TELEPHONY_SERVICE);
            String localCountry = telephonyManager.getSimCountryIso();
            if ((localCountry != null) && (localCountry.length() == 2))
                return localCountry.toLowerCase(Locale.US);
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                localCountry = telephonyManager.getNetworkCountryIso();
                if ((localCountry != null) && (localCountry.length() == 2)) {
                    return localCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception localException) {

        }
        return "";
    }

    /**
     * Returns false when the installer is one of the three listed packages or empty, and true for
     * any other installer. A null installer name throws at the first equals, is caught, and also
     * gives false.
     */
    public static boolean isStoreVersion(Context paramContext) {

        try {
            String installerPackageName = paramContext.getPackageManager().getInstallerPackageName(paramContext.getPackageName());
            if (installerPackageName.equals("com.google.android.packageinstaller") || installerPackageName.equals("com.android.fileexplorer") || installerPackageName.equals("com.android.providers.media") || TextUtils.isEmpty(installerPackageName))
                return false;
            return true;
        } catch (Throwable localThrowable) {

        }
        return false;
    }

    /**
     * Make MD5 string from String message
     *
     * @param message : message to make md5
     * @return : empty string if md5 generation was failed
     */
    public static final String md5(final String message) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset. A null message throws
            // NullPointerException, which the catch below does not cover.
            digest.update(message.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255, and padding keeps two
                // lowercase digits per byte, so 10 becomes 0a and the result always has 32
                // characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Uses the same hex scheme as md5 over a SHA-512 digest, giving 128 lowercase characters; any
     * exception, including a null base, yields an empty string.
     */
    public static final String sha512(final String base) {
        try {
            StringBuffer strBuf = new StringBuffer();
            MessageDigest digest = MessageDigest.getInstance("SHA-512");

            digest.update(base.getBytes());

            byte[] byteData = digest.digest();

            for (int i = 0; i < byteData.length; i++) {
                String hex = Integer.toHexString(0xff & byteData[i]);
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }
                strBuf.append(hex.substring(hex.length() - 2));
            }

            return strBuf.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
