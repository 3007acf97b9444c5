/*
 * Around advice for every method annotated with WebLog: logs the description, declaring class,
 * method name and the arguments rendered by Arrays.toString before the call, then the description,
 * returned value and elapsed milliseconds after it.
 */
package kr.soltadex.starter.config.annotation;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

/**
 * 记录带 {@link WebLog} 注解的接口：描述、入参、返回与耗时。
 */
@Aspect
@Component
public class WebLogAspect {
    private static final Logger log = LogManager.getLogger(WebLogAspect.class);

    @Around("@annotation(webLog)")
    public Object around(ProceedingJoinPoint joinPoint, WebLog webLog) throws Throwable {
        long start = System.currentTimeMillis();
        log.info("---| {} {}.{} 请求参数:{}", webLog.description(),
                joinPoint.getSignature().getDeclaringTypeName(), joinPoint.getSignature().getName(),
                Arrays.toString(joinPoint.getArgs()));
        // If the target throws, the exception passes straight through and the second log line is
        // not written, so a failed call leaves only the request-side line.
        Object result = joinPoint.proceed();
        log.info("---| {} 返回:{} 耗时:{}ms", webLog.description(), result, System.currentTimeMillis() - start);
        return result;
    }
}
