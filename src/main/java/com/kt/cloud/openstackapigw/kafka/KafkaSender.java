/*
 * Publishes any event object to one configured Kafka topic without a key. The template's
 * configured serializer turns the object into the message value.
 */
package com.kt.cloud.openstackapigw.kafka;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class KafkaSender {

    @Value("${kt.kafka.topic}")
    private String topic;

    private final KafkaTemplate<String, Object> kafkaTemplate;

    /**
     * KafkaTemplate.send is asynchronous and its result is not awaited, so broker failures never
     * reach the caller.
     */
    public void pub(Object event) {
        kafkaTemplate.send(topic, event);
    }
}
