/*
 * Declares a Feign client for the service registered as baio-ui. getData sends the DataRequest as
 * a POST body to /{path}, with the caller's path filled in, and returns the decoded DataResponse.
 * Failed calls can be routed to ServiceBaioUiClientHystrix.
 */
package kr.soltadex.wechat.serviceclient;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The fallback class has to implement this interface and be a Spring bean, as
 * ServiceBaioUiClientHystrix is.
 */
@Component
@FeignClient(name = "baio-ui", fallback = ServiceBaioUiClientHystrix.class)
public interface ServiceBaioUiClient {
    /**
     * data 通用
     *
     * @param path       请求地址
     * @param dataRequest 加密请求参数
     * @return DataResponse
     */
    @RequestMapping(value = "/{path}", method = RequestMethod.POST)
    public DataResponse getData(@PathVariable("path") String path, @RequestBody DataRequest dataRequest);
}
