/*
 * Checks two start-up effects of the example app. The first test reads the app's log file and the
 * /authorities API to see that registering its ACC:AUT: authorities failed once, was retried and
 * left exactly four of them. The second runs ExampleAccountInit.initialize() with one ConfigBean
 * and reads what ConfigsEndpoint.received recorded.
 */
package com.ixvoria.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixvoria.base.bean.ConfigBean;
import com.ixvoria.base.bean.ConfigsBean;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * Start-up registration of the example with itself, and the configs sent through ConfigClient.
 */
public class RegistrationTest extends ExampleTestBase {

    @Autowired
    private ExampleAccountInit init;

    @Autowired
    private ConfigsBean configs;

    private static String logOfThisStart() throws Exception {
        String log = new String(Files.readAllBytes(Paths.get("target", "example-account.log")), StandardCharsets.UTF_8);
        // lastIndexOf skips earlier starts appended to the same log; without the marker,
        // substring(-1) throws StringIndexOutOfBoundsException.
        return log.substring(log.lastIndexOf("first initAuthorities"));
    }

    @Test
    public void registersItsAuthoritiesWithItselfAfterAFailedFirstAttempt() throws Exception {
        // The retry comes 30 seconds after the failure, so this polls every 500 ms for up to 60
        // seconds; past the deadline the assertion below fails with the log as its message.
        long deadline = System.currentTimeMillis() + 60000;
        while (!logOfThisStart().contains("initAuthorities succeed") && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        String log = logOfThisStart();
        int failed = log.indexOf("initAuthorities failed, will retry after 30 seconds");
        assertTrue(log, failed >= 0 && log.indexOf("initAuthorities succeed") > failed);

        JsonNode page = json(call(HttpMethod.GET, "/authorities?authorityStart=ACC:AUT:&size=100", adminToken(), null).getBody());
        Map<String, String> descriptions = new HashMap<>();
        for (JsonNode authority : page.get("data")) {
            // put returns null only for a new key, so a duplicate authority fails here.
            assertEquals(null, descriptions.put(authority.get("authority").asText(), authority.get("description").asText()));
        }
        assertEquals("账户:权限:创建", descriptions.get("ACC:AUT:C"));
        assertEquals("账户:权限:读取", descriptions.get("ACC:AUT:R"));
        assertEquals("账户:权限:修改", descriptions.get("ACC:AUT:U"));
        assertEquals("账户:权限:删除", descriptions.get("ACC:AUT:D"));
        // Exactly four means no other authority starts with ACC:AUT:, and size=100 keeps them all
        // on one page.
        assertEquals(4, descriptions.size());
    }

    @Test
    public void configsGoToTheAccountServiceTaggedWithTheServiceName() throws Exception {
        ConfigBean config = new ConfigBean();
        config.setName("greeting");
        config.setValue("hello");
        config.setService("other");
        configs.setConfigs(Collections.singletonList(config));
        try {
            // The finally resets configs to null, so later tests see none even when initialize()
            // throws.
            init.initialize();
        } finally {
            configs.setConfigs(null);
        }
        JsonNode received = json(ConfigsEndpoint.received);
        assertEquals(1, received.size());
        // The service set to "other" arrives as the app's own service name, while name and value
        // pass through unchanged.
        assertEquals(Arrays.asList("账户", "greeting", "hello"), Arrays.asList(received.get(0).get("service").asText(),
                received.get(0).get("name").asText(), received.get(0).get("value").asText()));
    }
}
