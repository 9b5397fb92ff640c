/*
 * Drives the running gateway over real HTTP. Each test scripts upstream answers per method and
 * URI, calls the gateway through TestRestTemplate or the NetApp service bean, then checks the
 * recorded upstream requests and the events read from the embedded Kafka topic. The static request
 * queue and answer map are shared between the server's handler thread and the tests, and they are
 * emptied before each test. One consumer is created for the whole class, so events a test leaves
 * unread are seen by the next test.
 */
package com.kt.cloud.openstackapigw;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.kt.cloud.openstackapigw.service.NetApp;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Manila and the NetApp gateway are one HTTP server here, answering what each test sets up. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@EmbeddedKafka(topics = "share-events", bootstrapServersProperty = "spring.kafka.bootstrap-servers")
class OpenstackApiGwApplicationTests {

    // "METHOD uri X-Auth-Token Content-Type body" of each request upstream
    static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    // "METHOD uri" -> answers, the last one repeating; "404" answers 404, and no answer set is {}
    static final Map<String, Deque<String>> answers = new ConcurrentHashMap<>();
    /**
     * The consumer is subscribed once in subscribe, and its read position carries over from one
     * test to the next.
     */
    static Consumer<String, String> events;

    @Autowired TestRestTemplate rest;
    @Autowired NetApp netApp;

    /**
     * This runs before the Spring context is built, so the server is already listening when its
     * port is published as both endpoint properties.
     */
    @DynamicPropertySource
    static void upstream(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the OS pick a free port, and a backlog of 0 selects the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String line = ex.getRequestMethod() + " " + ex.getRequestURI();
            // A missing header is recorded as the text null.
            // createCifsServerPostsToTheNetAppGateway relies on this in its token slot.
            requests.add(line + " " + ex.getRequestHeaders().getFirst("X-Auth-Token") + " "
                    + ex.getRequestHeaders().getFirst("Content-Type") + " " + new String(ex.getRequestBody().readAllBytes()));
            // getOrDefault does not store the default, so unscripted lines keep answering {} and
            // the map is left unchanged.
            Deque<String> queue = answers.getOrDefault(line, new ArrayDeque<>(List.of("{}")));
            // Answers are polled while more than one remains, and the last is only peeked. With
            // answers A and B, a line receives A, then B on every later call.
            String answer = queue.size() > 1 ? queue.poll() : queue.peek();
            ex.getResponseHeaders().add("Content-Type", "application/json");
            // The length is the String length, which equals the byte count only for ASCII answers,
            // as all scripted ones are.
            ex.sendResponseHeaders("404".equals(answer) ? 404 : 200, answer.length());
            ex.getResponseBody().write(answer.getBytes());
            ex.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort();
        registry.add("kt.netapp.api-endpoint", () -> url);
        registry.add("kt.manila.api-endpoint", () -> url);
    }

    @BeforeAll
    static void subscribe(@Autowired EmbeddedKafkaBroker broker) {
        // Consumer group test with auto-commit on; keys and values are deserialized as strings, so
        // the JSON arrives as text.
        events = new DefaultKafkaConsumerFactory<>(KafkaTestUtils.consumerProps("test", "true", broker),
                new StringDeserializer(), new StringDeserializer()).createConsumer();
        broker.consumeFromAnEmbeddedTopic(events, "share-events");
    }

    @BeforeEach
    void clear() {
        requests.clear();
        answers.clear();
    }

    /**
     * Replaces any earlier script for the same line.
     */
    static void answer(String line, String... bodies) {
        answers.put(line, new ArrayDeque<>(List.of(bodies)));
    }

    /**
     * %1$s reuses the id, so the export location ends in share_<id>. For example, id c gives
     * h:/share_c, matching the share_c names the tests expect in events.
     */
    static String share(String id, String proto, String status, int size) {
        return String.format("{\"share\":{\"id\":\"%s\",\"project_id\":\"p\",\"status\":\"%s\",\"size\":%d,\"share_proto\":\"%s\","
                + "\"share_type\":\"ssd\",\"host\":\"h\",\"export_location\":\"h:/share_%1$s\",\"share_server_id\":\"srv\"}}",
                id, status, size, proto);
    }

    String send(RequestEntity.BodyBuilder request, String body) {
        // Every call carries token tok and a JSON content type, and only the response body is
        // returned.
        return rest.exchange(request.header("X-Auth-Token", "tok").contentType(MediaType.APPLICATION_JSON).body(body), String.class).getBody();
    }

    /**
     * Always requests a size-10 ssd share on network n in project p.
     */
    void create(String proto) {
        send(RequestEntity.post("/share/v2/p/shares"), "{\"share\":{\"name\":\"s\",\"share_proto\":\"" + proto
                + "\",\"share_type\":\"ssd\",\"size\":10,\"share_network_id\":\"n\"}}");
    }

    /**
     * Waits up to 10 s for at least count records. Each record is rendered as the unqualified
     * __TypeId__ class name followed by its JSON value, for example VolumePlaced{...}.
     */
    static List<String> events(int count) {
        List<String> list = new ArrayList<>();
        KafkaTestUtils.getRecords(events, 10000, count).forEach(r ->
                list.add(new String(r.headers().lastHeader("__TypeId__").value()).replaceAll(".*\\.", "") + r.value()));
        return list;
    }

    static List<String> lines() {
        // Keeps only the method and URI of each recorded request. (?s) lets the trailing .* also
        // swallow multi-line bodies.
        return requests.stream().map(r -> r.replaceAll("(?s)^(\\S+ \\S+).*", "$1")).toList();
    }

    @Test
    void ncsIsProxiedToTheNetAppGateway() throws Exception {
        answer("GET /ncs/cifs?share_type=SSD", "[{\"svm_name\":\"a\"}]");
        answer("POST /ncs/cifs", "{\"svm_name\":\"a\"}");
        assertThat(send(RequestEntity.post("/ncs/cifs"), "{\"svm_name\":\"a\"}")).isEqualTo("{\"svm_name\":\"a\"}");
        // Spring sends the JSON content type with a charset suffix, so the recorded line includes
        // it.
        assertThat(requests.take()).isEqualTo("POST /ncs/cifs tok application/json;charset=UTF-8 {\"svm_name\":\"a\"}");
        assertThat(rest.getForObject("/ncs/cifs?share_type=SSD", String.class)).isEqualTo("[{\"svm_name\":\"a\"}]");
    }

    @Test
    void createCifsServerPostsToTheNetAppGateway() throws Exception {
        // The service is called directly, so there is no caller token and the header is recorded
        // as null.
        netApp.createCifsServer("srv", "SSD", "h");
        // Whitespace is stripped so the check does not depend on how the JSON is formatted.
        assertThat(requests.take().replaceAll("\\s", ""))
                .isEqualTo("POST/ncs/cifsnullapplication/json{\"svm_name\":\"srv\",\"share_type\":\"SSD\",\"host\":\"h\"}");
    }

    @Test
    void firstCifsShareOfANetworkGetsItsShareServerAndCifsServer() throws Exception {
        // The first lookup finds no share server and the second finds srv. The asserted order is
        // therefore: create a temporary share, delete it, look up the servers again, post the CIFS
        // server, then create the real share.
        answer("GET /share/v2/share-servers?share_network_id=n",
                "{\"share_servers\":[]}", "{\"share_servers\":[{\"id\":\"srv\",\"host\":\"m@ssd\"}]}");
        // The first POST answers the temporary share tmp; every later POST answers the real share
        // c.
        answer("POST /share/v2/p/shares", share("tmp", "NFS", "creating", 1), share("c", "CIFS", "creating", 10));
        answer("GET /share/v2/p/shares/tmp", share("tmp", "NFS", "available", 1));
        // c reports creating and then available, so the events wait until polling reaches
        // available.
        answer("GET /share/v2/p/shares/c", share("c", "CIFS", "creating", 10), share("c", "CIFS", "available", 10));
        create("CIFS");
        assertThat(events(2)).containsExactlyInAnyOrder(
                "VolumePlaced{\"shareName\":\"share_c\",\"shareType\":\"ssd\",\"size\":10,\"backendHost\":\"h\"}",
                "CifsAccountPermitted{\"shareName\":\"share_c\",\"shareType\":\"ssd\",\"backendHost\":\"h\"}");
        assertThat(lines()).containsSubsequence("POST /share/v2/p/shares", "DELETE /share/v2/p/shares/tmp",
                "GET /share/v2/share-servers?share_network_id=n", "POST /ncs/cifs", "POST /share/v2/p/shares");
        // The share-server lookup must use the admin token, and the CIFS server must be created
        // for srv.
        assertThat(requests).anyMatch(r -> r.startsWith("GET /share/v2/share-servers?share_network_id=n admin"))
                .anyMatch(r -> r.startsWith("POST /ncs/cifs") && r.contains("srv"));

        requests.clear();
        // The second create finds srv at once, so only one share POST happens, yet the CIFS server
        // is posted again.
        create("CIFS");
        assertThat(events(2)).hasSize(2);
        assertThat(lines()).containsOnlyOnce("POST /share/v2/p/shares").contains("POST /ncs/cifs");
    }

    @Test
    void nfsSharePublishesVolumePlacedOnly() {
        // NFS creates make no share-server lookup and no /ncs/ call.
        answer("POST /share/v2/p/shares", share("n", "NFS", "creating", 10));
        answer("GET /share/v2/p/shares/n", share("n", "NFS", "available", 10));
        create("NFS");
        assertThat(events(1)).containsExactly("VolumePlaced{\"shareName\":\"share_n\",\"shareType\":\"ssd\",\"size\":10,\"backendHost\":\"h\"}");
        assertThat(lines()).noneMatch(line -> line.contains("share-servers") || line.contains("/ncs/"));
    }

    @Test
    void extendPublishesQosModifiedWithTheNewSize() {
        // Polling sees extending, then available with size 20, and the event must carry 20 rather
        // than the old size 10.
        answer("GET /share/v2/p/shares/x", share("x", "NFS", "extending", 10), share("x", "NFS", "available", 20));
        send(RequestEntity.post("/share/v2/p/shares/x/action"), "{\"extend\":{\"new_size\":20}}");
        assertThat(events(1)).containsExactly("QosModified{\"shareName\":\"share_x\",\"shareType\":\"ssd\",\"size\":20,\"backendHost\":\"h\"}");
    }

    @Test
    void deletePublishesVolumeRemovedOnceTheShareIsGone() {
        // The delete poll sees available, then deleting, then 404 for every later poll. The 404
        // ends polling, and svmName comes from the backed-up share's share_server_id srv.
        answer("GET /share/v2/p/shares/d", share("d", "NFS", "available", 10), share("d", "NFS", "deleting", 10), "404");
        rest.exchange(RequestEntity.delete("/share/v2/p/shares/d").header("X-Auth-Token", "tok").build(), String.class);
        assertThat(events(1)).containsExactly("VolumeRemoved{\"shareName\":\"share_d\",\"shareType\":\"ssd\",\"svmName\":\"srv\",\"backendHost\":\"h\"}");
        assertThat(lines()).contains("DELETE /share/v2/p/shares/d");
    }

    @Test
    void sharesEndingInAnErrorStatusPublishNothingAndAreNoLongerPolled() throws Exception {
        answer("GET /share/v2/share-servers?share_network_id=n", "{\"share_servers\":[]}");
        answer("POST /share/v2/p/shares", share("e", "NFS", "creating", 10));
        answer("GET /share/v2/p/shares/e", share("e", "NFS", "error", 10));
        answer("GET /share/v2/p/shares/x", share("x", "NFS", "extending_error", 10));
        answer("GET /share/v2/p/shares/d", share("d", "NFS", "available", 10), share("d", "NFS", "error_deleting", 10));
        // A CIFS create without a share server uses a temporary share that ends in error, and the
        // create must still return within 10 s instead of waiting forever.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> create("CIFS"));
        create("NFS");
        send(RequestEntity.post("/share/v2/p/shares/x/action"), "{\"extend\":{\"new_size\":20}}");
        rest.exchange(RequestEntity.delete("/share/v2/p/shares/d").header("X-Auth-Token", "tok").build(), String.class);
        // The first sleep lets in-flight polls finish. After the queue is cleared, a second quiet
        // second shows that no polling loop is still running.
        Thread.sleep(2000);
        requests.clear();
        Thread.sleep(1000);
        assertThat(requests).isEmpty();
        // Any event published during this test makes this check fail.
        assertThat(KafkaTestUtils.getRecords(events, 2000).count()).isZero();
    }
}
