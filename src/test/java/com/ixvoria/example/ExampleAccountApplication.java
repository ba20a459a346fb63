/*
 * Boots the example account service. The component, entity and repository scans cover both the
 * library packages and the example packages, and BaseAccountApplication supplies the account
 * behaviour around the hooks overridden here.
 */
package com.ixvoria.example;

import com.ixvoria.base.application.account.BaseAccountApplication;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * The library's example: an account service built from it. It signs its tokens with the
 * symmetric key of "example.jwtKey".
 */
@SpringBootApplication(scanBasePackages = {"com.ixvoria.base", "com.ixvoria.example"})
@EntityScan("com.ixvoria.base")
@EnableJpaRepositories("com.ixvoria.base")
public class ExampleAccountApplication extends BaseAccountApplication {

    @Value("${example.jwtKey}")
    private String jwtKey;

    public static void main(String[] args) {
        SpringApplication.run(ExampleAccountApplication.class, args);
    }

    // Adds no claims beyond those the base class issues.
    @Override
    public void enhanceToken(Object principal, Map<String, Object> additionalInformation) {
    }

    // Both key getters return the same configured secret, so tokens are signed and checked with
    // one shared key.
    @Override
    public String getPrivateKey() {
        return jwtKey;
    }

    @Override
    public String getPublicKey() {
        return jwtKey;
    }
}
