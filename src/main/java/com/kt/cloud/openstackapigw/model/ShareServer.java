/*
 * Share-server entry read from a share_servers list, keeping only the id and host.
 */
package com.kt.cloud.openstackapigw.model;

import lombok.Data;

@Data
public class ShareServer {
    private String id;
    private String host;
}
