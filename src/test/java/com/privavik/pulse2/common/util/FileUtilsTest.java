/*
 * Tests FileUtils.extract7z, which unpacks a 7z archive that starts at an offset inside a larger
 * file, as in an installer whose shell code comes first. The first test builds an archive with
 * commons-compress, writes INSTALLER_CODE ahead of it and extracts from the prefix length to the
 * file's end. The second passes a file holding only the shell code and expects a status that is
 * not OK.
 */
package com.privavik.pulse2.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

    /**
     * The prefix written before the archive; its length is the offset handed to extract7z.
     */
    private static final byte[] INSTALLER_CODE = "#!/bin/sh\nexit 0\n".getBytes();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void extractsTheArchiveFoundAtAnOffset() throws Exception {
        File archive = temp.newFile("archive.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
            // Each entry's content is its own name, which makes the check simple, and bin/run.sh
            // needs a subfolder to be created.
            for (String name : new String[] { "readme.txt", "bin/run.sh" }) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(name);
                out.putArchiveEntry(entry);
                out.write(name.getBytes());
                out.closeArchiveEntry();
            }
        }
        File installer = temp.newFile("installer");
        try (FileOutputStream out = new FileOutputStream(installer)) {
            out.write(INSTALLER_CODE);
            out.write(Files.readAllBytes(archive.toPath()));
        }
        File target = temp.newFolder("target");

        // The third and fourth arguments are the archive's start offset and the end of the data.
        IStatus status = FileUtils.extract7z(installer, INSTALLER_CODE.length, installer.length(), target, new NullProgressMonitor());

        assertTrue(status.toString(), status.isOK());
        assertArrayEquals("readme.txt".getBytes(), Files.readAllBytes(new File(target, "readme.txt").toPath()));
        assertArrayEquals("bin/run.sh".getBytes(), Files.readAllBytes(new File(target, "bin/run.sh").toPath()));
    }

    @Test
    public void aFileWithoutAnArchiveGivesTheNativeCode() throws Exception {
        File installer = temp.newFile("installer");
        Files.write(installer.toPath(), INSTALLER_CODE);

        // Reading from offset 0 finds shell code, not an archive.
        IStatus status = FileUtils.extract7z(installer, 0, installer.length(), temp.newFolder(), new NullProgressMonitor());

        assertFalse(status.isOK());
        // The message is expected to contain the text "error [2]".
        assertTrue(status.getMessage(), status.getMessage().contains("error [2]"));
    }
}
