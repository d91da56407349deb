/*
 * Carries one configuration load's outcome: a status code, the parsed ServerUrls and
 * AppRepository, the server's current date, the license registration and the creation time.
 * ConfigLoadTask compares getElapsedMillis with cacheTtl and checks isEnabled to decide reuse;
 * disable cannot be undone.
 */
package com.obnomex.p4pnext;

import android.util.Log;

import com.obnomex.p4pnext.billing.AppRepository;
import com.obnomex.p4pnext.billing.ServerUrls;

import java.util.Date;

public class ConfigResult {

	private int status=0;
	private ServerUrls config;
	private AppRepository repository;
	private boolean enabled = true;
	private Date currentDate;
	private long createdAt;
	/**
	 * Package-private; filled in by ConfigLoadTask.publishResult.
	 */
	ApiClient.RegistrationInfo registration;
	

	public ConfigResult(int status) {
		super();
		this.status = status;
		this.createdAt =System.currentTimeMillis();
		}
	
	public int getStatus() {
		return status;
		}
	
	public void setStatus(int status) {
		this.status = status;
		}
	
	public ServerUrls getConfig() {
		return config;
		}
	
	public void setConfig(ServerUrls config) {
		this.config = config;
		}
	
	/**
	 * A null repository is logged but still returned.
	 */
	public AppRepository getRepository() {
		if (repository==null) {
			Log.e("BUG", "getappRepository NULL!");
			}
		return repository;
		}
	
	public void setRepository(AppRepository repository) {
		this.repository = repository;
		}

	public boolean isEnabled() {
		return enabled;
		}

	public void disable() {
		enabled = false;
		}

	/**
	 * Age since construction, which ConfigLoadTask compares with cacheTtl.
	 */
	public long getElapsedMillis() {
		return (System.currentTimeMillis() - createdAt);
		}
	
	public long getCreatedAt() {
		return createdAt;
		}



	public Date getCurrentDate() {
		return currentDate;
		}

	public void setCurrentDate(Date currentDate) {
		this.currentDate = currentDate;
		}

}
