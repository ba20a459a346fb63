/*
 * Feign client for the account service's accounts resource, adding a lookup of the account behind
 * a given token.
 */
package com.ixvoria.base.client.account;

import com.ixvoria.base.bean.account.BaseAccountBean;
import com.ixvoria.base.client.BaseClient;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name="account", url="http://${ixvoria.client.account-addr}:${ixvoria.client.account-port}/api/account/accounts")
public interface UserClient extends BaseClient<BaseAccountBean> {

    /**
     * Prefixes Bearer itself, so pass the bare token, not a full header value.
     */
    @Headers("Authorization: Bearer {token}")
    @RequestLine("GET /current")
    BaseAccountBean getCurrent(@Param("token") String token);

}
