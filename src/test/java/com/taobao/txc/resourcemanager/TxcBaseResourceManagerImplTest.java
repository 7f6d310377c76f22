package com.taobao.txc.resourcemanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class TxcBaseResourceManagerImplTest {

    @Test
    public void cleanOldTxcLogDeletesOnlyOldFiles() throws Exception {
        File home = Files.createTempDirectory("txc-home").toFile();
        File logs = new File(home, "logs/txc");
        assertTrue(logs.mkdirs());
        File oldLog = new File(logs, "txc.log.1");
        File newLog = new File(logs, "txc.log.2");
        assertTrue(oldLog.createNewFile() && newLog.createNewFile());
        assertTrue(oldLog.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)));

        String userHome = System.getProperty("user.home");
        // cleanOldTxcLog cleans <user.home>/logs/txc
        System.setProperty("user.home", home.getPath());
        try {
            new TxcBaseResourceManagerImpl() {
                public void reportUdata(String g, long t, String a, String u, boolean r) {
                }

                public void branchCommit(String g, long t, String a, String u, byte b, String d) {
                }

                public void branchRollback(String g, long t, String a, String u, byte b) {
                }

                public void branchRollback(String g, long t, String a, String u, byte b, int timeout) {
                }

                public void queryReadLocks(String g, long t, String k) {
                }
            }.cleanOldTxcLog(7);
        } finally {
            System.setProperty("user.home", userHome);
        }
        assertFalse(oldLog.exists());
        assertTrue(newLog.exists());
    }
}
