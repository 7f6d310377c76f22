/*
 * Turns a dotted version string into one int so that versions can be compared as numbers. A VerNum
 * holds one version and compares it with another through the static verNum. A null or empty
 * argument is rejected with a RuntimeException.
 */
package com.taobao.txc.common.util.version;

public class VerNum {
    private String version;
    
    public VerNum(String version) {
        if (version == null || version.isEmpty()) {
            throw new RuntimeException(String.format("version %s is invalid", version));
        }
        this.version = version;
    }
    
    /**
     * Strict comparison: for two versions that give the same number, both greaterThan and
     * smallerThan return false.
     */
    public boolean greaterThan(String version){
        if (version == null || version.isEmpty()) {
            throw new RuntimeException(String.format("version %s is invalid", version));
        }
        return verNum(this.version) > verNum(version);
    }
    
    public boolean smallerThan(String version){
        if (version == null || version.isEmpty()) {
            throw new RuntimeException(String.format("version %s is invalid", version));
        }
        return verNum(this.version) < verNum(version);
    }
    
    /**
     * Packs up to four numeric parts into base-100 digits, most significant first.
     */
    public static int verNum(String version){
        int idx = 0;
        // Any suffix after the first hyphen is dropped, so "1.2.13-SNAPSHOT" becomes "1.2.13". A
        // hyphen at index 0 is kept.
        if((idx = version.indexOf("-")) > 0){
            version = version.substring(0, idx);
        }
        String[] verArray = version.split("\\.");
        if (verArray == null) {
            return -1;
        }
        
        // Missing parts count as zero and parts after the fourth are ignored. A non-numeric part
        // makes parseInt throw NumberFormatException to the caller.
        int[] vers = new int[]{0,0,0,0};
        for (int i = 0; i < verArray.length && i < vers.length; i++) {
            vers[i] = Integer.parseInt(verArray[i]);
        }
        
        int num = 0;
        try{
            // For "1.2.13" the parts are 1,2,13,0, giving ((1*100+2)*100+13)*100+0 = 1021300. For
            // "1.3" the result is 1030000.
            for (int v : vers) {
                num = num * 100 + v;
            }
            
            return num;
        }catch(Exception e){
            return -1;
        }
    }
    
    public static void main(String[] args) {
        String ver = "1.2.13";
        System.out.println(verNum(ver));
        ver = "1.3.1";
        System.out.println(verNum(ver));
        ver = "1.3";
        System.out.println(verNum(ver));
        ver = "1.2.12.1";
        System.out.println(verNum(ver));
    }
}
