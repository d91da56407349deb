/*
 * Builds an app's billing catalogue from one JSON object: a main component with the top-level
 * products, any further components with their own products, greeting messages, legal links,
 * feedback addresses and free-form string parameters. fromJson does all the parsing in one pass.
 * The components list keeps insertion order, while componentsById gives lookup by id. Missing
 * required keys (applicationId, appId, appName, products) make fromJson throw JSONException,
 * whereas a bad product or component is silently dropped. After fromJson returns, the instance is
 * only read through its getters.
 */
package com.obnomex.p4pnext.billing;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from fromJson.
 */
public class AppRepository {

	/** Application id */
	private String applicationId;

    /**
     * Passed to every AppComponent built in fromJson, the main one and the others alike.
     */
    private int appId;

	private String appName;

	private String shortName;

	private String fullName;

	/**
	 * Components of this app
	 */
	private List<AppComponent> components;

	/**
	 * Carries the products of the root products array, not those of any appComponents entry.
	 */
	private AppComponent mainComponent;

	/**
	 * Int-keyed map. A repeated id replaces the earlier component.
	 */
	private SparseArray<AppComponent> componentsById = new SparseArray<AppComponent>();

	private MessageConfig helloMessages;

	private HashMap<String, String> feedbackEmails = new HashMap<String, String>();

	private LegalLinks appInfo;

	private HashMap<String, String> parameters = new HashMap<String, String>();

	/**
	 * This default and the optBoolean fallback in fromJson are both true, so an absent
	 * inappmsgEnabled key leaves messages enabled.
	 */
	private boolean inAppMsgEnabled = true;

	public static AppRepository fromJson(JSONObject json) throws JSONException {

		final AppRepository repository = new AppRepository();

		/** GENERAL */

		repository.applicationId = json.getString("applicationId");

        // Required: a missing or non-numeric appId aborts fromJson.
        repository.appId = json.getInt("appId");

		repository.appName = json.getString("appName");

		// optString gives an empty string, not null, when shortname is absent; the same holds for
		// fullname.
		repository.shortName = json.optString("shortname");

		repository.fullName = json.optString("fullname");

		// The main component has id -1 and is added first, so components always starts with it.
		repository.mainComponent = new AppComponent(repository.appId, repository.appName);

		repository.components = new ArrayList<AppComponent>();

		repository.components.add(repository.mainComponent);

		repository.componentsById.put(repository.mainComponent.getComponentId(), repository.mainComponent);

		repository.inAppMsgEnabled = json.optBoolean("inappmsgEnabled", true);

		// Null when appComponents is absent or is not an array, and then the component loop is
		// skipped.
		final JSONArray jComponents = json.optJSONArray("appComponents");

		// products is required, and a missing key aborts the whole config, while appComponents is
		// optional.
		final JSONArray products = json.getJSONArray("products");

		final List<Product> mainProducts = new ArrayList<Product>();

		for (int j = 0; j < products.length(); j++) {
			// A malformed product is skipped and the others are kept.
			try {
				final JSONObject prod = products.getJSONObject(j);
				final Product p = Product.fromJson(prod, repository.mainComponent);
				mainProducts.add(p);
			} catch (JSONException ex) {
			}
		}
		// The list is set even when every product failed, which leaves the main component with an
		// empty list.
		repository.mainComponent.setProducts(mainProducts);

		/** Build components */
		if(jComponents!=null)
		for (int i = 0; i < jComponents.length(); i++) {
			// A component missing appCompId, componentName or products is dropped entirely.
			try {
				final JSONObject jComponent = jComponents.getJSONObject(i);

				// Example: {"appCompId":5,"componentName":"X","products":[]} gives a component
				// with id 5, parent 0 and no products.
				final Integer componentId = jComponent.getInt("appCompId");
				// optInt yields 0 when parentAppCompId is absent.
				final Integer parentComponentId = jComponent.optInt("parentAppCompId");
				final String componentName = jComponent.getString("componentName");

				final AppComponent appComponent = new AppComponent(repository.appId, componentId, parentComponentId,
						componentName);

                // Its absence throws to the outer catch after the component was built but before
                // it was added, so nothing of it is kept.
                final JSONArray jProducts = jComponent.getJSONArray("products");

                final List<Product> componentProducts = new ArrayList<Product>();
                for (int j = 0; j < jProducts.length(); j++) {
                    // This inner catch drops only the bad product, not the component that holds
                    // it.
                    try {
                        final JSONObject prod = jProducts.getJSONObject(j);
                        final Product p = Product.fromJson(prod, appComponent);
                        componentProducts.add(p);
                    } catch (JSONException ex) {
                    }
                }
                appComponent.setProducts(componentProducts);

				repository.components.add(appComponent);
				// A duplicate id replaces the map entry, but both components stay in the
				// components list.
				repository.componentsById.put(appComponent.getComponentId(), appComponent);
			} catch (JSONException e1) {
			}
		}

		// optJSONObject returns null for an absent key, and that null is passed on.
		repository.helloMessages = MessageConfig.fromJson(json.optJSONObject("helloMessages"), true);

		// LegalLinks reads from the root object itself, not from a nested key.
		repository.appInfo = LegalLinks.fromJson(json);

		final JSONObject feedbackEmail = json.optJSONObject("feedbackEmail");
		if (feedbackEmail != null) {
			final Iterator<String> keys = feedbackEmail.keys();
			while (keys.hasNext()) {
				final String key = keys.next();
				// Entries with empty keys or empty values are skipped; optString turns non-string
				// values into text.
				if (key != null && key.length() > 0) {
					final String eMail = feedbackEmail.optString(key);
					if (eMail != null && eMail.length() > 0) {
						repository.feedbackEmails.put(key, eMail);
					}
				}
			}
		}

		// This local name shadows the field, so the field is reached through repository.
		final JSONObject parameters = json.optJSONObject("parameters");
		if (parameters != null) {
			final Iterator<String> keys = parameters.keys();
			while (keys.hasNext()) {
				final String key = keys.next();
				// Entries with empty keys or empty values are skipped; optString turns non-string
				// values into text.
				if (key != null && key.length() > 0) {
					final String value = parameters.optString(key);
					if (value != null && value.length() > 0) {
						repository.parameters.put(key, value);
					}
				}
			}
		}

		return repository;
	}


    public AppComponent getMainComponent () {
		return mainComponent;
	}

	public List<AppComponent> getComponents() {
		return components;
	}

	/**
	 * Returns null for an id that no component has; the main component is found under its own id.
	 */
	public AppComponent getComponent (int componentId) {
        return componentsById.get(componentId);
    }

    /**
     * Null when the key was absent or its value was empty.
     */
    public String getParameter (String key) {
		return parameters.get(key);
	}

	public boolean isInAppMsgEnabled () {
		return inAppMsgEnabled;
	}

}
