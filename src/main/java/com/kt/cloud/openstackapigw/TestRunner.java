/*
 * When Spring Boot runs this class as an ApplicationRunner, it sends one GET through the injected
 * RestTemplate to a fixed address and logs the response body as plain text, then logs a fixed
 * message.
 */
package com.kt.cloud.openstackapigw;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

@RequiredArgsConstructor
public class TestRunner implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(TestRunner.class);

    private final RestTemplate restTemplate;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Reading the body as a String logs it unparsed, whatever its content type; any exception
        // from the call propagates out of run.
        ResponseEntity<String> forEntity = restTemplate.getForEntity("https://master-console.example:8443/", String.class);
        log.info("{}", forEntity.getBody());

        log.info("여기에서 해보자.");
    }
}
