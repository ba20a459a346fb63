/*
 * Checks that the unmarshaller copies all four fields of the token response from a flat response
 * map whose keys are the response name, a dot and the field name.
 */
package com.aliyuncs.dyvmsapi.transform.v20170525;

import static org.junit.Assert.assertEquals;

import com.aliyuncs.dyvmsapi.model.v20170525.VoipGetTokenResponse;
import com.aliyuncs.transform.UnmarshallerContext;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class VoipGetTokenResponseUnmarshallerTest {

    @Test
    public void readsTheResponseMap() {
        // These keys have the prefixed form the unmarshaller reads from the context.
        Map<String, String> map = new HashMap<>();
        map.put("VoipGetTokenResponse.RequestId", "req-1");
        map.put("VoipGetTokenResponse.Module", "token-value");
        map.put("VoipGetTokenResponse.Code", "OK");
        map.put("VoipGetTokenResponse.Message", "fine");
        UnmarshallerContext context = new UnmarshallerContext();
        context.setResponseMap(map);

        // Returns the populated response object, which the assertions then read field by field.
        VoipGetTokenResponse response = VoipGetTokenResponseUnmarshaller.unmarshall(new VoipGetTokenResponse(), context);

        assertEquals("req-1", response.getRequestId());
        assertEquals("token-value", response.getModule());
        assertEquals("OK", response.getCode());
        assertEquals("fine", response.getMessage());
    }
}
