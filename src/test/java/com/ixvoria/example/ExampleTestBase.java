/*
 * Shared base for the example's HTTP tests, with one Spring Boot context on a fixed port and
 * static helpers that send form-encoded requests, obtain OAuth tokens and parse JSON with
 * BeanUtils.objMap. adminToken calls accessToken, which calls login, which calls token, while
 * call() is the general path for API requests with an optional bearer token.
 */
package com.ixvoria.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixvoria.utils.BeanUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Starts the example account service once for all its tests and calls it over HTTP, as curl does.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleAccountApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public abstract class ExampleTestBase {
    protected static final String BASE = "http://localhost:18888/api/account";
    protected static final RestTemplate rest = new RestTemplate();

    static {
        // With hasError always false, 4xx and 5xx answers come back as a ResponseEntity for the
        // test to assert on, instead of exchange throwing.
        rest.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            public boolean hasError(ClientHttpResponse response) {
                return false;
            }
        });
    }

    @BeforeClass
    public static void startStub() throws IOException {
        // start() returns at once when the server already runs, so each subclass's @BeforeClass
        // starts it only once per JVM.
        LocalStub.start();
    }

    protected static MultiValueMap<String, String> form(String... keyValues) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        // Arguments are key, value pairs: form("a", "1", "b", "2") gives a=1 and b=2. An odd count
        // throws ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps both
        // values.
        for (int i = 0; i < keyValues.length; i += 2) {
            form.add(keyValues[i], keyValues[i + 1]);
        }
        return form;
    }

    protected static ResponseEntity<String> call(HttpMethod method, String path, String bearer, MultiValueMap<String, String> form) {
        HttpHeaders headers = new HttpHeaders();
        // A null bearer sends no Authorization header, for calls made without a login.
        if (bearer != null) {
            headers.set("Authorization", "Bearer " + bearer);
        }
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return rest.exchange(BASE + path, method, new HttpEntity<>(form, headers), String.class);
    }

    /**
     * The token endpoint's answer for a grant; the client is "browser" unless given as user:secret.
     */
    protected static ResponseEntity<String> token(String client, String... form) {
        HttpHeaders headers = new HttpHeaders();
        // The client string is encoded as given, so "browser:" means client browser with an empty
        // secret.
        headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8)));
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return rest.exchange(BASE + "/oauth/token", HttpMethod.POST, new HttpEntity<>(form(form), headers), String.class);
    }

    protected static ResponseEntity<String> login(String username, String password) {
        return token("browser:", "grant_type", "password", "username", username, "password", password, "scope", "ui");
    }

    protected static String accessToken(String username, String password) throws IOException {
        // If the login fails the body has no access_token, so get returns null and asText throws
        // NullPointerException.
        return json(login(username, password).getBody()).get("access_token").asText();
    }

    protected static String adminToken() throws IOException {
        return accessToken("admin", "admin-pwd");
    }

    protected static JsonNode json(String body) throws IOException {
        return BeanUtils.objMap.readTree(body);
    }

    protected static JsonNode payload(String jwt) throws IOException {
        // Takes the middle part of header.payload.signature, decodes it as URL-safe Base64 and
        // parses the JSON; the signature is not checked.
        return BeanUtils.objMap.readTree(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]));
    }
}
