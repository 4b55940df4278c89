package com.ralvono.listener;

/**
 * Held by VStackClient for the host app; the SDK calls no method on it.
 */
public interface ClickNotifyListener {
}
