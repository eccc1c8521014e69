package com.veldatix.screenrecord2.utils;

public class DomainUtil {


    //更新
    public static final String MODULE_UPDATE = "update";

    /**
     * 根据主域名获取模块域名
     * 规则：
     *  主域本身及其 e./www. 形式：模块名 + "." + 主域
     *  主域下的其它子域：去掉 e. 或 www. 前缀后追加 "/yxp_" + 模块名
     *  其它域名：直接追加 "/yxp_" + 模块名
     */
    public static String getModuleDomain(String domain, String key) {
        String ret = "";

        if ("school-cloud.example".equalsIgnoreCase(domain) || "e.school-cloud.example".equalsIgnoreCase(domain) || "www.school-cloud.example".equalsIgnoreCase(domain)) {
            ret = key + ".school-cloud.example";
        } else if (domain.startsWith("e.") && domain.endsWith(".school-cloud.example")) {
            // Example: "e.abc.school-cloud.example" becomes "abc.school-cloud.example/yxp_update".
            ret = domain.replaceFirst("e.", "") + "/yxp_" + key;
        } else if (domain.startsWith("www.") && domain.endsWith(".school-cloud.example")) {
            ret = domain.replaceFirst("www.", "") + "/yxp_" + key;
        } else {
            ret = domain + "/yxp_" + key;
        }

        return ret;
    }

    public static String getModuleSchema(String domain, String key) {
        String ret = "";

        // The key argument plays no part in the result.
        if ("school-cloud.example".equalsIgnoreCase(domain) || domain.endsWith(".school-cloud.example")) {
            ret = "https://";
        } else {
            ret = "http://";
        }

        return ret;
    }

    /**
     * 带http协议头的域名
     */
    public static String getModuleHDomain(String HDomain, String key) {
        String ret = "";

        if ("http://school-cloud.example".equalsIgnoreCase(HDomain) || "http://e.school-cloud.example".equalsIgnoreCase(HDomain) || "http://www.school-cloud.example".equalsIgnoreCase(HDomain)) {
            ret = getModuleSchema(HDomain.substring("http://".length()), key) + key + ".school-cloud.example";
        } else if (HDomain.startsWith("http://e.") && HDomain.endsWith(".school-cloud.example")) {
            ret = getModuleSchema(HDomain, key) + HDomain.replaceFirst("http://e.", "") + "/yxp_" + key;
        } else if (HDomain.startsWith("http://www.") && HDomain.endsWith(".school-cloud.example")) {
            ret = getModuleSchema(HDomain, key) + HDomain.replaceFirst("http://www.", "") + "/yxp_" + key;
        } else {
            ret = getModuleSchema(HDomain, key) + HDomain.replaceFirst("http://", "") + "/yxp_" + key;
        }

        return ret;
    }
}
