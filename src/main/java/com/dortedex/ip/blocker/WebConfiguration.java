/*
 * Registers the IP interceptor on every path, with its position among interceptors taken from a
 * property.
 */
package com.dortedex.ip.blocker;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebConfiguration implements WebMvcConfigurer {

    /**
     * Interceptors run in ascending order, so the default 0 places this one before any with a
     * higher value.
     */
    @Value("${ipblocker.interceptor.order:0}")
    private int order;

    @Autowired
    private IpInterceptor ipInterceptor;

    @Override
    public void addInterceptors(final InterceptorRegistry registry) {
        registry.addInterceptor(this.ipInterceptor).addPathPatterns("/**").order(this.order);
    }

}
