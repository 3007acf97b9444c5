/*
 * Spring passes the context's MongoTemplate bean into mongodbClient, so such a template must
 * already be defined before this bean can be created.
 */
package kr.soltadex.starter.util.mongodb;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * 由 {@link EnableMongodbClient} 引入，把 {@link MongodbClient} 注册为 bean。
 */
@Configuration
public class MongodbClientConfig {

    @Bean
    public MongodbClient mongodbClient(MongoTemplate mongoTemplate) {
        return new MongodbClient(mongoTemplate);
    }
}
