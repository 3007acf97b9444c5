/*
 * Starts the Spring Boot service with Eureka registration, Feign clients scanned under
 * kr.soltadex, and Redis, OSS, MongoDB and Swagger support enabled. It then keeps the resulting
 * context in SpringUtils so that code outside injection can look up beans. Once startup finishes,
 * run logs a message and issues a single query against the Corp collection.
 */
package kr.soltadex.wechat;

import kr.soltadex.business.entity.Corp;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.starter.util.mongodb.EnableMongodbClient;
import kr.soltadex.starter.util.oss.EnableOssClient;
import kr.soltadex.starter.util.redis.EnableRedisClient;
import kr.soltadex.starter.util.swagger.EnableSwaggerAutoConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

@EnableEurekaClient
@SpringBootApplication
@EnableRedisClient
@EnableOssClient
@EnableMongodbClient
@EnableSwaggerAutoConfig
@EnableFeignClients(basePackages = "kr.soltadex")
@ComponentScan(basePackages= {"kr.soltadex"})
public class WechatApplication implements CommandLineRunner {
    private static final Logger log = LogManager.getLogger(WechatApplication.class);
    @Autowired
    MongoTemplate mongoTemplate;

    @Override
    public void run(String... strings) {
        log.info("----启动成功--");
        // The field is normally injected. If it is null, run falls back to looking up the bean
        // named "mongoTemplate" through SpringUtils.
        if (mongoTemplate == null) {
            mongoTemplate = (MongoTemplate) SpringUtils.getBean("mongoTemplate");
        }
        // An empty Query matches every Corp document, and the result is discarded. An exception
        // here propagates out of the runner and fails startup.
        mongoTemplate.find(new Query(),
                Corp.class);
    }



    public static void main(String[] args) {
        // SpringApplication.run returns the context only after every CommandLineRunner has
        // finished, so SpringUtils receives the context after run above has executed.
        SpringUtils.setApplicationContext(SpringApplication.run(WechatApplication.class, args));
    }
}
