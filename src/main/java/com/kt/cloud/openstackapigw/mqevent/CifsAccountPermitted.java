/*
 * Event payload carrying a share name, share type and backend host.
 */
package com.kt.cloud.openstackapigw.mqevent;

import lombok.Data;

@Data
public class CifsAccountPermitted {
    private String shareName;
    private String shareType;
    private String backendHost;
}
