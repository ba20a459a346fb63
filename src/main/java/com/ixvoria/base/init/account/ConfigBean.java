/*
 * Holds the roles that AccountApplicationInit.initRoles creates or updates at startup, each
 * applied in list order; roles stays null when the property is absent.
 */
package com.ixvoria.base.init.account;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Binds "ixvoria.roles" from application properties; each entry describes one role to seed at
 * startup.
 */
@Component
@ConfigurationProperties(prefix="ixvoria")
public class ConfigBean
{
    private List<ConfigRoleBean> roles;

    public List<ConfigRoleBean> getRoles()
    {
        return roles;
    }

    public void setRoles(List<ConfigRoleBean> roles)
    {
        this.roles = roles;
    }

    public static class ConfigRoleBean
    {
        /**
         * Lookup key: a stored role with this name is updated rather than duplicated.
         */
        private String name;

        private String description;

        /**
         * Duplicates are allowed here, because the role seeding removes them; a missing list is
         * empty.
         */
        private List<String> authorities = new ArrayList<>();

        /**
         * Copied onto the role on every startup, as the description is, replacing whatever value
         * was stored.
         */
        private String appUiConfig;

        public String getName()
        {
            return name;
        }

        public String getDescription()
        {
            return description;
        }

        public List<String> getAuthorities()
        {
            return authorities;
        }

        public String getAppUiConfig()
        {
            return appUiConfig;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        public void setAuthorities(List<String> authorities)
        {
            this.authorities = authorities;
        }

        public void setAppUiConfig(String appUiConfig)
        {
            this.appUiConfig = appUiConfig;
        }

    }
}
