/*
 * Callback that receives the IOException raised while execute reads the response.
 */
package com.github.calvoto.exception.handle;

/**
 * 异常处理接口
 */
public interface HttpExceptionHandle {

    void handle(Exception e);

}
