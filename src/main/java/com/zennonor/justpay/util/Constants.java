package com.zennonor.justpay.util;

import java.security.cert.X509Certificate;

/**
 * Library-wide settings. readJPJson fills them from justpay.json; the calling app sets
 * SELECTED_JP_CODE and DEBUG.
 */
public class Constants {

    public static boolean DEBUG = false;
    public static final String PLATFORM = "Android";

    public static String DEVICE_ID;
    public static String PACKAGE;
    public static String DEVICE_PACKAGE;
    public static String SELECTED_JP_CODE;
    public static String DEFAULT_JP_CODE;
    public static String[] JP_CODES;
    public static String LC_SERVER_URL;

    public static X509Certificate KEY_ENCIPHER;
    public static X509Certificate KEY_SIGNER;
    public static X509Certificate JUSTPAY_CERTIFICATE;
}
