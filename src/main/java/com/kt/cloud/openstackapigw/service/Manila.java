/*
 * Small client for the Manila share API. Each public method builds a path, and call sends it to
 * the configured endpoint with an X-Auth-Token header and returns the typed response body. Share
 * fetch, create and delete use the token the caller passes. Share-server listing always uses the
 * configured admin token instead. Non-2xx answers surface as RestTemplate exceptions, not as
 * return values.
 */
package com.kt.cloud.openstackapigw.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.cloud.openstackapigw.model.Share;
import com.kt.cloud.openstackapigw.model.ShareServer;
import com.kt.cloud.openstackapigw.openstack.request.share_v2_projectid_shares_post.ReqCreateShareDto;
import com.kt.cloud.openstackapigw.openstack.response.share_v2_projectid_shares.ShareDto;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
@RequiredArgsConstructor
public class Manila {

    @Value("${kt.manila.api-endpoint}")
    private String manilaApiEndpointUrl;

    @Value("${kt.manila.admin-token}")
    private String adminToken;

    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;

    public Share fetchShare(String projectId, String token, String shareId) {
        // Unwraps the share envelope. The result is null when the response JSON has no share key.
        return call(HttpMethod.GET, "/share/v2/" + projectId + "/shares/" + shareId, token, null, ShareDto.class).getShare();
    }

    public String createShare(String projectId, String token, String name, String description,
                              String shareProto, String shareType, int size, String shareNetworkId) {
        ReqCreateShareDto body = new ReqCreateShareDto(
                new ReqCreateShareDto.Share(name, description, shareProto, shareType, size, shareNetworkId));
        // Only the new share's id is returned from Manila's response.
        return call(HttpMethod.POST, "/share/v2/" + projectId + "/shares", token, body, ShareDto.class).getShare().getId();
    }

    public void deleteShare(String projectId, String token, String shareId) {
        // The response is read as String only so any body is accepted; the result is discarded.
        call(HttpMethod.DELETE, "/share/v2/" + projectId + "/shares/" + shareId, token, null, String.class);
    }

    public List<ShareServer> getShareServer(String shareNetworkId) throws Exception {
        // Share servers are listed with the admin token, whatever the caller's token is.
        JsonNode res = call(HttpMethod.GET, "/share/v2/share-servers?share_network_id=" + shareNetworkId, adminToken, null, JsonNode.class);
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove entries.
        return Arrays.asList(objectMapper.treeToValue(res.get("share_servers"), ShareServer[].class));
    }

    /**
     * The endpoint plus path is passed as a URI template string, so RestTemplate expands and
     * encodes it. The body is null for GET and DELETE.
     */
    private <T> T call(HttpMethod method, String path, String token, Object body, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        // set replaces any earlier value, so exactly one X-Auth-Token header is sent.
        headers.set("X-Auth-Token", token);
        return restTemplate.exchange(manilaApiEndpointUrl + path, method, new HttpEntity<>(body, headers), type).getBody();
    }
}
