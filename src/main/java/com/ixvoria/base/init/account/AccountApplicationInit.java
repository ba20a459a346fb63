/*
 * Seeds the account service's own data at startup, after the base registration has run. It records
 * this service's scanned authorities through AuthorityService, and ensures the admin role and
 * every role listed in ConfigBean exist with the configured descriptions and authorities. It also
 * creates the admin account if none exists for the subclass's account type, which the subclass
 * picks by supplying a BaseAccountService for T.
 */
package com.ixvoria.base.init.account;

import com.ixvoria.base.config.Constants;
import com.ixvoria.base.entity.account.Authority;
import com.ixvoria.base.entity.account.BaseAccount;
import com.ixvoria.base.entity.account.Role;
import com.ixvoria.base.init.BaseInit;
import com.ixvoria.base.service.account.AuthorityService;
import com.ixvoria.base.service.account.BaseAccountService;
import com.ixvoria.base.service.account.RoleService;
import com.ixvoria.utils.StringUtils;
import com.ixvoria.utils.ValidateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public abstract class AccountApplicationInit<T extends BaseAccount>
    extends BaseInit
{
    @Autowired
    public RoleService roleService;
    @Autowired
    public AuthorityService authorityService;
    /**
     * Used only when the admin account is first created; an existing admin keeps its password and
     * phone.
     */
    @Value("${ixvoria.adminDefaultPwd}")
    private String adminPwd;
    @Value("${ixvoria.adminDefaultPhone}")
    private String adminPhone;
    
    @Autowired
    private ConfigBean config;

    public abstract BaseAccountService<T> getAccountService();

    @Override
    @PostConstruct
    public void initialize() throws Exception
    {
        super.initialize();

        // initUsers looks up the admin role by name, so it follows initRoles, which starts with
        // initAdminRole.
        initAccountAuthorities();
        initRoles();
        initUsers();
    }

    public void initRoles() throws Exception
    {
        roleService.initAdminRole();

        if (ValidateUtils.isEmpty(config.getRoles()) == false)
        {
            for (ConfigBean.ConfigRoleBean roleBean : config.getRoles())
            {
                // Roles are matched by name and updated in place, so description, UI config and
                // authorities are rewritten from the configuration on every startup.
                Role role = roleService.findByName(roleBean.getName());
                if (role == null)
                {
                    role = roleService.getEntityClass().newInstance();
                }
                role.setName(roleBean.getName());
                role.setDescription(roleBean.getDescription());
                role.setAppUiConfig(roleBean.getAppUiConfig());

                Set<Authority> authorities = new HashSet<Authority>();
                // The linear check dedupes by authority string. Example: ["a", "a", "b"] yields
                // two authorities.
                for (String authStr : roleBean.getAuthorities())
                {
                    // check if already exists
                    boolean existed = false;
                    for (Authority auth : authorities)
                    {
                        if (auth.getAuthority().equals(authStr))
                        {
                            existed = true;
                            break;
                        }
                    }

                    if (!existed)
                    {
                        Authority auth = authorityService.findByAuthority(authStr);
                        // An authority not yet stored is created with its own string as
                        // description and saved before it is attached.
                        if (auth == null)
                        {
                            auth = new Authority();
                            auth.setAuthority(authStr);
                            auth.setDescription(authStr);

                            auth = authorityService.save(auth);
                        }

                        authorities.add(auth);
                    }
                }

                // Replaces the whole set, so an authority dropped from the configuration is
                // removed from the role.
                role.setAuthorities(authorities);

                role.setPredefined(true);
                roleService.save(role);
            }
        }
    }

    private void initUsers() throws Exception
    {
        // This instance only supplies the class type, so the admin lookup is limited to this
        // account type.
        T tempUser = getAccountService().getEntityClass().newInstance();
        T user = getAccountService().findByUsernameAndClassType(Constants.ADMIN_USERNAME,
            tempUser.getClassType());

        if (user == null)
        {
            Role role = roleService.findByName(Constants.ADMIN_ROLE_NAME);
            user = getAccountService().getEntityClass().newInstance();
            //用户名-账户
            user.setUsername(Constants.ADMIN_USERNAME);
            // 启用状态
            user.setEnabled(true);
            user.setName(Constants.ADMIN_NAME);

            user.setPassword(adminPwd);
            user.setPhone(adminPhone);
            Set<Role> roles = new HashSet<Role>();
            roles.add(role);
            user.setRoles(roles);

            getAccountService().create(user);
        }
    }

    private void initAccountAuthorities()
    {
        try
        {
            List<Authority> authorities = new ArrayList<Authority>();
            Set<String> authStrs = getAuthStrs();
            for (String authStr : authStrs)
            {
                Authority auth = new Authority();
                auth.setAuthority(authStr);
                // Unlike the base registration, strings without a description are kept here, with
                // a null description.
                auth.setDescription(getAuthDescStr(authStr));
                authorities.add(auth);
            }

            authorityService.register(StringUtils.objToJson(authorities));
        }
        catch (Exception e)
        {
            // The failure is printed and rethrown, which ends initialize before roles and users
            // are seeded.
            e.printStackTrace();
            throw e;
        }

    }

    @Override
    protected String getServiceName()
    {
        return "账户";
    }

    @Override
    protected Map<String, String> getAuthDesc()
    {
        // Module codes that getAuthDescStr accepts as the middle part of an authority string; a
        // new map is built on each call.
        Map<String, String> auths = new HashMap<String, String>()
        {
            private static final long serialVersionUID = 4411117098435552869L;

            {
                put("AUT", "权限");
                
                put("ROL", "角色");

                put("USE", "用户");

                put("VAL", "验证码");

                put("ACC", "账户");

                put("LOG", "登录记录");
                
                put("CON", "配置");
                
                put("TMP", "小程序");
            }
        };
        return auths;
    }
}
