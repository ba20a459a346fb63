/*
 * Feign client for the account service's validate-codes resource, adding a check whose parameters
 * all go into the query string of GET /is-valid.
 */
package com.ixvoria.base.client.account;

import com.ixvoria.base.bean.account.ValidateCodeBean;
import com.ixvoria.base.bean.account.ValidateCodeValidResultBean;
import com.ixvoria.base.client.BaseClient;

import feign.QueryMap;
import feign.RequestLine;

import java.util.Map;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name="account", url="http://${ixvoria.client.account-addr}:${ixvoria.client.account-port}/api/account/validate-codes")
public interface ValidateCodeClient extends BaseClient<ValidateCodeBean> {

    @RequestLine("GET /is-valid")
    ValidateCodeValidResultBean isValid(@QueryMap Map<String, Object> params);

}
