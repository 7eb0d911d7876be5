/*
 * Plain stand-in for MeChat (an online customer-service chat), written from the app's callers so
 * the app's own code runs.
 */
package com.mechat.mechatlibrary;

/** Options for opening a chat; the app uses the defaults. */
public class MCOnlineConfig {
}
