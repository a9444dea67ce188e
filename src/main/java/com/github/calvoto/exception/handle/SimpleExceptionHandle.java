/*
 * Default handler that rethrows every exception as BadResponse with the same message and the
 * original as its cause, so execute never reaches its fallback.
 */
package com.github.calvoto.exception.handle;

import com.github.calvoto.exception.BadResponse;

/**
 * 默认的异常处理器, 将异常包装成Httpcharger内置的异常抛出
 */
public class SimpleExceptionHandle implements HttpExceptionHandle {
    @Override
    public void handle(Exception e) {
        throw new BadResponse(e.getMessage(), e);
    }
}
