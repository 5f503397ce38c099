package com.privavik.pulse.client.delivery.platform.shortcut;

/**
 * What a sync did to one shortcut.
 */
public enum ShortcutSyncResultAction {
	CREATED, CHANGED, UP_TO_DATE
}
