/*
 * Extends the base application so that it also acts as the OAuth2 authorization server. Subclasses
 * supply the JWT signing and verifying keys and can add extra token claims. Login events drive
 * lockout: each failed password increments restriction counters for the caller's address and the
 * account. A success clears both counters, unlocks the account and saves a login log. In-memory
 * clients, a token converter and the security chains all authenticate users through AccountService
 * with BCrypt passwords.
 */
package com.ixvoria.base.application.account;

import com.ixvoria.base.application.BaseApplication;
import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.config.Constants;
import com.ixvoria.base.entity.account.BaseAccount;
import com.ixvoria.base.entity.account.LoginLog;
import com.ixvoria.base.service.account.AccountService;
import com.ixvoria.base.service.account.LoginLogService;
import com.ixvoria.base.service.account.RestrictRecordService;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.config.annotation.builders.ClientDetailsServiceBuilder;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.stereotype.Component;

@EnableResourceServer
public abstract class BaseAccountApplication extends BaseApplication{

	@Value("${ixvoria.cors:false}")
	boolean cors;

	@Value("${ixvoria.debug:false}")
	boolean debug;

	@Autowired
    public AccountService accountService;

	@Autowired
	public RestrictRecordService restrictService;

	@Autowired
	private LoginLogService loginLogService;


	/**
	 * to enhance the varibales in the token.
	 * */
	public abstract void enhanceToken(Object o, Map<String, Object> additionalInformation);

	/**
	 * Private key for signing tokens.
	 * */
	public abstract String getPrivateKey();

	/**
	 * Public key for verifying tokens.
	 * */
	public abstract String getPublicKey();

	/**
	 * Inner, non-static class, so it uses the outer instance's services and logger.
	 */
	@Component
	public class AuthenticationEventListener {

		/**
		 * None of these four properties has a default, so each must be set or the values cannot be
		 * injected.
		 */
		@Value("${ixvoria.maxCredentialRetryTime}")
		private int maxCredentialRetryTime;

		@Value("${ixvoria.accountLockTime}")
		private int accountLockTime;

		@Value("${ixvoria.maxCredentialRetryTimeIp}")
		private int maxCredentialRetryTimeIp;

		@Value("${ixvoria.accountLockTimeIp}")
		private int accountLockTimeIp;

		@EventListener
		public void authenticationFailed(AuthenticationFailureBadCredentialsEvent event) {
			try {
				// The per-address counter is increased before the username is looked up, so
				// failures for unknown usernames still count toward the address limit.
				restrictService.increase(Constants.RESTRICT_TYPE_LOGIN, accountService.getRemoteAddr(), maxCredentialRetryTimeIp, accountLockTimeIp);
				// On a failed login the principal is the username as it was submitted, so it is
				// cast to String.
				String username = (String)event.getAuthentication().getPrincipal();
				BaseAccount o = accountService.findByUsernameAndClassType(username, accountService.getAccountClassType());

				if (o != null) {
					// The account is locked when increase reports that the account's counter has
					// reached its restriction, and it is saved either way.
					boolean restricted = restrictService.increase(Constants.RESTRICT_TYPE_LOGIN, o.getRestrictIdentity(), maxCredentialRetryTime, accountLockTime);
					o.setAccountNonLocked(!restricted);
                    accountService.save(o);
				}
			} catch (ErrorMessage errorMessage) {
				errorMessage.printStackTrace();
			}
			logger.info("login failed");
		}

		@EventListener
		public void authenticationSucceed(AuthenticationSuccessEvent event) {
			Object principal = event.getAuthentication().getPrincipal();
			// Only BaseAccount principals are handled; any other principal type only reaches the
			// log line.
			if (principal instanceof BaseAccount) {
				BaseAccount o = (BaseAccount) principal;
				try {
					// Clears both the account counter and the address counter, so earlier failures
					// stop counting toward either limit.
					restrictService.clear(Constants.RESTRICT_TYPE_LOGIN, o.getRestrictIdentity());
                    restrictService.clear(Constants.RESTRICT_TYPE_LOGIN, accountService.getRemoteAddr());
					o.setAccountNonLocked(true);
					accountService.save(o);

                    // Records the address, the user and the current time, adds a location through
                    // the service, then saves the entry.
                    LoginLog loginLog = new LoginLog();
                    loginLog.setIp(loginLogService.getRemoteAddr());
                    loginLog.setUser(o);
                    loginLog.setTime(new Date());
                    loginLogService.fillLocation(loginLog);
                    loginLogService.save(loginLog);
				} catch (ErrorMessage errorMessage) {
					errorMessage.printStackTrace();
				}

			}
			logger.info("login succeed");
		}
	}

	@EnableAuthorizationServer
	@Configuration
	protected class OAuth2AuthorizationConfig extends AuthorizationServerConfigurerAdapter {

		@Value("${ixvoria.cors:false}")
		boolean cors;

		/**
		 * services of which tokens are granted.
		 * */
		@Value("${ixvoria.services}")
		private String[] clientList;

		@Value("${security.oauth2.client.clientSecret}")
		private String clientSecret;

		/**
		 * Picks the manager that WebSecurityConfig exposes through its authenticationManagerBean
		 * method.
		 */
		@Autowired
		@Qualifier("authenticationManagerBean")
		private AuthenticationManager authenticationManager;

		@Bean
		public JwtAccessTokenConverter tokenEnhancer() {

			// Adds account claims to each token before the parent converter encodes and signs it
			// as a JWT.
			JwtAccessTokenConverter converter = new JwtAccessTokenConverter() {
				@Override
				public OAuth2AccessToken enhance(OAuth2AccessToken accessToken, OAuth2Authentication authentication) {

					// Works on a copy of the existing extra information, so the incoming token's
					// map is not changed.
					final Map<String, Object> additionalInformation = new LinkedHashMap<>(accessToken.getAdditionalInformation());
					Object principal = authentication.getPrincipal();

					// For example, a BaseAccount principal adds user_id, user_roles and
					// user_class_type, and then enhanceToken may add more or replace them.
					if (principal instanceof BaseAccount) {
						additionalInformation.put("user_id",((BaseAccount) principal).getId());
						additionalInformation.put("user_roles", ((BaseAccount) principal).getRolesStr());
						additionalInformation.put("user_class_type", ((BaseAccount) principal).getClassType());
					}

					// let subclasses add their own entries
					enhanceToken(principal, additionalInformation );

					// The copy carries the merged map into super.enhance, which writes it into the
					// token.
					DefaultOAuth2AccessToken customAccessToken = new DefaultOAuth2AccessToken(accessToken);
					customAccessToken.setAdditionalInformation(additionalInformation);

					return super.enhance(customAccessToken, authentication);
				}
			};
			// Both keys come from the subclass's abstract getters, so they are read once, when
			// this bean is created.
			converter.setSigningKey(getPrivateKey());
			converter.setVerifierKey(getPublicKey());
			return converter;
		}

		@Override
		public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
			// The "browser" client has no secret set and is the only client allowed the password
			// grant, with scope "ui".
			ClientDetailsServiceBuilder.ClientBuilder builder = clients.inMemory()
					.withClient("browser")
					.authorizedGrantTypes("client_credentials", "refresh_token", "password")
					.scopes("ui");
			// Each listed service gets the shared secret, client_credentials and refresh_token
			// grants, and scope "server". For example, two names give three clients in total.
			for (String client : clientList) {
				builder = builder.and()
						.withClient(client)
						.secret(clientSecret)
						.authorizedGrantTypes("client_credentials", "refresh_token")
						.scopes("server");
			}
		}

		@Override
		public void configure(AuthorizationServerEndpointsConfigurer endpoints) throws Exception {
			// Password grants authenticate through the injected manager, and refresh lookups load
			// users through accountService.
			endpoints.authenticationManager(this.authenticationManager)
					.userDetailsService(accountService)
					.accessTokenConverter(tokenEnhancer());
		}

		@Override
		public void configure(AuthorizationServerSecurityConfigurer oauthServer) throws Exception {
			// Anyone may fetch the token key, and only authenticated callers may use the
			// check-token endpoint.
			oauthServer.tokenKeyAccess("permitAll()").checkTokenAccess("isAuthenticated()");
		}

	}

	/**
	 * Static nested class, so it cannot reach the outer instance and reads cors itself.
	 */
	@Configuration
	@EnableResourceServer
	protected static class ResourceServerConfig extends ResourceServerConfigurerAdapter {

		@Value("${ixvoria.cors:false}")
		boolean cors;

		@Override
		public void configure(HttpSecurity http) throws Exception {
			// Every request is permitted at the URL level, so any access control rests on
			// method-level checks.
			http.authorizeRequests()
					.anyRequest().permitAll();

			// CSRF protection is turned off only when ixvoria.cors is true.
			if (cors) {
				http.csrf().disable();
			}
		}
	}


	@Configuration
	@EnableWebSecurity
	protected class WebSecurityConfig extends WebSecurityConfigurerAdapter {

		@Value("${ixvoria.cors:false}")
		boolean cors;

		private final Logger log = LoggerFactory.getLogger(getClass());

		@Override
		protected void configure(HttpSecurity http) throws Exception {
			http.authorizeRequests().anyRequest().permitAll();

			if (cors) {
				log.info("Disabled csrf!");
				http.csrf().disable();
			}
		}

		@Override
		protected void configure(AuthenticationManagerBuilder auth) throws Exception {
			// Users are loaded through accountService, and their stored passwords must be BCrypt
			// hashes to match.
			auth.userDetailsService(accountService)
					.passwordEncoder(new BCryptPasswordEncoder());
		}

		/**
		 * Makes the manager a bean, with the method name as its bean name, so the authorization
		 * config can inject it.
		 */
		@Bean
		@Override
		public AuthenticationManager authenticationManagerBean() throws Exception {
			return super.authenticationManagerBean();
		}
	}
}
