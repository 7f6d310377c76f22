/*
 * Converts between Java strings and JDBC Blob values, always through UTF-8 bytes: string2blob
 * wraps the encoded bytes in an in-memory SerialBlob, and blob2string drains the blob's binary
 * stream through inputStream2String.
 */
package com.taobao.txc.common.util.blob;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

/**
 * Conversions between text and BLOB values (UTF-8).
 */
public class BlobUtil {

    public static Blob string2blob(String s) throws SQLException {
        return new SerialBlob(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String blob2string(Blob blob) throws SQLException, IOException {
        // A null blob maps to null, not to an empty string.
        if (blob == null) {
            return null;
        }
        return inputStream2String(blob.getBinaryStream());
    }

    public static String inputStream2String(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        // Reads 4096-byte chunks until read returns -1 and decodes once at the end, so a
        // multi-byte character split across two chunks still decodes correctly.
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
