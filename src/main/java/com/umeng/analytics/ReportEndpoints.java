/*
 * Holds the report URLs in a public static array that callers replace, as the report example does
 * with its test server's URL.
 */
package com.umeng.analytics;

/**
 * The report endpoints, tried in order. No real server is known: the default is the report server
 * stand-in's loopback address on port 8089; an app or a test sets its own.
 */
public class ReportEndpoints {
  public static String[] urls = {"http://127.0.0.1:8089/"};
}
