/*
 * Stores config content as local files so it can be read back without the config server.
 * flushCache writes under the folder named by the txc.config.cache.dir system property, or under
 * ~/txc/config-cache by default, and loadFromCache reads the file back. Both resolve the same path
 * through file. Both log and swallow IOExceptions, returning null or false instead of throwing.
 */
package com.taobao.txc.common.util.http;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps fetched config content in a local folder, one file per (group, dataId), so a key fetched
 * once is still served while the config server is down. Folder: system property
 * txc.config.cache.dir, default ~/txc/config-cache.
 */
public class LocalCache {

    private static final LoggerWrap logger = LoggerInit.logger;

    private static final String CACHE_DIR_PROPERTY = "txc.config.cache.dir";

    private static File file(String group, String dataId) throws IOException {
        // The property is read on every call, so changing it at runtime redirects later reads and
        // writes.
        String dir = System.getProperty(CACHE_DIR_PROPERTY,
                System.getProperty("user.home") + File.separator + "txc" + File.separator + "config-cache");
        // Both names are URL-encoded, so a '/' becomes %2F and adds no path level; for example,
        // group a/b gives folder a%2Fb.
        return new File(new File(dir, URLEncoder.encode(group, "UTF-8")), URLEncoder.encode(dataId, "UTF-8"));
    }

    public static String loadFromCache(String group, String dataId) {
        try {
            File f = file(group, dataId);
            // A missing file, or a path that is a directory, is a cache miss and gives null.
            if (!f.isFile()) {
                return null;
            }
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn(String.format("load cache failed group:%s dataId:%s %s", group, dataId, e));
            return null;
        }
    }

    public static boolean flushCache(String group, String dataId, String content) {
        try {
            File f = file(group, dataId);
            File dir = f.getParentFile();
            // mkdirs also creates the missing parent folders on first use; a folder that already
            // exists is left as it is.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // Files.write creates or truncates the file, so the newest content replaces older
            // content for the same key.
            Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            logger.warn(String.format("flush cache failed group:%s dataId:%s %s", group, dataId, e));
            return false;
        }
    }
}
