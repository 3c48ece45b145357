package com.dortedex.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import com.dortedex.ip.blocker.EnableIpBlocker;

/**
 * A consuming service: its package lies outside the library's, so only the annotation brings the guard in.
 */
@SpringBootApplication
@EnableDiscoveryClient
@EnableIpBlocker
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/hello")
    public String hello() {
        return "Hello from a guarded service";
    }

}
