/*
 * Manila share record as found inside a share response. Snake_case JSON names such as share_proto
 * and export_location map onto these camelCase fields.
 */
package com.kt.cloud.openstackapigw.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class Share {
    private String id;
    private String projectId;
    private String status;
    private Integer size;
    private String shareProto;
    private String shareType;
    private String host;
    private String exportLocation;
    private String shareServerId;
}
