package com.dortedex.ip.blocker;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class IpInterceptor implements HandlerInterceptor {

    /**
     * Comma-separated list; spaces around each comma are dropped, the entries compared verbatim.
     */
    @Value("#{'${ipblocker.ip.allowed:127.0.0.1}'.split('\\s*,\\s*')}")
    private List<String> allowedIps;

    @Value("${ipblocker.allowed.service:engage-pro-proxy}")
    private String allowedService;

    @Autowired
    private DiscoveryClient client;

    private String responseText;

    private static final String LOCAL_IP_ADDRESS = "127.0.0.1";

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Builds a one-element JSON array holding an object with title and detail, serialised once
     * here so rejections do no JSON work.
     */
    public IpInterceptor() {

        JSONArray errors = new JSONArray();
        JSONObject error = new JSONObject();
        error.put("title", "Forbidden");
        error.put("detail", "Access Denied");
        errors.put(error);
        responseText = errors.toString();
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        
        final String clientIp = request.getRemoteAddr();
        // The discovery lookup runs on every request, even when the properties list alone would
        // already allow the address.
        final List<ServiceInstance> allowedInstances = client.getInstances(allowedService);
        // Plain string equality with getRemoteAddr(): no ranges, masks or host names, so an entry
        // must match the address text exactly.
        boolean isAllowedFromProperties = allowedIps.stream().anyMatch(ip -> ip.equals(clientIp));

        boolean isAllowedFromDiscovery = false;
        // Discovery hosts are checked only when the properties list found no match.
        if (!isAllowedFromProperties) {
            isAllowedFromDiscovery = allowedInstances.stream().anyMatch(instance -> instance.getHost().equals(clientIp));

        }
        logger.debug("From discovery: " + isAllowedFromDiscovery);
        logger.debug("From properties: " + isAllowedFromProperties);
        logger.debug("Client IP:" + clientIp);

        // The loopback address passes even if it is left out of the allowed list; returning false
        // stops the chain, so the handler never runs.
        if (!isAllowedFromDiscovery && !isAllowedFromProperties && !clientIp.equals(LOCAL_IP_ADDRESS)) {
            response.setStatus(HttpStatus.FORBIDDEN.value());
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            response.getWriter().write(responseText);
            return false;
        }
        
        return true;

    }

}
