/*
 * Boots Spring from this package, whose component scanning picks up the interceptor and web
 * configuration beside it.
 */
package com.dortedex.ip.blocker;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class InterceptorApplication {	
	public static void main(String[] args) {
		SpringApplication.run(InterceptorApplication.class, args);
	}
	 
}
