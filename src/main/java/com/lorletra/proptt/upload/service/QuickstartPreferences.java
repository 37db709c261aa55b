/*
 * String keys naming four registration stages (generating, complete, failed and ready), kept in
 * one place so they match.
 */
package com.lorletra.proptt.upload.service;

public class QuickstartPreferences {

    public static final String REGISTRATION_GENERATING = "registrationGenerating";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String REGISTRATION_FAILED = "registrationFailed";
    public static final String REGISTRATION_READY = "registrationReady";
}
