/*
 * Feign client for the account service's roles resource, using only the generic operations
 * inherited from BaseClient.
 */
package com.ixvoria.base.client.account;

import com.ixvoria.base.bean.account.RoleBean;
import com.ixvoria.base.client.BaseClient;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name="account", url="http://${ixvoria.client.account-addr}:${ixvoria.client.account-port}/api/account/roles")
public interface RoleClient extends BaseClient<RoleBean> {

}
