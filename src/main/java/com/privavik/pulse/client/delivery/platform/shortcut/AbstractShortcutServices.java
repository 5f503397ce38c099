/*
 * Keeps the shortcut bookkeeping for this platform in its own file in the home folder, apart from
 * the Windows mapping file. It adds a check for launch shortcuts and a byte-by-byte comparison
 * that lets callers skip rewriting files that haven't changed.
 */
package com.privavik.pulse.client.delivery.platform.shortcut;

import com.privavik.pulse.client.common.fileutil.WellKnownShortcutsMapping;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public abstract class AbstractShortcutServices extends WellKnownShortcutsMapping<AbstractShortcutServices.WellKnownShortcuts> implements IShortcutServices {

	public static class WellKnownShortcuts extends WellKnownShortcutsMapping.WellKnownShortcuts {

		public boolean hasLaunchShortcuts() {
			return !getLaunchShortcuts().isEmpty();
		}
	}

	public abstract static class FileBasedUndoShortcutsDefinition extends WellKnownShortcutsMapping.FileBasedUndoShortcutsDefinition implements IUndoShortcutsDefinition {

		public FileBasedUndoShortcutsDefinition( AbstractShortcutServices services ) {
			super( services );
		}
	}

	protected AbstractShortcutServices() {
		super( ".pulse-shortcuts-osx", WellKnownShortcuts::new );
	}

	/**
	 * @return whether the file is missing or holds other bytes
	 */
	protected boolean changedFile( File file, byte[] bytes ) {
		try {
			// A missing file counts as changed without being read, and a read error counts as
			// changed too, so the caller rewrites it.
			return !file.isFile() || !Arrays.equals( Files.readAllBytes( file.toPath() ), bytes );
		} catch( IOException e ) {
			return true;
		}
	}
}
