/*
 * Plain stand-in for MeChat (an online customer-service chat), written from the app's callers so
 * the app's own code runs. Opening the chat starts nothing; it is only counted.
 */
package com.mechat.mechatlibrary;

public class MCClient {
	private static final MCClient sInstance = new MCClient();
	private int mConversationRequests;

	public static MCClient getInstance() {
		return sInstance;
	}

	/** Would open the chat screen; here it only counts the request. */
	public synchronized void startMCConversationActivity(MCOnlineConfig config) {
		mConversationRequests++;
	}

	/** How many times the chat was asked to open. */
	public synchronized int getConversationRequests() {
		return mConversationRequests;
	}
}
