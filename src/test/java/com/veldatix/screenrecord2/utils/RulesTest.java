/*
 * Pins the rules DomainUtil uses to derive the update host and scheme, and the block splitting and
 * MD5 hashing of files, as a plain JUnit test with no Android runner.
 */
package com.veldatix.screenrecord2.utils;

import com.veldatix.screenrecord2.aidlfileupload.upload.utils.FileUtil;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.MD5Util;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The plain rules the update check and the upload rest on. */
public class RulesTest {

    @Test
    public void updateHostFollowsTheThreeDomainRules() {
        // A base with two labels after e. gets an update. subdomain; a deeper base drops the e.
        // and gets /yxp_update as a path; a host:port keeps itself plus /yxp_update.
        assertEquals("update.school-cloud.example", DomainUtil.getModuleDomain("e.school-cloud.example", DomainUtil.MODULE_UPDATE));
        assertEquals("xx.school-cloud.example/yxp_update", DomainUtil.getModuleDomain("e.xx.school-cloud.example", DomainUtil.MODULE_UPDATE));
        assertEquals("127.0.0.1:8099/yxp_update", DomainUtil.getModuleDomain("127.0.0.1:8099", DomainUtil.MODULE_UPDATE));
        assertEquals("https://", DomainUtil.getModuleSchema("e.xx.school-cloud.example", DomainUtil.MODULE_UPDATE));
        assertEquals("http://", DomainUtil.getModuleSchema("127.0.0.1:8099", DomainUtil.MODULE_UPDATE));
    }

    @Test
    public void mainDomainWithSchemeGetsHttpsLikeItsOtherForms() {
        assertEquals("https://update.school-cloud.example", DomainUtil.getModuleHDomain("http://school-cloud.example", DomainUtil.MODULE_UPDATE));
    }

    @Test
    public void fileIsCutIntoOneBasedBlocksAndHashedAsLowercaseMd5() throws Exception {
        File file = File.createTempFile("chunks", ".bin");
        byte[] data = new byte[10];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // 10 bytes in blocks of 4 split as 4+4+2, giving 3 blocks; in blocks of 5 they give
        // exactly 2.
        assertEquals(3, FileUtil.getChunks(file, 4));
        assertEquals(2, FileUtil.getChunks(file, 5));
        assertArrayEquals(Arrays.copyOfRange(data, 0, 4), FileUtil.getBlock(1, file, 4));
        // Block numbers start at 1 and the last block is short: block 3 of size 4 holds only bytes
        // 8 and 9, and a number past the end yields null.
        assertArrayEquals(Arrays.copyOfRange(data, 8, 10), FileUtil.getBlock(3, file, 4));
        assertNull(FileUtil.getBlock(4, file, 4));

        assertEquals("c56bd5480f6e5413cb62a0ad9666613a", MD5Util.getFileMD5(file));
        // Both MD5 helpers must give the same lowercase hex for the same file.
        assertEquals(MD5Util.getFileMD5(file), MD5Util.getMD5(file));
    }
}
