package com.kt.cloud.openstackapigw.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.cloud.openstackapigw.enums.ReqCommand;
import com.kt.cloud.openstackapigw.info.Information;
import com.kt.cloud.openstackapigw.model.Share;
import com.kt.cloud.openstackapigw.service.Manila;
import com.kt.cloud.openstackapigw.service.ManilaNetapp;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequiredArgsConstructor
public class ManilaApiController {

    private static final Logger log = LoggerFactory.getLogger(ManilaApiController.class);

    /**
     * This is the same property the Manila client uses, so forwarded calls and direct lookups
     * reach one endpoint.
     */
    @Value("${kt.manila.api-endpoint}")
    private String manilaApiEndpointUrl;

    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;
    private final Manila manila;
    private final ManilaNetapp manilaNetapp;

    @PostMapping("/share/v2/{projectId}/shares")
    ResponseEntity<?> createShare(final RequestEntity<String> requestEntity, HttpServletRequest request) throws Exception {
        // The request is forwarded only after this step returns. If the step throws, Manila never
        // receives the create request.
        manilaNetapp.autoCreateShareServerForCIFS(requestEntity);
        final ResponseEntity<String> responseEntity = handleExchange(requestEntity, request);
        // Tracking runs after forwarding and gets both the caller's original request and Manila's
        // response.
        manilaNetapp.trackingShareThenPublishEvent(requestEntity, responseEntity, ReqCommand.CREATE_SHARE);
        return responseEntity;
    }

    @PostMapping("/share/v2/{projectId}/shares/{shareId}/action")
    ResponseEntity<?> shareAction(final RequestEntity<String> requestEntity, HttpServletRequest request) throws Exception {
        final ResponseEntity<String> responseEntity = handleExchange(requestEntity, request);
        // The body is parsed only after Manila has already handled it. Any other action key passes
        // through untracked. If the body is not valid JSON, readTree throws even though the action
        // has already been forwarded.
        if (objectMapper.readTree(requestEntity.getBody()).has("extend")) {
            manilaNetapp.trackingShareThenPublishEvent(requestEntity, responseEntity, ReqCommand.EXTEND_SHARE);
        }
        return responseEntity;
    }

    @DeleteMapping("/share/v2/{projectId}/shares/{shareId}")
    ResponseEntity<?> deleteShare(@PathVariable String projectId, @PathVariable String shareId,
                                  final RequestEntity<String> requestEntity, HttpServletRequest request) throws Exception {
        // 삭제 후에는 조회할 수 없으므로 share 정보를 미리 백업
        final Share backupShare = manila.fetchShare(projectId, requestEntity.getHeaders().getFirst("X-Auth-Token"), shareId);
        final ResponseEntity<String> responseEntity = handleExchange(requestEntity, request);
        // Optional.of throws if fetchShare returned null, so the share response must contain a
        // share object.
        manilaNetapp.trackingShareThenPublishEvent(requestEntity, responseEntity, ReqCommand.DELETE_SHARE, Optional.of(backupShare));
        return responseEntity;
    }

    @RequestMapping("/share/**")
    ResponseEntity<String> handleExchange(final RequestEntity<String> requestEntity, HttpServletRequest request) throws Exception {
        log.trace("REQ[{}]", requestEntity);

        Information.info(request);

        // The target is rebuilt from the endpoint, the raw request URI and the query. For example,
        // endpoint E with GET /share/v2/p/shares?limit=5 becomes E/share/v2/p/shares?limit=5. The
        // URI constructor is used because the query is already encoded.
        String uri = manilaApiEndpointUrl + request.getRequestURI()
                + (Objects.nonNull(request.getQueryString()) ? "?" + request.getQueryString() : "");
        // The original method, body and all headers are forwarded. The default RestTemplate throws
        // on 4xx and 5xx answers, so those reach the caller as exceptions rather than as relayed
        // responses.
        final ResponseEntity<String> responseEntity = restTemplate.exchange(
                new URI(uri),
                Objects.requireNonNull(requestEntity.getMethod()),
                new HttpEntity<>(requestEntity.getBody(), requestEntity.getHeaders()),
                String.class);

        log.trace("RES[{}]", responseEntity);
        return responseEntity;
    }
}
