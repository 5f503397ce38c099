package com.privavik.pulse.client.delivery.platform.shortcut;

import java.io.File;

/**
 * The shortcut a sync dealt with, and what it did to it.
 */
public class ShortcutSyncResult {

	public final File link;
	public final ShortcutSyncResultAction action;

	public ShortcutSyncResult( File link, ShortcutSyncResultAction action ) {
		this.link = link;
		this.action = action;
	}
}
