/*
 * Holds string keys for recharge, account and rate fields. Several constants differ from their
 * values, such as STATUS being "state", MESSAGE being "mensaje" and ENCRYPTION_KEY being "text",
 * so code must use the constant rather than guess the key from its name.
 */
package com.example.thekiller.multicuba.Configuration;

public class ServerParams {
    public static final String ENCRYPTION_KEY = "text";
    public final static String NUMBER="number";
    public final static String CLIENT="client";
    public static final String USER = "user";
    public static final String AMOUNT = "amount";
    public static final String ID = "id";
    public static final String STATUS = "state";
    public static final String MESSAGE = "mensaje";
    public static final String CREDIT = "credit";
    /**
     * These rate keys share their strings with PhoneParams, so the same key names a rate in both
     * places.
     */
    public static final String RATE_10 = "rate_10";
    public static final String RATE_15 = "rate_15";
    public static final String RATE_20 = "rate_20";
    public static final String RATE_30 = "rate_30";
    public static final String RATE_40 = "rate_40";
    public static final String RATE_50 = "rate_50";
    public static final String UPDATE = "need_update";
    public final static String MAIL="mail";
    public final static String RECHARGES="recharges";
    public final static String HIJOS="hijos";
    public static final String COUNT_RECHARGE = "count_recharge";
    public static final String RESUMEN = "resumen";
    public static final String URL_SERVER = "url_server";
}
