/*
 * Declares a Feign client for authorization, session exchange, access-token and template-message
 * calls. Each returns the raw response text for the caller to parse.
 */
package com.ixvoria.base.client.weixin;

import feign.Body;
import feign.Param;
import feign.QueryMap;
import feign.RequestLine;

import java.util.Map;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name = "weixin", url = "https://api.weixin.qq.com")
public interface WeixinInfoClient {
    /**
     * The query comes entirely from the map, so the caller must supply every field the endpoint
     * expects.
     */
    @RequestLine("GET /sns/oauth2/access_token")
    String getToken(@QueryMap Map<String, Object> params);

    @RequestLine("GET /sns/jscode2session")
    String getMinProgramSession(@QueryMap Map<String, Object> params);

    @RequestLine("GET /cgi-bin/token?grant_type=client_credential&appid={appId}&secret={secret}")
    String getMinProgramToken(@Param("appId") String appId, @Param("secret") String secret);

    /**
     * The token obtained from getMinProgramToken goes in the query, and the caller builds the
     * whole message body as one string.
     */
    @RequestLine("POST /cgi-bin/message/wxopen/template/send?access_token={token}")
    @Body("{body}")
    String sendMinProgramTemplateMessage(@Param("token") String token, @Param("body") String body);
}
