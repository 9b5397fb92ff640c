/*
 * Logs one incoming servlet request at INFO level: a summary line with the method, path, query and
 * remote address, then one line per header name.
 */
package com.kt.cloud.openstackapigw.info;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Information {

    private static final Logger log = LoggerFactory.getLogger(Information.class);

    public static void info(HttpServletRequest request) {
        // When there is no query the string is empty, so the summary never shows a bare "?" or
        // "null".
        final String query = request.getQueryString() == null ? "" : "?" + request.getQueryString();
        log.info("{} {}{} from {}", request.getMethod(), request.getRequestURI(), query, request.getRemoteAddr());
        // getHeader returns only the first value of a repeated header, so later values are not
        // logged.
        for (String name : Collections.list(request.getHeaderNames())) {
            log.info("  {}: {}", name, request.getHeader(name));
        }
    }
}
