/*
 * Boots a minimal service that adds only EnableIpBlocker and the Marker interceptor to its
 * handler. Properties set the allowed list, an interceptor order of 10 and two instances through
 * the simple discovery client. Each test sends a GET from a chosen remote address through callFrom
 * and checks the status, the body or a header. The tests expect listed addresses, loopback and the
 * engage-pro-proxy instance to pass, while other addresses and other-service instances get 403
 * with a JSON body.
 */
package com.dortedex.ip.blocker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * A consuming service that only names {@link EnableIpBlocker}; its handler counts the calls it gets.
 */
@SpringBootTest(classes = IpBlockerTest.Service.class, properties = {
        "ipblocker.ip.allowed=10.0.0.1, 10.0.0.2",
        "ipblocker.interceptor.order=10",
        "spring.cloud.discovery.client.simple.instances.engage-pro-proxy[0].uri=http://10.0.0.7:9000",
        "spring.cloud.discovery.client.simple.instances.other-service[0].uri=http://10.0.0.9:9000" })
@AutoConfigureMockMvc
class IpBlockerTest {

    // This counter is static and shared by every test in the cached context, so tests compare
    // counts before and after a call, never an absolute value.
    private static final AtomicInteger HANDLED = new AtomicInteger();

    @EnableIpBlocker
    @RestController
    @Import(Marker.class)
    static class Service {
        @GetMapping("/hello")
        String hello() {
            HANDLED.incrementAndGet();
            return "hello";
        }
    }

    /** Another interceptor of the service, placed before the IP check by its lower order. */
    static class Marker implements WebMvcConfigurer, HandlerInterceptor {
        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            // Order 5 is below the configured order of 10, so this interceptor runs before the IP
            // check.
            registry.addInterceptor(this).order(5);
        }

        @Override
        public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
            response.setHeader("X-Marked", "yes");
            // Returning true lets the chain go on to the IP check.
            return true;
        }
    }

    @Autowired
    private MockMvc mvc;

    private ResultActions callFrom(String address) throws Exception {
        return mvc.perform(get("/hello").with(r -> {
            r.setRemoteAddr(address);
            return r;
        }));
    }

    @Test
    void listedAddressPassesEvenAfterCommaAndSpace() throws Exception {
        callFrom("10.0.0.2").andExpect(status().isOk()).andExpect(content().string("hello"));
    }

    @Test
    void discoveredInstanceOfAllowedServicePasses() throws Exception {
        callFrom("10.0.0.7").andExpect(status().isOk());
    }

    @Test
    void loopbackPassesThoughNotListed() throws Exception {
        callFrom("127.0.0.1").andExpect(status().isOk());
    }

    @Test
    void othersAndOtherServicesAreRefusedBeforeTheHandler() throws Exception {
        int handled = HANDLED.get();
        for (String address : new String[] { "10.1.2.3", "10.0.0.9" }) {
            // Strict JSON matching requires exactly one object with only a title and a detail
            // field.
            callFrom(address).andExpect(status().isForbidden())
                    .andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_JSON))
                    .andExpect(content().json("[{\"title\":\"Forbidden\",\"detail\":\"Access Denied\"}]", true));
        }
        // The unchanged count shows the refusal came before the handler ran.
        assertThat(HANDLED.get()).isEqualTo(handled);
    }

    @Test
    void bootStillServesStaticResources() throws Exception {
        // No controller maps /ping.txt, so the "pong" must come from Boot's static resource
        // handling, which the blocker leaves in place.
        mvc.perform(get("/ping.txt")).andExpect(content().string("pong"));
    }

    @Test
    void interceptorOrderPlacesLowerOrderedInterceptorFirst() throws Exception {
        // A refused response still carries X-Marked, so the order-5 interceptor ran before the
        // order-10 IP check.
        callFrom("10.1.2.3").andExpect(status().isForbidden()).andExpect(header().string("X-Marked", "yes"));
    }

}
