/*
 * Feign client for the account service's login-logs resource, offering only the generic operations
 * inherited from BaseClient.
 */
package com.ixvoria.base.client.account;

import com.ixvoria.base.bean.account.LoginLogBean;
import com.ixvoria.base.client.BaseClient;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name="account", url="http://${ixvoria.client.account-addr}:${ixvoria.client.account-port}/api/account/login-logs")
public interface LoginLogClient extends BaseClient<LoginLogBean> {

}
