package com.valrelio.sync.utils;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

public class CultureTest {
    private final Locale mDefault = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mDefault);
    }

    @Test
    public void malaysiaIsKnownByLanguageOrCountry() {
        for (Locale locale : new Locale[]{new Locale("ms", "MY"), new Locale("en", "MY"), new Locale("ms")}) {
            Locale.setDefault(locale);
            assertEquals(locale.toString(), Culture.CULTURE_MY, Culture.getCultureCode());
        }
    }
}
