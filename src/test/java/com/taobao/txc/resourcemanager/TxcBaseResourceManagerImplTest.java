/*
 * Checks that cleanOldTxcLog removes files under the logs/txc folder of user.home only when they
 * are older than the given number of days. user.home is pointed at a temporary folder for the call
 * and restored afterwards.
 */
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
        // The old file is backdated 30 days, past the 7-day limit passed below. The new file keeps
        // its current time and must survive.
        assertTrue(oldLog.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)));

        String userHome = System.getProperty("user.home");
        // cleanOldTxcLog cleans <user.home>/logs/txc
        System.setProperty("user.home", home.getPath());
        try {
            // The anonymous subclass gives empty bodies for these callbacks, and only
            // cleanOldTxcLog is exercised.
            new TxcBaseResourceManagerImpl() {
                public void reportUdata(String xid, long branchId, String key, String udata, boolean reportType) {
                }

                public void branchCommit(String xid, long branchId, String dbName, String udata, byte commitMode, String retrySql) {
                }

                public void branchRollback(String xid, long branchId, String dbName, String udata, byte commitMode) {
                }

                public void branchRollback(String xid, long branchId, String dbName, String udata, byte commitMode, int isDelLock) {
                }

                public void queryReadLocks(String dbName, long tranId, String lockKeys) {
                }
            }.cleanOldTxcLog(7);
        } finally {
            // user.home is restored in finally so a failed clean does not leave the temporary
            // folder as the home directory for later tests.
            System.setProperty("user.home", userHome);
        }
        assertFalse(oldLog.exists());
        assertTrue(newLog.exists());
    }
}
