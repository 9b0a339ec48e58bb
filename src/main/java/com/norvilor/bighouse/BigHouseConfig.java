/*
 * Holds the base URIs of the MMS web service and of the web start page.
 */
package com.norvilor.bighouse;

public class BigHouseConfig {
    public static String MMS_URI = "https://mms.example/comm/services/MMS.asmx/";
    public static String STARTPAGE_URI = "https://start.example";
}
