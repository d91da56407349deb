/*
 * Holds the server endpoint URLs, the application id and the update info that fromJson reads from
 * one JSON object. The getters return the values as read, and a ServerUrls built any other way has
 * null fields.
 */
package com.obnomex.p4pnext.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerUrls {

    private String applicationId;
    private String appIdUrl;
    private String paymentsBuyUrl;
    private String paymentsListUrl;
    private String registerDeviceUrl;
    private String unregisterDeviceUrl;
    private String resetAppIdUrl;
    private String setResetFlagUrl;
    private String trialAboUrl;

    private String pushServerUrl;
    private String inappMsgGetUrl;
    private String inappMsgConfirmUrl;

    private String minVersion;
    private String storeLink;
    private String updateText;

    private String appDataConfigUpdateUrl;

    /**
     * Reads sixteen keys with getString, which throws JSONException on any missing key, so one
     * absent value fails the whole parse and no partial object is returned. Several keys differ
     * from the field names: getAppIdUrl, paymentsBuy, paymentsList and appDataConfigUpdate.
     */
    public static ServerUrls fromJson(JSONObject json) throws JSONException {
        final ServerUrls urls = new ServerUrls();
        urls.applicationId = json.getString("applicationId");
        urls.pushServerUrl = json.getString("pushServerUrl");
        urls.appIdUrl = json.getString("getAppIdUrl");
        urls.paymentsBuyUrl = json.getString("paymentsBuy");
        urls.paymentsListUrl = json.getString("paymentsList");
        urls.registerDeviceUrl = json.getString("registerDeviceUrl");
        urls.unregisterDeviceUrl = json.getString("unregisterDeviceUrl");
        urls.setResetFlagUrl = json.getString("setResetFlagUrl");
        urls.resetAppIdUrl = json.getString("resetAppIdUrl");
        urls.trialAboUrl = json.getString("trialAboUrl");
        urls.inappMsgGetUrl = json.getString("inappMsgGetUrl");
        urls.inappMsgConfirmUrl = json.getString("inappMsgConfirmUrl");
        urls.appDataConfigUpdateUrl = json.getString("appDataConfigUpdate");
        urls.minVersion = json.getString("minVersion");
        urls.storeLink = json.getString("storeLink");
        urls.updateText = json.getString("updateText");

        return urls;
    }

	public String getGetAppIdUrl() {
		return appIdUrl;
	}

	/**
	 * Returns the value read from the setResetFlagUrl key.
	 */
	public String getResetFlagUrl() {
		return setResetFlagUrl;
	}

	/**
	 * Kept as the raw string from JSON; nothing here parses or compares it.
	 */
	public String getMinVersion() {
		return minVersion;
	}

	public String getPaymentsBuyUrl() {
		return paymentsBuyUrl;
	}

    public String getPaymentsListUrl() {
        return paymentsListUrl;
    }

	public String getPushServerUrl() {
		return pushServerUrl;
	}

	public String getAppDataConfigUpdateUrl() {
		return appDataConfigUpdateUrl;
	}

    public String getApplicationId() {
        return applicationId;
    }

    public String getInappMsgGetUrl() {
        return inappMsgGetUrl;
    }

    public String getInappMsgConfirmUrl() {
        return inappMsgConfirmUrl;
    }

    public String getStoreLink() {
		return storeLink;
	}

	public String getUpdateText() {
		return updateText;
	}

}
