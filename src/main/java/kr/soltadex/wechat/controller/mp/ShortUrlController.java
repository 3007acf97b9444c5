/*
 * Offers one POST endpoint, /wechat/mp/shorturl/get, that binds the JSON body to a DataRequest. It
 * returns the DataResponse that ShortUrlService.get produces, with no processing in between.
 */
package kr.soltadex.wechat.controller.mp;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.wechat.service.mp.ShortUrlService;
import kr.soltadex.wechat.swagger.SwaggerNote;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 公众号短链接
 */
@Api(description = "公众号短链接", value = "公众号短链接", tags = "mpShortUrl")
@RestController
@RequestMapping("/wechat")
public class ShortUrlController {
    @Autowired
    ShortUrlService shortUrlService;

    /**
     * The long URL and any other inputs travel inside the DataRequest; nothing is read or checked
     * here.
     */
    @ApiOperation(value = "长链接转短链接", notes = SwaggerNote.LONGURL_TO_SHORTURL)
    @RequestMapping(value = "/mp/shorturl/get", method = RequestMethod.POST)
    public DataResponse get(@RequestBody DataRequest request) {

        return shortUrlService.get(request);
    }
}
