package com.github.melrevia.web.advice;

import com.github.melrevia.common.entity.CommonResponse;
import com.github.melrevia.common.util.JsonUtils;
import com.github.melrevia.common.util.ValidationUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.BindException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.HandlerMethod;

@ControllerAdvice
public class ExceptionHandlerControllerAdvice {

    private static final Logger logger = LoggerFactory.getLogger(ExceptionHandlerControllerAdvice.class);
    private static final Pattern CHINESE_PATTERN = Pattern.compile("([\\s|\\S]*[\\u4E00-\\u9FA5]+)", Pattern.MULTILINE);

    @ResponseBody
    @ExceptionHandler(ConstraintViolationException.class)
    public CommonResponse handleConstraintViolationException(ConstraintViolationException ex, HttpServletRequest request) {
        CommonResponse resultData = CommonResponse.badRequest();
        resultData.setError(getConstraintViolationException(ex));
        logger.info("ConstraintViolationException '{}' request path '{}'", ex.getMessage(), request.getRequestURI());
        return resultData;
    }

    @ResponseBody
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public CommonResponse handleMethodArgumentNotValidException(MethodArgumentNotValidException ex, HttpServletRequest request) {
        CommonResponse resultData = CommonResponse.badRequest();
        resultData.setError(getMethodArgumentNotValidException(ex));
        logger.info("MethodArgumentNotValidException '{}' request path '{}'", ex.getMessage(), request.getRequestURI());
        return resultData;
    }

    @ResponseBody
    @ExceptionHandler(BindException.class)
    public CommonResponse handleBindException(BindException ex, HttpServletRequest request) {
        CommonResponse resultData = CommonResponse.badRequest();
        resultData.setError(getBindException(ex));
        logger.info("BindException '{}' requestURI '{}'", ex.getMessage(), request.getRequestURI());
        return resultData;
    }

    @ResponseBody
    @ExceptionHandler(IllegalArgumentException.class)
    public CommonResponse handleIllegalArgumentException(IllegalArgumentException ex, HttpServletRequest request, HandlerMethod handlerMethod) {
        CommonResponse resultData = CommonResponse.badRequest();
        resultData.setError(ex.getMessage());
        logger.error("IllegalArgumentException handlerMethod '{}' requestURI '{}'", handlerMethod.getShortLogMessage(), request.getRequestURI(), ex);
        return resultData;
    }

    @ResponseBody
    @ExceptionHandler(Throwable.class)
    public CommonResponse handleError(Throwable ex, HttpServletRequest request, HandlerMethod handlerMethod) {
        CommonResponse resultData = CommonResponse.serverError();
        if (matchCustomizeException(ex.getMessage())) {
            resultData.setError(ex.getMessage());
        } else {
            resultData.setError("操作失败！请稍后重试或联系管理员");
        }
        logger.error("ServerError handlerMethod '{}' requestURI '{}'", handlerMethod.getShortLogMessage(), request.getRequestURI(), ex);
        return resultData;
    }

    private String getConstraintViolationException(ConstraintViolationException e) {
        List<ValidationUtils.ValidationMessage> validMessages = (List<ValidationUtils.ValidationMessage>) e.getConstraintViolations().stream().map(
                violation -> new ValidationUtils.ValidationMessage(violation.getPropertyPath().toString(), violation.getMessage())).collect(Collectors.toList());
        return JsonUtils.toJson(validMessages);
    }

    private String getMethodArgumentNotValidException(MethodArgumentNotValidException e) {
        List<ValidationUtils.ValidationMessage> validMessages = (List<ValidationUtils.ValidationMessage>) e.getBindingResult().getFieldErrors().stream().map(fieldError -> new ValidationUtils.ValidationMessage(fieldError.getField(), fieldError.getDefaultMessage())).collect(Collectors.toList());
        return JsonUtils.toJson(validMessages);
    }

    private String getBindException(BindException e) {
        List<ValidationUtils.ValidationMessage> validMessages = (List<ValidationUtils.ValidationMessage>) e.getBindingResult().getFieldErrors().stream().map(fieldError -> new ValidationUtils.ValidationMessage(fieldError.getField(), fieldError.getDefaultMessage())).collect(Collectors.toList());
        return JsonUtils.toJson(validMessages);
    }

    private boolean matchCustomizeException(String message) {
        if (StringUtils.isBlank(message)) {
            return false;
        }
        Matcher matcher = CHINESE_PATTERN.matcher(message);
        return matcher.find();
    }

}
