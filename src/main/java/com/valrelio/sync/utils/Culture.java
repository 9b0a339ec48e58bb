/*
 * Picks a numeric culture code and a matching enum value from the JVM's default Locale, using its
 * three-letter language and country codes. getCultureID calls getCultureCode and translates the
 * result through a switch, so the two always agree.
 */
package com.valrelio.sync.utils;

import java.util.Locale;

public class Culture {
    /**
     * Ordinals line up with the culture codes minus one, from enUS at 0 to nlNL at 14, though
     * getCultureID maps by switch and does not rely on this.
     */
    public enum CultureID {
        enUS,
        enCA,
        enGB,
        enNZ,
        deDE,
        itIT,
        jaJP,
        msMY,
        viEN,
        viGB,
        esES,
        frFR,
        svSE,
        zhCN,
        nlNL,
    }

    /**
     * US shares the value 1 with the unknown case, so an unrecognised locale and a US locale give
     * the same code and both map to enUS.
     */
    public static final int CULTURE_UNKNOWN = 1;

    public static final int CULTURE_US = CULTURE_UNKNOWN;
    public static final int CULTURE_CA = 2;
    public static final int CULTURE_GB = 3;
    public static final int CULTURE_NZ = 4;
    public static final int CULTURE_DE = 5;
    public static final int CULTURE_IT = 6;
    public static final int CULTURE_JA = 7;
    public static final int CULTURE_MY = 8;
    public static final int CULTURE_VI_EN = 9;
    public static final int CULTURE_VI_GB = 10;
    public static final int CULTURE_ES = 11;
    public static final int CULTURE_FR = 12;
    public static final int CULTURE_SV = 13;
    public static final int CULTURE_ZH = 14;
    public static final int CULTURE_NL = 15;

    public static int getCultureCode() {
        int result;
        final Locale def = Locale.getDefault();
        final String country = def.getISO3Country();
        final String language = def.getISO3Language();

        // Language is tested before country, so a French-language locale in Canada gives
        // CULTURE_FR (12), not CULTURE_CA; English locales fall through to the country tests, so
        // en_CA gives CULTURE_CA (2).
        if ("deu".equals(language)) {
            result = CULTURE_DE;
        } else if ("ita".equals(language)) {
            result = CULTURE_IT;
        } else if ("jpn".equals(language)) {
            result = CULTURE_JA;
        } else if ("spa".equals(language)) {
            result = CULTURE_ES;
        } else if ("fra".equals(language)) {
            result = CULTURE_FR;
        } else if ("swe".equals(language)) {
            result = CULTURE_SV;
        } else if ("zho".equals(language)) {
            result = CULTURE_ZH;
        } else if ("nld".equals(language)) {
            result = CULTURE_NL;
        } else if ("CAN".equals(country)) {
            result = CULTURE_CA;
        } else if ("GBR".equals(country)) {
            result = CULTURE_GB;
        } else if ("NZL".equals(country)) {
            result = CULTURE_NZ;
        } else if ("msa".equals(language) || "MYS".equals(country)) {
            result = CULTURE_MY;
        } else if ("VIR".equals(country)) {
            result = CULTURE_VI_EN;
        } else if ("VGB".equals(country)) {
            result = CULTURE_VI_GB;
        } else {
            // Any locale not matched above, such as Portuguese in Brazil, falls back to
            // CULTURE_US.
            result = CULTURE_US;
        }

        return result;
    }

    public static CultureID getCultureID() {
        final int culture = getCultureCode();

        switch (culture) {
            case CULTURE_CA:
                return CultureID.enCA;
            case CULTURE_GB:
                return CultureID.enGB;
            case CULTURE_DE:
                return CultureID.deDE;
            case CULTURE_IT:
                return CultureID.itIT;
            case CULTURE_JA:
                return CultureID.jaJP;
            case CULTURE_MY:
                return CultureID.msMY;
            case CULTURE_VI_EN:
                return CultureID.viEN;
            case CULTURE_VI_GB:
                return CultureID.viGB;
            case CULTURE_ES:
                return CultureID.esES;
            case CULTURE_FR:
                return CultureID.frFR;
            case CULTURE_SV:
                return CultureID.svSE;
            case CULTURE_ZH:
                return CultureID.zhCN;
            case CULTURE_NZ:
                return CultureID.enNZ;
            case CULTURE_NL:
                return CultureID.nlNL;
            case CULTURE_US:
            default:
                return CultureID.enUS;
        }
    }
}
