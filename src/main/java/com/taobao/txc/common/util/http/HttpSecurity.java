/*
 * Computes the signing values for config writes once, at construction. The access key, app name
 * and vgroup are kept as given, and a Base64 HmacSHA1 digest of "appName,vgroup", keyed with the
 * secret key, is stored. The secret key itself is not kept in a field, and the getters only return
 * the stored values.
 */
package com.taobao.txc.common.util.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The access-key headers sent with config writes: access key, app name, vgroup, and a digest
 * signing "appName,vgroup" with the secret key (HmacSHA1, Base64); no digest without both keys.
 */
public class HttpSecurity {

    private final String accessKey;
    private final String appName;
    private final String vgroup;
    private final String digest;

    public HttpSecurity(String accessKey, String secretKey, String appName, String vgroup) {
        this.accessKey = accessKey;
        this.appName = appName;
        this.vgroup = vgroup;
        // Plain string concatenation, so a null appName or vgroup is signed as the text "null".
        this.digest = sign(accessKey, secretKey, appName + "," + vgroup);
    }

    private static String sign(String accessKey, String secretKey, String data) {
        // If either key is missing, no HmacSHA1 work is done and the digest stays null.
        if (accessKey == null || secretKey == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getAppName() {
        return appName;
    }

    public String getVgroup() {
        return vgroup;
    }

    public String getDigest() {
        return digest;
    }
}
