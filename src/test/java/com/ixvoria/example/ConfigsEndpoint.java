package com.ixvoria.example;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Test stand-in for the account service's config endpoint: keeps the last configs received.
 */
@RestController
@RequestMapping("/configs")
public class ConfigsEndpoint {
    /**
     * Written on a request thread and read on the test thread, so volatile makes the write
     * visible.
     */
    static volatile String received;

    @RequestMapping(value = "/init", method = RequestMethod.POST)
    public void init(@RequestParam("configs") String configs) {
        // Only the latest call is kept; earlier configs are overwritten.
        received = configs;
    }
}
