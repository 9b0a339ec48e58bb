package com.valrelio.devices;

public interface R {
    interface string {
        int ancs_category_business_and_finances = 2131427368;
        int ancs_category_email = 2131427369;
        int ancs_category_health_and_fitness = 2131427370;
        int ancs_category_incoming_call = 2131427371;
        int ancs_category_location = 2131427372;
        int ancs_category_missed_call = 2131427373;
        int ancs_category_news = 2131427374;
        int ancs_category_other = 2131427375;
        int ancs_category_schedule = 2131427376;
        int ancs_category_social = 2131427377;
        int ancs_category_voicemail = 2131427378;
    }
}
