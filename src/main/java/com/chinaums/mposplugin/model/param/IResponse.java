/*
 * T is the response type; implementations fill the given ResponseParam and return it.
 */
package com.chinaums.mposplugin.model.param;

/**
 * 把某类交易的应答填入ResponseParam
 */
public interface IResponse<T> {
    ResponseParam setResponseParam(T response, ResponseParam responseParam);
}
