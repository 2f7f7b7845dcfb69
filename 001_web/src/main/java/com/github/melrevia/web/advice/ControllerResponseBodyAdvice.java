/*
 * Wraps what controller methods return in a ResponseResultVO success envelope before the message
 * converter writes it. supports decides this once per handler method: a method marked
 * NotWrapResponseBody is skipped, and otherwise only methods declared in Controller or
 * RestController classes qualify. beforeBodyWrite then passes some values through unchanged:
 * values that are already wrapped, strings, and anything PrimitiveUtils reports as primitive.
 */
package com.github.melrevia.web.advice;

import com.github.melrevia.util.JsonUtils;
import com.github.melrevia.util.PrimitiveUtils;
import com.github.melrevia.web.advice.annotation.NotWrapResponseBody;
import com.github.melrevia.web.entity.vo.ResponseResultVO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
public class ControllerResponseBodyAdvice implements ResponseBodyAdvice<Object> {

    private static final Logger logger = LoggerFactory.getLogger(ControllerResponseBodyAdvice.class);

    @Override
    public boolean supports(MethodParameter methodParameter, Class<? extends HttpMessageConverter<?>> clazz) {
        // The method-level opt-out is checked first, so it wins even inside a controller class.
        if (methodParameter.hasMethodAnnotation(NotWrapResponseBody.class)) { // Not wrap response body if method has the annotation @NotWrapResponseBody
            return false;
        }
        Class<?> type = methodParameter.getDeclaringClass();
        // Class.isAnnotationPresent does not follow meta-annotations. That is why RestController
        // is checked on its own instead of through Controller.
        return (type.isAnnotationPresent(RestController.class) || type.isAnnotationPresent(Controller.class));
    }

    @Override
    public Object beforeBodyWrite(@Nullable Object object, MethodParameter methodParameter,
                                  MediaType mediaType, Class<? extends HttpMessageConverter<?>> clazz,
                                  ServerHttpRequest serverHttpRequest,
                                  ServerHttpResponse serverHttpResponse) {
        //如果已经被包装过了,或者返回body为string类型,直接返回本身
        if (object instanceof ResponseResultVO || object instanceof String || PrimitiveUtils.isPrimitive(object)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Response body is not wrap [{}]", object);
            }
            // A String body is returned as is because the converter was chosen from the original
            // String type, and an envelope object would not fit that converter.
            return object;
        }
        // Any other value becomes the data of a success envelope. For example, a returned list of
        // two users is written as one ResponseResultVO holding that list.
        ResponseResultVO resultData = ResponseResultVO.success(object);
        if (logger.isDebugEnabled()) {
            // The body is serialized to JSON only when debug logging is on, so the cost is skipped
            // otherwise.
            logger.debug("Response body advice write object [{}]", JsonUtils.toJson(object));
        }

        return resultData;
    }

}
