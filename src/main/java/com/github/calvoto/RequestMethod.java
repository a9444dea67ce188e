/*
 * HTTP verbs whose names are passed unchanged to setRequestMethod.
 */
package com.github.calvoto;

/**
 * 请求方法枚举
 */
public enum RequestMethod {
    GET, POST, PUT, DELETE;
}
