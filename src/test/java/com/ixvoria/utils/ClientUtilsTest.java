/*
 * Tests how ClientUtils turns a failed call into an ErrorMessage. A remote body that parses as an
 * ErrorMessage keeps its code and text, and anything else takes the default code passed in.
 */
package com.ixvoria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ixvoria.base.bean.ErrorMessage;

import feign.FeignException;
import feign.Response;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

import org.junit.Test;

public class ClientUtilsTest {

    /**
     * Builds a real Feign Response and FeignException for a status and body; the method key only
     * labels it.
     */
    private static FeignException remoteError(int status, String body) {
        Response response = Response.builder().status(status).reason("remote")
                .headers(Collections.<String, Collection<String>>emptyMap()).body(body, StandardCharsets.UTF_8).build();
        return FeignException.errorStatus("Client#call()", response);
    }

    @Test
    public void feignExceptionKeepsTheRemoteErrorMessage() {
        ErrorMessage message = ClientUtils.getFeignExeceptionMessage(remoteError(404, "{\"statusCode\":16,\"message\":\"id错误\"}"), 13);
        assertEquals(16, message.getStatusCode());
        assertEquals("id错误", message.getMessage());
    }

    @Test
    public void feignExceptionFallsBackToTheDefaultCode() {
        assertEquals(42, ClientUtils.getFeignExeceptionMessage(remoteError(502, "<html>bad gateway</html>"), 42).getStatusCode());
        // An HTML body and JSON without statusCode both fall back to 42, whatever the HTTP status.
        assertEquals(42, ClientUtils.getFeignExeceptionMessage(remoteError(400, "{\"unknown\":1}"), 42).getStatusCode());
        // The one-argument form takes a non-Feign exception and gives 13 as its default.
        assertEquals(13, ClientUtils.getFeignExeceptionMessage(new IllegalStateException("down")).getStatusCode());
        ErrorMessage own = new ErrorMessage(27);
        // An ErrorMessage passed in is returned as the same object.
        assertSame(own, ClientUtils.getFeignExeceptionMessage(own, 42));
    }
}
