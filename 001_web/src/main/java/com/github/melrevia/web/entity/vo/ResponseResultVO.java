/*
 * Wraps an API response as a status code, a message, an optional payload and an error text. The
 * constructor that takes an HttpCodeEnum copies that constant's code and message. The static
 * factories build on it, so callers pick an outcome instead of setting fields, though a few
 * factories set the code and message by hand. toString renders the fields through reflection in
 * JSON style.
 */
package com.github.melrevia.web.entity.vo;

import com.github.melrevia.web.constant.HttpCodeEnum;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ResponseResultVO<T> implements Serializable {

    private static final long serialVersionUID = 3809321961305145343L;

    private Integer code;

    private String message;

    /**
     * This field is transient, so Java serialization leaves the payload out, and
     * reflectionToString skips transient fields by default, so toString shows no data.
     */
    private transient T data;

    /**
     * None of the factories set this field; only setError fills it.
     */
    private String error;

    public ResponseResultVO() {
    }

    public ResponseResultVO(HttpCodeEnum httpCodeEnum) {
        this.code = httpCodeEnum.getCode();
        this.message = httpCodeEnum.getMessage();
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Pairs the SUCCESS code and message with the given payload, and a null payload stays null.
     */
    public static <T> ResponseResultVO<T> success(T data) {
        ResponseResultVO<T> resultData = new ResponseResultVO<>(HttpCodeEnum.SUCCESS);
        resultData.setData(data);
        return resultData;
    }

    /**
     * Fixes the payload to null, and T is inferred from the caller's target type.
     */
    public static <T> ResponseResultVO<T> success() {
        return ResponseResultVO.success(null);
    }

    public static <T> ResponseResultVO<T> failed(T data) {
        ResponseResultVO<T> resultData = new ResponseResultVO<>(HttpCodeEnum.FAILED);
        resultData.setData(data);
        return resultData;
    }

    public static <T> ResponseResultVO<T> failed() {
        return ResponseResultVO.failed(null);
    }

    public static <T> ResponseResultVO<T> serverError() {
        return new ResponseResultVO<>(HttpCodeEnum.INTERNAL_SERVER_ERROR);
    }

    /**
     * Unlike the no-argument overload, this takes the code and message as given rather than from
     * INTERNAL_SERVER_ERROR, and it leaves data null.
     */
    public static <T> ResponseResultVO<T> serverError(Integer code, String message) {
        ResponseResultVO<T> resultData = new ResponseResultVO<>();
        resultData.setCode(code);
        resultData.setMessage(message);
        return resultData;
    }

    public static <T> ResponseResultVO<T> badRequest() {
        return new ResponseResultVO<>(HttpCodeEnum.BAD_REQUEST);
    }

    public static <T> ResponseResultVO<T> unauthorized() {
        return new ResponseResultVO<>(HttpCodeEnum.UNAUTHORIZED);
    }

    public static <T> ResponseResultVO<T> accessDenied() {
        return new ResponseResultVO<>(HttpCodeEnum.FORBIDDEN);
    }

    /**
     * Reports a missing login with the SESSION_EXPIRE constant, not UNAUTHORIZED.
     */
    public static <T> ResponseResultVO<T> unauthenticated() {
        return new ResponseResultVO<>(HttpCodeEnum.SESSION_EXPIRE);
    }

    /**
     * Keeps the BAD_REQUEST code but sets a fixed message meaning invalid username or password, so
     * the enum's own message is not used.
     */
    public static <T> ResponseResultVO<T> invalidUserPassword() {
        ResponseResultVO<T> resultData = new ResponseResultVO<>();
        resultData.setCode(HttpCodeEnum.BAD_REQUEST.getCode());
        resultData.setMessage("无效的用户名或密码");
        return resultData;
    }

    public static <T> ResponseResultVO<T> lockedUser() {
        return new ResponseResultVO<>(HttpCodeEnum.HTTP_LOCKED);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
    }

}
