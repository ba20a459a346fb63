/*
 * Feign client for the account service's mini program endpoints: exchange a login code for a
 * session, fetch an access token, and post a template message.
 */
package com.ixvoria.base.client.account;

import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.bean.account.Oauth2TokenBean;
import com.ixvoria.base.bean.weixin.MiniProgramSessionBean;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name="account", url="http://${ixvoria.client.account-addr}:${ixvoria.client.account-port}/api/account/third-parties")
public interface ThirdPartyClient {

    /**
     * The code is expanded into the query string of the request line.
     */
    @RequestLine("GET /mini-program/session?code={code}")
    MiniProgramSessionBean getMiniProgramSession(@Param("code") String code);

    @RequestLine("GET /mini-program/access-token")
    Oauth2TokenBean getMiniProgramAccessToken();

    /**
     * para must already be form-urlencoded; the reply is read as an ErrorMessage.
     */
    @RequestLine("POST /mini-program/template-messages")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @Body("{para}")
    ErrorMessage sendMiniProgramTemplateMessage(@Param("para") String para);

}
