package com.dortedex.ip.blocker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Annotation is used together with @EnableDiscoveryClient on target consuming microservice
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import({InterceptorApplication.class})
public @interface EnableIpBlocker {
}
