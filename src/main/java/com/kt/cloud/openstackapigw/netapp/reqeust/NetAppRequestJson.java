/*
 * JSON body templates for String.format: each %s is placed between quotes as given with no
 * escaping, so values must not contain quotes or backslashes, and size takes an integer through
 * %d.
 */
package com.kt.cloud.openstackapigw.netapp.reqeust;

public class NetAppRequestJson {
    public static final String APPLY_SHARE_QOS = "{\n" +
            "  \"share_name\": \"%s\",\n" +
            "  \"share_type\": \"%s\",\n" +
            "  \"size\": %d\n" +
            "}";

    public static final String CREATE_CIFS_ACCOUNT = "{\n" +
            "  \"user_id\": \"%s\",\n" +
            "  \"password\": \"%s\"\n" +
            "}";

    public static final String UPDATE_CIFS_ACCOUNT = "{\n" +
            "  \"password\": \"%s\"\n" +
            "}";

    /**
     * Filled by NetApp.createCifsServer with the share server id, SSD or HDD, and the host, in
     * that order.
     */
    public static final String CREATE_CIFS_SERVER = "{\n" +
            "  \"svm_name\": \"%s\",\n" +
            "  \"share_type\": \"%s\",\n" +
            "  \"host\": \"%s\"\n" +
            "}";
}
