/*
 * Feign client for the account service's authorities resource, with host and port taken from the
 * ixvoria.client.account-addr and account-port properties.
 */
package com.ixvoria.base.client.account;

import com.ixvoria.base.bean.account.AuthorityBean;
import com.ixvoria.base.client.BaseClient;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name="account", url="http://${ixvoria.client.account-addr}:${ixvoria.client.account-port}/api/account/authorities")
public interface AuthorityClient extends BaseClient<AuthorityBean> {

    /**
     * Posts a pre-encoded form body and returns nothing to the caller.
     */
    @RequestLine("POST /register")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @Body("{para}")
    void register(@Param("para") String para);
}
