/*
 * Asks the NetApp gateway to create a CIFS server: the CREATE_CIFS_SERVER template is filled with
 * the given values and POSTed through NetAppApiClient to the configured endpoint plus /ncs/cifs,
 * the same base the proxy controller forwards to.
 */
package com.kt.cloud.openstackapigw.service;

import com.kt.cloud.openstackapigw.netapp.NetAppApiClient;
import com.kt.cloud.openstackapigw.netapp.reqeust.NetAppRequestJson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service
public class NetApp {
    private static final Logger log = LoggerFactory.getLogger(NetApp.class);

    @Value("${kt.netapp.api-endpoint}")
    private String netappApiEndpointUrl;

    /**
     * The result of request() is discarded; any exception propagates, and in ManilaNetapp's loop
     * it stops the remaining share servers from being processed.
     */
    public void createCifsServer(final String shareServerId, final String shareType, final String host) throws Exception {
        String body = String.format(NetAppRequestJson.CREATE_CIFS_SERVER, shareServerId, shareType, host);
        NetAppApiClient.builder()
                .uri(netappApiEndpointUrl + "/ncs/cifs")
                .httpMethod(HttpMethod.POST)
                .jsonBody(body)
                .build()
                .request();
    }
}
