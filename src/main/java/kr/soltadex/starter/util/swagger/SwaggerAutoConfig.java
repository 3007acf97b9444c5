/*
 * Enables springfox Swagger 2 and publishes a single Docket. Its selector keeps request handlers
 * whose classes sit under kr.soltadex, subpackages included, and applies no path filtering.
 */
package kr.soltadex.starter.util.swagger;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * 由 {@link EnableSwaggerAutoConfig} 引入的 Swagger2 配置：文档覆盖 kr.soltadex 下的全部控制器。
 */
@Configuration
@EnableSwagger2
public class SwaggerAutoConfig {

    @Bean
    public Docket docket() {
        // The title and version set here appear in the info block of the generated document.
        return new Docket(DocumentationType.SWAGGER_2)
                .apiInfo(new ApiInfoBuilder().title("接口文档").version("1.0").build())
                .select()
                .apis(RequestHandlerSelectors.basePackage("kr.soltadex"))
                .paths(PathSelectors.any())
                .build();
    }
}
