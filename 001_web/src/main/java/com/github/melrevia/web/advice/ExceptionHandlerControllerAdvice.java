/*
 * Turns exceptions thrown from controllers into ResponseResultVO bodies. The three validation
 * handlers build a bad-request result whose error text is a JSON list of field and message pairs
 * from the private helpers, and they log at info level. IllegalArgumentException yields a bad
 * request carrying its own message. Any other Throwable yields a server error. In that last case
 * the client sees the exception's message only if it contains a CJK ideograph, and otherwise sees
 * a fixed generic text. Spring picks the handler whose exception type is closest to the thrown
 * one, so Throwable only receives what the other handlers don't match.
 */
package com.github.melrevia.web.advice;

import com.github.melrevia.util.JsonUtils;
import com.github.melrevia.util.ValidationUtils;
import com.github.melrevia.web.entity.vo.ResponseResultVO;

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
    /**
     * 校验中文正则
     */
    private static final Pattern CHINESE_PATTERN = Pattern.compile("([\\s|\\S]*[\\u4E00-\\u9FA5]+)", Pattern.MULTILINE);

    @ExceptionHandler(ConstraintViolationException.class)
    @ResponseBody
    public ResponseResultVO handleConstraintViolationException(ConstraintViolationException ex,
                                                               HttpServletRequest request) {
        ResponseResultVO resultData = ResponseResultVO.badRequest();
        // The violation's property path, such as a method name followed by a parameter name,
        // becomes the field in each entry.
        resultData.setError(getConstraintViolationException(ex));
        logger.info("校验异常 ConstraintViolationException [{}]，请求路径 [{}]", ex.getMessage(), request.getRequestURI());
        return resultData;
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseBody
    public ResponseResultVO handleMethodArgumentNotValidException(MethodArgumentNotValidException ex,
                                                                  HttpServletRequest request) {
        ResponseResultVO resultData = ResponseResultVO.badRequest();
        // Only field errors are reported, so object-level errors are not included in the response.
        resultData.setError(getMethodArgumentNotValidException(ex));
        logger.info("校验异常 MethodArgumentNotValidException [{}]，请求路径 [{}]", ex.getMessage(), request.getRequestURI());
        return resultData;
    }

    @ExceptionHandler(BindException.class)
    @ResponseBody
    public ResponseResultVO handleBindException(BindException ex, HttpServletRequest request) {
        ResponseResultVO resultData = ResponseResultVO.badRequest();
        // Handles binding failures such as query or form parameters bound to an object. A more
        // specific handler above takes precedence for its own exception subtype.
        resultData.setError(getBindException(ex));
        logger.info("校验异常 BindException [{}]，请求路径 [{}]", ex.getMessage(), request.getRequestURI());
        return resultData;
    }


    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseBody
    public ResponseResultVO handleIllegalArgumentException(IllegalArgumentException ex,
                                                           HttpServletRequest request,
                                                           HandlerMethod handlerMethod) {
        ResponseResultVO resultData = ResponseResultVO.badRequest();
        resultData.setError(ex.getMessage());
        // The trailing ex has no matching placeholder, so SLF4J logs it as the exception with its
        // stack trace.
        logger.error("参数错误，请求方法 [{}]，请求路径 [{}]", handlerMethod.getShortLogMessage(), request.getRequestURI(), ex);
        return resultData;
    }

    @ExceptionHandler(Throwable.class)
    @ResponseBody
    public ResponseResultVO handleError(Throwable ex, HttpServletRequest request, HandlerMethod handlerMethod) {
        ResponseResultVO resultData = ResponseResultVO.serverError();
        // 设置自定义异常消息或默认
        if (matchCustomizeException(ex.getMessage())) {
            resultData.setError(ex.getMessage());
        } else {
            resultData.setError("操作失败！请稍后重试或联系管理员");
        }
        logger.error("服务异常，请求方法 [{}]，请求路径 [{}]", handlerMethod.getShortLogMessage(), request.getRequestURI(), ex);
        return resultData;
    }


    /**
     * ConstraintViolationException
     */
    private String getConstraintViolationException(ConstraintViolationException e) {
        // Each violation becomes one entry, in the iteration order of the violation set.
        List<ValidationUtils.ValidationMessage> validMessages = e.getConstraintViolations()
                .stream()
                .map(violation -> new ValidationUtils.ValidationMessage(violation.getPropertyPath().toString(), violation.getMessage()))
                .collect(Collectors.toList());
        return JsonUtils.toJson(validMessages);
    }

    /**
     * MethodArgumentNotValidException
     */
    private String getMethodArgumentNotValidException(MethodArgumentNotValidException e) {
        // getDefaultMessage gives the constraint's default text, not one resolved through a
        // MessageSource.
        List<ValidationUtils.ValidationMessage> validMessages = e.getBindingResult()
                .getFieldErrors()
                .stream()
                .map(fieldError -> new ValidationUtils.ValidationMessage(fieldError.getField(), fieldError.getDefaultMessage()))
                .collect(Collectors.toList());
        return JsonUtils.toJson(validMessages);
    }


    /**
     * BindException
     */
    private String getBindException(BindException e) {
        // This uses the same mapping as the MethodArgumentNotValidException helper. A field that
        // fails two constraints produces two entries with the same field name.
        List<ValidationUtils.ValidationMessage> validMessages = e.getBindingResult()
                .getFieldErrors()
                .stream()
                .map(fieldError -> new ValidationUtils.ValidationMessage(fieldError.getField(), fieldError.getDefaultMessage()))
                .collect(Collectors.toList());
        return JsonUtils.toJson(validMessages);
    }

    /**
     * 是否匹配自定义异常
     */
    private boolean matchCustomizeException(String message) {
        // A null, empty or whitespace-only message counts as not matching, so the generic text is
        // used.
        if (StringUtils.isBlank(message)) {
            return false;
        }
        Matcher matcher = CHINESE_PATTERN.matcher(message);
        return matcher.find();
    }

}
