/*
 * Event payload for a resized share, carrying its size after the extend.
 */
package com.kt.cloud.openstackapigw.mqevent;

import lombok.Data;

@Data
public class QosModified {
    private String shareName;
    private String shareType;
    private Integer size;
    private String backendHost;
}
