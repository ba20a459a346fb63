/*
 * Shared Spring Boot base for services that act as an OAuth2 resource server and client and use
 * Feign with discovery. It logs every request through a logback TeeFilter and a Tomcat
 * LogbackValve. It binds client-credentials settings once and reuses them in two places. Outgoing
 * Feign calls get a client token unless they already carry authorization, and the
 * OAuth2RestTemplate uses those same details.
 */
package com.ixvoria.base.application;

import ch.qos.logback.access.servlet.TeeFilter;
import ch.qos.logback.access.tomcat.LogbackValve;

import com.ixvoria.base.config.Constants;

import feign.Contract;
import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Collection;
import java.util.Map;

import javax.servlet.Filter;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.embedded.EmbeddedServletContainerFactory;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.cloud.security.oauth2.client.feign.OAuth2FeignRequestInterceptor;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.oauth2.client.DefaultOAuth2ClientContext;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableOAuth2Client;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@EnableFeignClients("com.ixvoria")
@EnableOAuth2Client
@EnableResourceServer
@EnableTransactionManagement(proxyTargetClass = true)
@SpringBootApplication
@EnableGlobalMethodSecurity(prePostEnabled = true) // for preAuthorize
@EnableDiscoveryClient
public abstract class BaseApplication {
    /**
     * Uses the runtime class, so each concrete subclass logs under its own name.
     */
    protected Logger logger = Logger.getLogger(this.getClass());

    @Value("${ixvoria.cors:false}")
    boolean cors;
    @Value("${ixvoria.debug:false}")
    boolean debug;

    /**
     * Contract.Default makes Feign clients use Feign's own annotations instead of Spring MVC
     * annotations.
     */
    @Bean
    public Contract feignContract() {
        return new Contract.Default();
    }

    /**
     * Add all requests to logfile
     * */
    @Bean
    public FilterRegistrationBean requestDumperFilter() {
        // Registers a TeeFilter for every URL pattern, so request and response bodies are copied
        // for logback-access to log.
        FilterRegistrationBean registration = new FilterRegistrationBean();
        TeeFilter requestDumperFilter = new TeeFilter();
        registration.setFilter(requestDumperFilter);
        registration.addUrlPatterns("/*");
        return registration;
    }

    @Bean(name="TeeFilter")
    public Filter teeFilter () {
        return new TeeFilter();
    }

    @Bean
    public EmbeddedServletContainerFactory servletContainer() {
        // The LogbackValve reads its setup from logback-access.xml and is added to each Tomcat
        // context.
        TomcatEmbeddedServletContainerFactory tomcat = new TomcatEmbeddedServletContainerFactory();
        LogbackValve logbackValve = new LogbackValve();
        logbackValve.setFilename("logback-access.xml");
        tomcat.addContextValves(logbackValve);
        return tomcat;
    }

    /**
     * Fills the details from properties under security.oauth2.client. Because the class is a
     * Spring configuration, the calls in the two beans below return this single bean.
     */
    @Bean
    @ConfigurationProperties(prefix="security.oauth2.client")
    public ClientCredentialsResourceDetails clientCredentialsResourceDetails() {
        return new ClientCredentialsResourceDetails();
    }

    @Bean
    public RequestInterceptor oauth2FeignRequestInterceptor() {
        // Wraps the standard Feign interceptor so it only adds a client-credentials token when the
        // caller has not already set one.
        return new OAuth2FeignRequestInterceptor(new DefaultOAuth2ClientContext(), clientCredentialsResourceDetails()){
            @Override
            public void apply(RequestTemplate requestTemplate) {
                Map<String, Collection<String>> headers = requestTemplate.headers();
                boolean addClientAuth = false;
                // For example, a request that already has an Authorization header, or has a header
                // named by Constants.NO_AUTH_VALUE, is sent as it is. A request with neither gets
                // the client token added.
                if (!headers.containsKey("Authorization") &&  !headers.containsKey(Constants.NO_AUTH_VALUE)) {
                    addClientAuth = true;
                }
                if (addClientAuth) {
                    super.apply(requestTemplate);
                }
            }
        };
    }

    @Bean
    public OAuth2RestTemplate clientCredentialsRestTemplate() {
        // A RestTemplate that gets and attaches client-credentials tokens from the same bound
        // details.
        return new OAuth2RestTemplate(clientCredentialsResourceDetails());
    }



}
