/*
 * Keeps the latest registration code and message for three separate connections in one lazily
 * created shared instance. Code elsewhere writes results through the chaining setters. It reads
 * them back through the getters or through isSipRegistered and isPwRegistered, which compare
 * against the REGISTERED value of 200. reset swaps in a fresh instance with the starting values,
 * so callers must fetch getInstance again afterwards.
 */
package com.zenvavan.communicatorgo.model;

import com.zenvavan.communicatorgo.utils.Logger;

public class RegistrationStatus {
	private static RegistrationStatus instance = null;
	public static final String TAG = RegistrationStatus.class.getSimpleName();
	
	/**
	 * Protected rather than private, so subclasses or same-package code can construct instances
	 * besides the shared one.
	 */
	protected RegistrationStatus() {

	}

	public static RegistrationStatus getInstance() {
		if (instance == null) {
			instance = new RegistrationStatus();
		}
		return instance;
	}
	
	public void reset() {
		Logger.d(TAG, "reset");
		// Only the static reference is replaced. An object obtained earlier keeps its old codes,
		// so a held reference reports stale state after reset.
		instance = new RegistrationStatus();
		Logger.i(TAG, "after reset: " + instance);
	}
	
	public boolean isSipRegistered() {
		return sipStatusCode == SipStatus.REGISTERED;
	}
	
	public boolean isPwRegistered() {
		return pwStatusCode == PwStatus.REGISTERED;
	}
	
	/**
	 * Both start at the REGISTERING value of their status classes; xmpp starts at 0, which
	 * matches no XmppStatus constant.
	 */
	private int pwStatusCode = PwStatus.REGISTERING;
	private int sipStatusCode = SipStatus.REGISTERING;
	private int xmppStatusCode = 0;
	
	private String pwStatusMessage = "Registering...";
	private String sipStatusMessage = "Registering";
	private String xmppStatusMessage = "";
	
	/**
	 * Negative values mark registering or unregistered states, and 200 means registered in all
	 * three classes. The other positive codes differ per class.
	 */
	public static class PwStatus {
		
		public static final int REGISTERING = -1;
		public static final int UNREGISTERED = -2;
		public static final int INVALID_CREDENTIALS = 2;
		public static final int REGISTERED = 200;
		
	}
	
	public static class XmppStatus {
		
		public static final int REGISTERING = -1;
		public static final int UNREGISTERED = -2;
		public static final int NO_RESPONSE = 1;
		public static final int REGISTERED = 200;
		
	}
	
	public static class SipStatus {
		
		public static final int REGISTERING = -1;
		public static final int UNREGISTERED = -2;
		public static final int UNREGISTERED_FORBIDDEN_ON_MOBILE = -3;
		public static final int REGISTERED = 200;
		public static final int REQUEST_TIMEOUT = 408;
		
		
	}

	public int getXmppStatusCode() {
		return xmppStatusCode;
	}

	/**
	 * Returns this for chaining, as all setters do except setXmppStatusMessage, which returns void
	 * and so must end a chain.
	 */
	public RegistrationStatus setXmppStatusCode(int xmppStatusCode) {
		this.xmppStatusCode = xmppStatusCode;
		return this;
	}

	public String getXmppStatusMessage() {
		return xmppStatusMessage;
	}

	public void setXmppStatusMessage(String xmppStatusMessage) {
		this.xmppStatusMessage = xmppStatusMessage;
	}

	public int getPwStatusCode() {
		return pwStatusCode;
	}

	public RegistrationStatus setPwStatusCode(int pwStatusCode) {
		Logger.d(TAG, "setPwStatusCode " + pwStatusCode);
		this.pwStatusCode = pwStatusCode;
		return this;
	}

	public String getPwStatusMessage() {
		return pwStatusMessage;
	}

	public RegistrationStatus setPwStatusMessage(String pwStatusMessage) {
		this.pwStatusMessage = pwStatusMessage;
		return this;
	}

	public int getSipStatusCode() {
		return sipStatusCode;
	}

	public RegistrationStatus setSipStatusCode(int sipStatusCode) {
		Logger.d(TAG, "setSipStatusCode " + sipStatusCode);
		this.sipStatusCode = sipStatusCode;
		return this;
	}

	public String getSipStatusMessage() {
		return sipStatusMessage;
	}

	public RegistrationStatus setSipStatusMessage(String sipStatusMessage) {
		this.sipStatusMessage = sipStatusMessage;
		return this;
	}

	@Override
	public String toString() {
		return "RegistrationStatus{" +
				"pwStatusCode=" + pwStatusCode +
				", sipStatusCode=" + sipStatusCode +
				", xmppStatusCode=" + xmppStatusCode +
				", pwStatusMessage='" + pwStatusMessage + '\'' +
				", sipStatusMessage='" + sipStatusMessage + '\'' +
				", xmppStatusMessage='" + xmppStatusMessage + '\'' +
				'}';
	}
}
