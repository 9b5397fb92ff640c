/*
 * Boots the Spring Boot gateway and registers one default RestTemplate bean, which the controller
 * and the Manila client receive through their constructors.
 */
package com.kt.cloud.openstackapigw;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
public class OpenstackApiGwApplication {

    public static void main(String[] args) {
        SpringApplication.run(OpenstackApiGwApplication.class, args);
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
