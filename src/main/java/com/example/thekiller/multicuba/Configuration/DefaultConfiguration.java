/*
 * Holds app-wide defaults as static fields. The final ones are constants, while the rest are plain
 * statics that any code may reassign at run time for the whole process.
 */
package com.example.thekiller.multicuba.Configuration;

public class DefaultConfiguration {
    /**
     * Nine amounts from 10 to 50 in steps of 5; DEFAULT_MOUNT is 20 kept as a string.
     */
    public static final int[] MOUNTS = new int[]{10,15,20,25,30,35,40,45,50};
    public static final int[] PROMOTION_VALUES = new int[]{20};
    public static final String DEFAULT_MOUNT = "20";
    public static final int PHONE_PER_LIST = 10;
    public static final String DEFAULT_URL_BASE="https://rechargeserver.example";
    /**
     * BackupUtil.load decrypts with this key, so stored backups read back only while it stays the
     * same.
     */
    public static final String DEFAULT_ENCRYPTION_KEY = "REPLACE_WITH_KEY";
    public static final int DEFAULT_RECHARGES_PER_LIST = 20;
    public static final boolean DEFAULT_PAID_OPTION = false;

    public static int TIME_WAITING=20;
    public static String DEFAULT_USER_MIN_CREDIT="100";
    public static boolean DEFAULT_UPDATE_IN_BACKGROUND=true;
    public static boolean DEFAULT_CONFIRM_SEND=true;
    public static String INTERNET_CONNECTION ="internet";
    public static String EMAIL_CONNECTION ="email";

    public static int CONNECTTIMEOUT = 10000;
    public static int READINFOTIMEOUT = 25000;
}
