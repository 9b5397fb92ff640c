/*
 * Body of a Manila create-share request, serialized as {"share": {...}}. Only the nested class
 * needs snake_case naming, because the outer property is a single word.
 */
package com.kt.cloud.openstackapigw.openstack.request.share_v2_projectid_shares_post;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReqCreateShareDto {
    private Share share;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Share {
        /**
         * Manila.createShare calls the all-args constructor positionally, so reordering these
         * fields silently swaps its arguments.
         */
        private String name;
        private String description;
        private String shareProto;
        private String shareType;
        private Integer size;
        private String shareNetworkId;
    }
}
