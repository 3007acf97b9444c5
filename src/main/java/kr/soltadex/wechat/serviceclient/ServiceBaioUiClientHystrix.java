/*
 * Acts as the fallback for ServiceBaioUiClient. getData ignores its path and request, logs one
 * debug line and returns null, so callers get null instead of a DataResponse.
 */
package kr.soltadex.wechat.serviceclient;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class ServiceBaioUiClientHystrix implements ServiceBaioUiClient {

    private static final Logger log = LogManager.getLogger(ServiceBaioUiClientHystrix.class);

    @Override
    public DataResponse getData(String path, DataRequest dataRequest) {
        log.debug("------->ServiceThirdApiClientHystric:熔断器");
        return null;
    }

}
