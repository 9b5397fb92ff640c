/*
 * One-off JSON HTTP call built through Lombok's builder. You set uri, httpMethod and jsonBody,
 * then request() sends them and returns the response body as a string.
 */
package com.kt.cloud.openstackapigw.netapp;

import lombok.Builder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

@Builder
public class NetAppApiClient {

    private final String uri;
    private final HttpMethod httpMethod;
    private final String jsonBody;

    /**
     * Each call creates a new RestTemplate instead of using the shared bean, with Content-Type
     * application/json. Default error handling throws on 4xx and 5xx answers.
     */
    public ResponseEntity<String> request() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new RestTemplate().exchange(uri, httpMethod, new HttpEntity<>(jsonBody, headers), String.class);
    }
}
