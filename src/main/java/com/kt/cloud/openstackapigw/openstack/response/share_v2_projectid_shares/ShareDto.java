/*
 * Wrapper matching Manila's single-share envelope {"share": {...}}.
 */
package com.kt.cloud.openstackapigw.openstack.response.share_v2_projectid_shares;

import com.kt.cloud.openstackapigw.model.Share;

import lombok.Data;

@Data
public class ShareDto {
    private Share share;
}
