/*
 * Event payload for a removed share; it carries svmName instead of a size.
 */
package com.kt.cloud.openstackapigw.mqevent;

import lombok.Data;

@Data
public class VolumeRemoved {
    private String shareName;
    private String shareType;
    private String svmName;
    private String backendHost;
}
