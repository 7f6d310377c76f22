/*
 * Fetches a key once from a running config server stub, so that the holder stores it in the cache
 * directory, then stops the server. It then starts a second JVM with the same server URL and cache
 * directory. The child reads two keys and prints them. The parent checks that the fetched key
 * comes back from the cache and that the key never fetched is null.
 */
package com.taobao.txc.common.config;

import com.taobao.txc.stubs.config.ConfigServerStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A key fetched once is still served from the local cache by a new process while the config
 * server is down.
 */
public class ConsoleConfigCacheTest {

    @Rule
    public TemporaryFolder cacheDir = new TemporaryFolder();

    @Test
    public void keyFetchedBeforeComesBackWhileServerDown() throws Exception {
        ConfigServerStub stub = new ConfigServerStub(0).start();
        String url = stub.getUrl();
        // Set before the first TxcConfigHolder.getInstance call in this JVM; the child receives
        // the same two values as -D options.
        System.setProperty("txc.configserver.url", url);
        System.setProperty("txc.config.cache.dir", cacheDir.getRoot().getPath());
        stub.put("TXC_GROUP", "cached", "127.0.0.1:8091");
        stub.put("TXC_GROUP", "never.fetched", "x");
        assertEquals("127.0.0.1:8091", TxcConfigHolder.getInstance().getConfig("cached", "TXC_GROUP"));
        stub.stop();

        File outFile = cacheDir.newFile("child.out");
        // a fresh JVM: nothing in memory, server gone
        Process child = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java", "-cp", System.getProperty("java.class.path"), "-Dtxc.configserver.url=" + url,
                "-Dtxc.config.cache.dir=" + cacheDir.getRoot().getPath(), ConsoleConfigCacheTest.class.getName())
                .redirectError(ProcessBuilder.Redirect.DISCARD).redirectOutput(outFile).start();
        // Waits at most 60 s. destroyForcibly afterwards ends the child if it is still running.
        // stderr is discarded, so only stdout is checked.
        boolean exited = child.waitFor(60, TimeUnit.SECONDS);
        child.destroyForcibly();
        assertTrue(exited);
        String out = new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8);
        // Only the two key lines are kept, so any other output on stdout is ignored.
        assertEquals("[cached=127.0.0.1:8091, never.fetched=null]", Arrays.toString(out.lines()
                .filter(l -> l.startsWith("cached=") || l.startsWith("never.fetched=")).toArray()));
    }

    /**
     * Entry point of the child JVM. System.exit ends it even while non-daemon threads are still
     * alive, so the parent's waitFor can return.
     */
    public static void main(String[] args) {
        for (String dataId : new String[] {"cached", "never.fetched"}) {
            System.out.print(dataId + "=" + TxcConfigHolder.getInstance().getConfig(dataId, "TXC_GROUP") + "\n");
        }
        System.exit(0);
    }
}
