/*
 * Feign client for the account service's configs resource; unlike the other account clients here,
 * host and port default to localhost and 8888 when the properties are unset.
 */
package com.ixvoria.base.client.account;

import com.ixvoria.base.bean.ConfigBean;
import com.ixvoria.base.client.BaseClient;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name="account", url="http://${ixvoria.client.account-addr:localhost}:${ixvoria.client.account-port:8888}/api/account/configs")
public interface ConfigClient extends BaseClient<ConfigBean> {

    @RequestLine("POST /init")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @Body("{para}")
    void init(@Param("para") String para);

}
