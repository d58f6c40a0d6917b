/*
 * Checks Zip4JTools on packs written into a temporary folder. An archive made with a password
 * reports itself as encrypted and opens only with that password, while one made without a password
 * is plain. Each catch takes Exception, so the AssertionError thrown by fail is not swallowed and
 * still fails the test.
 */
package com.lansatro.commons.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Password packs (.atp) are written and read through Zip4JTools. */
@RunWith(RobolectricTestRunner.class)
public class Zip4JToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File packWithOneItem(String password) throws Exception {
        // newFolder throws if "src" already exists, so each test may call this helper only once.
        File src = tmp.newFolder("src");
        Files.write(new File(src, "model.xml").toPath(), "<unit/>".getBytes(StandardCharsets.UTF_8));
        File zip = new File(tmp.getRoot(), "pack.atp");
        // A null password yields a plain archive, as the second test checks.
        Zip4JTools.zip(src.getPath(), zip.getPath(), password, "a comment");
        return zip;
    }

    @Test
    public void encryptedPackOpensOnlyWithItsPassword() throws Exception {
        File zip = packWithOneItem("secret");
        assertTrue(Zip4JTools.isEncrypted(zip.getPath()));

        File out = Zip4JTools.unzipEncryptedFile(zip.getPath(), "model.xml", tmp.newFolder("out").getPath(), "secret");
        assertEquals("<unit/>", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));

        try {
            // The right password has just worked, so this failure comes from the wrong password
            // alone.
            Zip4JTools.unzip(zip.getPath(), tmp.newFolder("wrong").getPath(), "guess");
            fail("a wrong password must not open the pack");
        } catch (Exception expected) {
        }
    }

    @Test
    public void plainArchiveIgnoresPasswordAndRefusesEntriesOutsideTheTarget() throws Exception {
        File zip = packWithOneItem(null);
        assertFalse(Zip4JTools.isEncrypted(zip.getPath()));
        File dest = tmp.newFolder("plain");
        // A password is passed, and it must be ignored for an archive without encryption.
        Zip4JTools.unzip(zip.getPath(), dest.getPath(), "unused");
        assertTrue(new File(dest, "model.xml").isFile());

        File evil = new File(tmp.getRoot(), "evil.zip");
        ZipParameters p = new ZipParameters();
        // This entry name climbs one level above the folder it is unpacked into, so it would land
        // in tmp's root, beside target.
        p.setFileNameInZip("../escaped.txt");
        p.setSourceExternalStream(true);
        new ZipFile(evil).addStream(new java.io.ByteArrayInputStream("x".getBytes(StandardCharsets.UTF_8)), p);
        File target = tmp.newFolder("target");
        try {
            Zip4JTools.unzip(evil.getPath(), target.getPath(), null);
            fail("an entry outside the target dir must be refused");
        } catch (Exception expected) {
            // Besides throwing, unzip must not have written the file outside target.
            assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        }
    }
}
