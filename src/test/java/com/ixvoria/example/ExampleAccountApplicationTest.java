/*
 * Tests the example account service end to end: seeding of authorities, roles and the admin
 * account; tokens for users and service clients; login locking and release; login logging with the
 * IP location lookup stubbed; and acting through a bearer token. Token and HTTP calls come from
 * ExampleTestBase, and the stored results are checked through the services.
 */
package com.ixvoria.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixvoria.base.config.Constants;
import com.ixvoria.base.entity.account.Authority;
import com.ixvoria.base.entity.account.BaseAccount;
import com.ixvoria.base.entity.account.LoginLog;
import com.ixvoria.base.entity.account.Role;
import com.ixvoria.base.service.account.AccountService;
import com.ixvoria.base.service.account.AuthorityService;
import com.ixvoria.base.service.account.LoginLogService;
import com.ixvoria.base.service.account.RestrictRecordService;
import com.ixvoria.base.service.account.RoleService;
import com.ixvoria.utils.ClientUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

public class ExampleAccountApplicationTest extends ExampleTestBase {

    @Autowired
    private ExampleAccountInit init;
    @Autowired
    private AuthorityService authorityService;
    @Autowired
    private RoleService roleService;
    @Autowired
    private AccountService accountService;
    @Autowired
    private LoginLogService loginLogService;
    @Autowired
    private RestrictRecordService restrictService;

    /**
     * Collects authority codes into a set, so comparisons ignore order and duplicates.
     */
    private static Set<String> names(Iterable<Authority> authorities) {
        Set<String> names = new HashSet<>();
        for (Authority authority : authorities) {
            names.add(authority.getAuthority());
        }
        return names;
    }

    @Test
    public void seedingStoresAuthoritiesRolesAndAdminOnceWhenRunTwice() throws Exception {
        // Seeds a second time, as the test name says, so the counts below must show no duplicates.
        init.initialize();

        List<String> stored = new ArrayList<>();
        for (Authority authority : authorityService.findAllList()) {
            stored.add(authority.getAuthority());
        }
        // No authority code appears twice after the rerun.
        assertEquals(new HashSet<>(stored).size(), stored.size());
        assertTrue(stored.containsAll(Arrays.asList("ACC:AUT:C", "ACC:AUT:R", "ACC:AUT:U", "ACC:AUT:D", "ACC:OPS:R")));
        assertEquals("账户:权限:创建", authorityService.findByAuthority("ACC:AUT:C").getDescription());
        // ACC:OPS:R is expected to carry its own code as its description, while ACC:AUT:C gets the
        // composed text that BaseInitTest checks.
        assertEquals("ACC:OPS:R", authorityService.findByAuthority("ACC:OPS:R").getDescription());

        Role admin = roleService.findByName(Constants.ADMIN_ROLE_NAME);
        assertTrue(admin.isPredefined());
        assertTrue(names(admin.getAuthorities()).containsAll(Arrays.asList("ACC:AUT:C", "ACC:AUT:R", "ACC:AUT:U", "ACC:AUT:D")));
        Role operator = roleService.findByName("operator");
        assertTrue(operator.isPredefined());
        assertEquals(new HashSet<>(Arrays.asList("ACC:AUT:R", "ACC:OPS:R")), names(operator.getAuthorities()));
        // Exactly one operator role and one admin account remain after reseeding.
        assertEquals(1, roleService.findAllByProperties(ClientUtils.getPara("name", "operator")).size());

        List<BaseAccount> admins = accountService.findAllByProperties(ClientUtils.getPara("username", "admin"));
        assertEquals(1, admins.size());
        assertEquals("13800000000", admins.get(0).getPhone());
        // The stored password is a BCrypt hash of admin-pwd, not the plain text.
        assertNotEquals("admin-pwd", admins.get(0).getPassword());
        assertTrue(new BCryptPasswordEncoder().matches("admin-pwd", admins.get(0).getPassword()));
        // rolesStr lists only the admin role.
        assertEquals(Arrays.asList(Constants.ADMIN_ROLE_NAME), admins.get(0).getRolesStr());
    }

    @Test
    public void tokensForUsersAndServices() throws Exception {
        // payload decodes the JWT claims: user id, role names, class type and authorities.
        JsonNode user = payload(adminToken());
        assertEquals(accountService.findByUsernameAndClassType("admin", 0).getId().longValue(), user.get("user_id").asLong());
        assertEquals("[\"admin\"]", user.get("user_roles").toString());
        assertEquals(0, user.get("user_class_type").asInt());
        assertTrue(user.get("authorities").toString().contains("ACC:AUT:C"));

        // The client credentials grant of the account client gives a token whose scope is only
        // server.
        ResponseEntity<String> service = token("account:account-secret", "grant_type", "client_credentials");
        assertEquals(200, service.getStatusCodeValue());
        assertEquals("[\"server\"]", payload(json(service.getBody()).get("access_token").asText()).get("scope").toString());

        // A wrong password gets the OAuth2 error form: 400 with invalid_grant.
        ResponseEntity<String> wrong = login("admin", "wrong-pwd");
        assertEquals(400, wrong.getStatusCodeValue());
        assertEquals("invalid_grant", json(wrong.getBody()).get("error").asText());
    }

    @Test
    public void failedLoginsLockTheAccountUntilTheLockTimeHasPassed() throws Exception {
        BaseAccount account = new BaseAccount();
        account.setUsername("locker");
        account.setPassword("right-pwd");
        account = accountService.create(account);

        // Three failed logins lock the account, after which the right password is refused too.
        for (int i = 0; i < 3; i++) {
            assertEquals(400, login("locker", "wrong-pwd").getStatusCodeValue());
        }
        // The lock shows on the stored account, not only in the refused logins.
        assertFalse(accountService.findOne(account.getId()).isAccountNonLocked());
        ResponseEntity<String> locked = login("locker", "right-pwd");
        assertEquals(400, locked.getStatusCodeValue());
        assertEquals("invalid_grant", json(locked.getBody()).get("error").asText());

        // Waits just over two seconds, which the test expects to exceed the configured lock time.
        Thread.sleep(2100);
        // A successful login after the wait unlocks the account.
        assertEquals(200, login("locker", "right-pwd").getStatusCodeValue());
        assertTrue(accountService.findOne(account.getId()).isAccountNonLocked());
        // The same login resets to zero the login counters of both the account and the client
        // address.
        assertEquals(0, restrictService.findOneByProperties(ClientUtils.getPara("type", Constants.RESTRICT_TYPE_LOGIN, "identity", account.getRestrictIdentity())).getCount());
        assertEquals(0, restrictService.findOneByProperties(ClientUtils.getPara("type", Constants.RESTRICT_TYPE_LOGIN, "identity", "127.0.0.1")).getCount());
    }

    /**
     * Returns the newest login log, found by sorting on id descending.
     */
    private LoginLog lastLoginLog() {
        return loginLogService.findFirstByProperty(ClientUtils.getPara("sort", "id", "order", "desc"));
    }

    @Test
    public void loginsAreLoggedWithTheLocationWhenTheLookupAnswers() throws Exception {
        // The location joins the country, region and city of the stubbed answer.
        LocalStub.answer("/ip", 200, "{\"code\":0,\"data\":{\"country\":\"中国\",\"region\":\"北京\",\"city\":\"北京\",\"ip\":\"127.0.0.1\"}}");
        adminToken();
        LoginLog log = lastLoginLog();
        assertEquals("127.0.0.1", log.getIp());
        // The log row links to the account that signed in.
        assertEquals("admin", log.getUser().getUsername());
        assertNotNull(log.getTime());
        assertEquals("中国北京北京", log.getLocation());

        // With the lookup failing, the login still succeeds, and a new log row is written with no
        // location.
        LocalStub.answer("/ip", 500, "");
        adminToken();
        LoginLog unlocated = lastLoginLog();
        assertNotEquals(log.getId(), unlocated.getId());
        assertEquals("127.0.0.1", unlocated.getIp());
        assertNull(unlocated.getLocation());
    }

    @Test
    public void aBearerTokenActsAsItsUser() throws Exception {
        String token = adminToken();
        ResponseEntity<String> created = call(HttpMethod.POST, "/authorities", token, form("authority", "EXA:BEA:C"));
        assertEquals(201, created.getStatusCodeValue());
        JsonNode full = json(call(HttpMethod.GET, "/authorities/" + json(created.getBody()).get("id").asLong() + "?view=full", token, null).getBody());
        assertEquals(payload(token).get("user_id").asLong(), full.get("creatorId").asLong());

        // Keeps the header and payload but replaces the signature, and the call must be refused
        // with 401.
        String forged = token.substring(0, token.lastIndexOf('.') + 1) + "AAAA";
        assertEquals(401, call(HttpMethod.GET, "/authorities", forged, null).getStatusCodeValue());
    }
}
