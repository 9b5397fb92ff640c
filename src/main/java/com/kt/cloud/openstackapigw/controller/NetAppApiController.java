/*
 * Proxies every request under /ncs/ to the configured NetApp endpoint and returns the upstream
 * response to the client as received. handleExchange passes the request to Information.info,
 * builds the target address with getUri, then sends the same method, headers and body through the
 * shared RestTemplate.
 */
package com.kt.cloud.openstackapigw.controller;

import com.kt.cloud.openstackapigw.info.Information;

import java.net.URI;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequiredArgsConstructor
public class NetAppApiController {

    private static final Logger log = LoggerFactory.getLogger(NetAppApiController.class);

    @Value("${kt.netapp.api-endpoint}")
    private String netappApiEndpointUrl;

    private final RestTemplate restTemplate;


    /**
     * No method attribute is given, so every HTTP method is mapped and forwarded.
     */
    @RequestMapping("/ncs/**")
    ResponseEntity<?> handleExchange(final RequestEntity<String> requestEntity, HttpServletRequest request) throws Exception {
        log.trace("REQ[{}]", requestEntity);

        Information.info(request);

        String uri = getUri(request);
        // The target is built with new URI, so the path and query keep the percent-encoding they
        // arrived with rather than being encoded again; requireNonNull fails the request when the
        // method cannot be resolved.
        final ResponseEntity<String> responseEntity = restTemplate.exchange(
                new URI(uri),
                Objects.requireNonNull(requestEntity.getMethod()),
                new HttpEntity<>(requestEntity.getBody(), requestEntity.getHeaders()),
                String.class);

        log.trace("RES[{}]", responseEntity);
        return responseEntity;
    }

    /**
     * Appends the raw request path and query to the endpoint: with endpoint E, path /ncs/cifs and
     * query a=1 the result is E/ncs/cifs?a=1, and "?" is added only when a query string exists.
     */
    private String getUri(final HttpServletRequest request) {
        final StringBuilder sb = new StringBuilder();
        sb.append(netappApiEndpointUrl);
        sb.append(request.getRequestURI());
        if (Objects.nonNull(request.getQueryString())) {
            sb.append("?");
            sb.append(request.getQueryString());
        }
        return sb.toString();
    }
}
