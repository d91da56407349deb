/*
 * Copies string settings into the static fields of Credentials by reflection. Each public field's
 * name is matched to a property key in the Properties that ApiEndpoints.loadSettings returns. The
 * fields stay null until load has run.
 */
package com.prirador.account;

import com.obnomex.p4pnext.ApiEndpoints;

import java.lang.reflect.Field;
import java.util.Properties;

/**
 * This publication's settings, read from the settings file that ships with the app
 * (settings.properties): each Credentials field takes the value of the key of its name.
 */
public class AppSettings {

    public static class Credentials {
        public static String appId, appKey, publisherId, publicationId, clientId, pushSenderId;
        public static String homeUrl, baseUrl, loginUrl, loginBackupUrl, orderAltUrl, subscriptionUrl, forgotPasswordUrl;
        public static String imprintUrl, faqUrl, agbUrl, privacyUrl, tosUrl, feedbackEmail;
        public static String defaultUrl, liveUrl, prodUrl;
        public static String username, password;
    }

    public static void load() {
        Properties settings = ApiEndpoints.loadSettings();
        // getFields sees only public fields, and every field declared here is public. set takes
        // null as its target because the fields are static. A key missing from the file sets its
        // field to null, even one filled by an earlier load.
        for (Field field : Credentials.class.getFields()) {
            try {
                field.set(null, settings.getProperty(field.getName()));
            } catch (IllegalAccessException e) {
            }
        }
    }
}
