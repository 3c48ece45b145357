/*
 * Starts the full InterceptorApplication context with a mock servlet layer, then sends one request
 * from a chosen remote address and expects 403 Forbidden.
 */
package com.dortedex.ip.blocker;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The standalone service: its only handler, the error page, is guarded too.
 */
@SpringBootTest(classes = InterceptorApplication.class)
@AutoConfigureMockMvc
class InterceptorApplicationTest {

    /**
     * MockMvc runs requests through the application's web configuration without opening a network
     * port.
     */
    @Autowired
    private MockMvc mvc;

    @Test
    void standaloneServiceRefusesUnknownAddress() throws Exception {
        mvc.perform(get("/error").with(r -> {
            r.setRemoteAddr("10.1.2.3");
            return r;
        })).andExpect(status().isForbidden());
    }

}
