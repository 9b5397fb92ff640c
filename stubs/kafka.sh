#!/usr/bin/env bash
# Starts a real Kafka broker on localhost:9092 for running the program by hand: spring-kafka-test's embedded broker.
cd "$(dirname "$0")/.." || exit 1
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath || exit 1
cat > target/KafkaBroker.java <<'JAVA'
public class KafkaBroker {
    public static void main(String[] args) throws Exception {
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT")).setLevel(ch.qos.logback.classic.Level.WARN);
        new org.springframework.kafka.test.EmbeddedKafkaBroker(1, false, "share-events").kafkaPorts(9092).afterPropertiesSet();
        System.out.println("Kafka broker on localhost:9092");
        Thread.currentThread().join();
    }
}
JAVA
exec java -cp "$(cat target/test.classpath)" target/KafkaBroker.java
