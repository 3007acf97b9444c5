/*
 * Answers GET /health/check with a fixed success response, code "0" and message "health check
 * ok!", and uses no other component, so it reflects only that the web layer is up.
 */
package kr.soltadex.wechat.controller;

import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 健康检查
 * </p>
 *
 */
@RestController
@RequestMapping("/health")
public class HealthController {

    @GetMapping("/check")
    public DataResponse healthCheck(){
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("health check ok!");
    }
}
