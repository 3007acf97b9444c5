/*
 * Handles WeChat official-account material requests: uploading permanent images and article images
 * from OSS URLs, creating and editing news articles, and fetching, deleting, counting and listing
 * materials. Every method reads public_appid from the request data and loads that account's info
 * through getWechatInfo. It passes that info to publicManager.setPublic and only then asks
 * publicManager for the access token used by the MaterialAPI or MediaAPI call, so setPublic must
 * come before getAccessToken. Each result is wrapped in a new DataResponse carrying the request
 * id: FAILED with the platform's errmsg on error, or SUCCESS with an optional JSON payload.
 */
package kr.soltadex.wechat.service.mp.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.oss.OssClient;
import kr.soltadex.wechat.mp.api.MaterialAPI;
import weixin.popular.api.MediaAPI;
import weixin.popular.bean.BaseResult;
import weixin.popular.bean.material.Description;
import weixin.popular.bean.material.MaterialBatchgetResult;
import weixin.popular.bean.material.MaterialGetResult;
import weixin.popular.bean.material.MaterialcountResult;
import weixin.popular.bean.media.Media;
import weixin.popular.bean.media.MediaType;
import weixin.popular.bean.media.UploadimgResult;
import weixin.popular.bean.message.Article;
import kr.soltadex.wechat.open.GetWechatInfo;
import kr.soltadex.wechat.open.PublicManager;
import kr.soltadex.wechat.service.mp.MaterialService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The prototype scope makes Spring create a new instance each time this bean is requested from the
 * container.
 */
@Service
@Scope("prototype")
public class MaterialServiceImpl implements MaterialService {

    private static final Logger log = LogManager.getLogger(MaterialServiceImpl.class);

    /**
     * publicManager holds state between setPublic and getAccessToken, so every method here sets
     * the account before reading a token.
     */
    @Autowired
    PublicManager publicManager;
    @Autowired
    GetWechatInfo getWechatInfo;
    /**
     * Used only to check that image URLs point to OSS before anything is downloaded or uploaded.
     */
    @Autowired
    OssClient ossClient;



    @Override
    public DataResponse addImage(DataRequest dataRequest) {
        // Expects data with public_appid and a content object holding url and title; if content is
        // missing, the getString calls on it throw a NullPointerException.
        JSONObject data_jo = dataRequest.getData();
        String public_appid = data_jo.getString("public_appid");
        JSONObject content = data_jo.getJSONObject("content");
        String oss_url = content.getString("url");
        String title = content.getString("title");
        JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
        log.debug("----->publicInfo:" + public_appid + "," + publicInfo.toString());
        log.debug("----->data_jo:" + data_jo.toString());
        publicManager.setPublic(publicInfo);



        DataResponse dataResponse = new DataResponse();
        dataResponse.setId(dataRequest.getId());

        // A URL that is not an OSS address is rejected before any network access.
        if (!ossClient.isOssUrl(oss_url)) {
            dataResponse.setStatus(Status.FAILED).setMsg("图片地址须为OSS地址");
            return dataResponse;
        }
        //判断文件大小-----------------------------
        HttpURLConnection conn = null;
        URL url = null;
        // The connection is opened only to read the Content-Length header, and it is disconnected
        // on every path out of this block.
        try {
            url = new URL(oss_url);
            conn = (HttpURLConnection)url.openConnection();
            conn.connect();
            int picture_size = conn.getContentLength();
            // The limit is 2*1024*1024 = 2,097,152 bytes, so a 2,200,000-byte image is rejected
            // while one of exactly 2,097,152 bytes passes.
            if(picture_size>2*1024*1024){
                conn.disconnect();
                dataResponse.setStatus(Status.FAILED).setMsg("文件大小超出2M,请检查图片大小");
                return dataResponse;
            }
            conn.disconnect();
        } catch (Exception e) {

            // conn is still null if building the URL or opening the connection threw, hence the
            // check; any exception ends the request as FAILED with the exception message.
            if(conn!=null){
                conn.disconnect();;
            }
            log.error("文件size error:"+e.getMessage());
            dataResponse.setStatus(Status.FAILED).setMsg(e.getMessage());
            return dataResponse;
        }
        //上传新素材
        Description description = new Description();
        log.debug("------->title1:"+title);
        description.setTitle(title);
        description.setIntroduction(title);
        log.debug("------->title2:"+description.getTitle());
        // The same OSS URL string becomes the URI passed to add_material as the image source.
        URI uri = URI.create(oss_url);


        Media media = MaterialAPI.add_material(publicManager.getAccessToken(),MediaType.image,uri,null);
        // Any errcode other than the exact string "0", including null, counts as failure, and the
        // platform's errmsg is returned.
        if(!"0".equals(media.getErrcode())){
            dataResponse.setMsg(media.getErrmsg()).setStatus(Status.FAILED);
            return dataResponse;
        }

        String media_id = media.getMedia_id();
        String wx_url = media.getUrl();

        // The success payload carries the permanent media_id and the url from the platform's
        // result.
        JSONObject return_jo = new JSONObject();
        return_jo.put("media_id",media_id);
        return_jo.put("url",wx_url);

        dataResponse.setStatus(Status.SUCCESS).setMsg("success").setData(return_jo);


        return dataResponse;


    }

    @Override
    public DataResponse modNews(DataRequest dataRequest) {
        // content is an array of article objects, and media_id names the existing news material to
        // edit.
        JSONObject data_jo = dataRequest.getData();
        String public_appid = data_jo.getString("public_appid");
        JSONArray contents = data_jo.getJSONArray("content");
        String media_id = data_jo.getString("media_id");
        JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
        publicManager.setPublic(publicInfo);



        DataResponse dataResponse = new DataResponse();
        dataResponse.setId(dataRequest.getId());


        // An element's array position is used as the article index inside the news material, so
        // element 0 updates the first article and element 2 the third. An empty array makes no
        // calls and still returns SUCCESS.
        for(int index = 0;index<contents.size();index++){
            JSONObject content_jo = contents.getJSONObject(index);
            // Each element is serialised again and parsed into an Article, so its keys must match
            // Article's property names.
            Article article = JSON.parseObject(content_jo.toString(),Article.class);

            BaseResult baseResult = MaterialAPI.update_news(publicManager.getAccessToken(),media_id,index,article);
            // Processing stops at the first failed update; articles at lower indexes have already
            // been sent and stay updated.
            if(!baseResult.isSuccess()){
                dataResponse.setStatus(Status.FAILED).setMsg(baseResult.getErrmsg());
                return dataResponse;
            }
        }
        dataResponse.setStatus(Status.SUCCESS).setMsg("success");

        return dataResponse;

    }

    @Override
    public DataResponse addNews(DataRequest dataRequest) {
        JSONObject data_jo = dataRequest.getData();
        String public_appid = data_jo.getString("public_appid");
        JSONArray contents = data_jo.getJSONArray("content");
        JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
        publicManager.setPublic(publicInfo);



        // All articles are collected in array order and sent in one add_news call, so the new
        // material keeps the request's article order.
        List<Article> list_news = new ArrayList<>();
        for(int k = 0;k<contents.size();k++){
            JSONObject content_jo = contents.getJSONObject(k);
            list_news.add(JSON.parseObject(content_jo.toString(),Article.class));
        };
        DataResponse dataResponse = new DataResponse();
        dataResponse.setId(dataRequest.getId());
        Media media = MaterialAPI.add_news(publicManager.getAccessToken(),list_news);
        // As in addImage, only an errcode of exactly "0" counts as success.
        if(!"0".equals(media.getErrcode())){
            dataResponse.setMsg(media.getErrmsg()).setStatus(Status.FAILED);
            return dataResponse;
        }
        JSONObject return_jo = new JSONObject();
        // Only the new media_id is returned; no url is included for news.
        return_jo.put("media_id",media.getMedia_id());
        dataResponse.setStatus(Status.SUCCESS).setMsg("success").setData(return_jo);


        return dataResponse;


    }

    @Override
    public DataResponse getMaterialInfo(DataRequest dataRequest) {
        JSONObject data_jo = dataRequest.getData();
        String public_appid = data_jo.getString("public_appid");
        String media_id = data_jo.getString("media_id");
        JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
        publicManager.setPublic(publicInfo);

        // The token comes from the account set just above, so media_id is looked up in that
        // account's materials.
        MaterialGetResult materialGetResult = MaterialAPI.get_material(publicManager.getAccessToken(),media_id);
        DataResponse dataResponse = new DataResponse();
        dataResponse.setId(dataRequest.getId());
        if(!materialGetResult.isSuccess()){
            dataResponse.setMsg(materialGetResult.getErrmsg()).setStatus(Status.FAILED);
            return dataResponse;
        }else{
            // Serialising the result bean and parsing it back produces a JSONObject whose keys are
            // the bean's properties.
            dataResponse.setStatus(Status.SUCCESS).setMsg("success").setData(JSON.parseObject(JSON.toJSONString(materialGetResult)));
            return dataResponse;
        }



    }

    @Override
    public DataResponse delMaterial(DataRequest dataRequest) {
        JSONObject data_jo = dataRequest.getData();
        String public_appid = data_jo.getString("public_appid");
        String media_id = data_jo.getString("media_id");
        JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
        log.debug("----->getMaterialInfo:" + data_jo.toString());
        publicManager.setPublic(publicInfo);

        // On success the response carries no data, only the status and message.
        BaseResult baseResult = MaterialAPI.del_material(publicManager.getAccessToken(),media_id);
        DataResponse dataResponse = new DataResponse();
        dataResponse.setId(dataRequest.getId());
        if(!baseResult.isSuccess()){
            dataResponse.setMsg(baseResult.getErrmsg()).setStatus(Status.FAILED);
            return dataResponse;
        }else{
            dataResponse.setStatus(Status.SUCCESS).setMsg("success");
            return dataResponse;
        }

    }

    @Override
    public DataResponse getMaterialCount(DataRequest dataRequest) {
        JSONObject data_jo = dataRequest.getData();
        String public_appid = data_jo.getString("public_appid");
        String material_type = data_jo.getString("material_type");


        DataResponse dataResponse = new DataResponse();
        dataResponse.setId(dataRequest.getId());

        // Only the exact string "image" selects the image count; any other value, including null,
        // falls through to the news count.
        boolean is_image = "image".equals(material_type);//是否为图片素材



        JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
        log.debug("----->publicInfo:" + public_appid + "," + publicInfo.toString());

        publicManager.setPublic(publicInfo);

        // One call returns the counts for all types, and the method picks a single one from it.
        MaterialcountResult materialcountResult = MaterialAPI.get_materialcount(publicManager.getAccessToken());
        if(!"0".equals(materialcountResult.getErrcode())){
            dataResponse.setMsg(materialcountResult.getErrmsg()).setStatus(Status.FAILED);
            return dataResponse;
        }else{
            int count = 0;
            if(is_image){
                count = materialcountResult.getImage_count();
            }else {
                count = materialcountResult.getNews_count();
            }
            // A count of zero is reported as FAILED rather than as SUCCESS with 0. For
            // material_type "image", an image_count of 0 gives FAILED, while an image_count of 5
            // gives data {"count":5}.
            if(count<1){
                dataResponse.setMsg("无记录数据").setStatus(Status.FAILED);
                return dataResponse;
            }else{
                JSONObject response_jo = new JSONObject();
                response_jo.put("count",count);
                dataResponse.setStatus(Status.SUCCESS).setMsg("success").setData(response_jo);
            }

            return dataResponse;
        }

    }

    @Override
    public DataResponse getBatchMaterial(DataRequest dataRequest) {
        JSONObject data_jo = dataRequest.getData();
        String public_appid = data_jo.getString("public_appid");
        String material_type = data_jo.getString("material_type");
        // offset and count are unboxed from Integer, so both keys must be present; a missing one
        // throws a NullPointerException before any API call.
        int offset = data_jo.getInteger("offset");
        int count = data_jo.getInteger("count");
        DataResponse dataResponse = new DataResponse();
        dataResponse.setId(dataRequest.getId());


        JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
        log.debug("----->publicInfo:" + public_appid + "," + publicInfo.toString());

        publicManager.setPublic(publicInfo);

        // material_type, offset and count are passed through unchanged; this method applies no
        // default or range check.
        MaterialBatchgetResult batchgetResult = MaterialAPI.batchget_material(publicManager.getAccessToken(),material_type,offset,count);
        // Unlike the other methods, both branches fall through to a single return.
        if(!"0".equals(batchgetResult.getErrcode())){
            dataResponse.setMsg(batchgetResult.getErrmsg()).setStatus(Status.FAILED);
        }else{
            dataResponse.setStatus(Status.SUCCESS).setMsg("success").setData(JSON.parseObject(JSON.toJSONString(batchgetResult)));
        }
        return dataResponse;

    }

    @Override
    public DataResponse addNewsImage(DataRequest dataRequest) {
        JSONObject data_jo = dataRequest.getData();
        String public_appid = data_jo.getString("public_appid");
        // Here url is read directly from data, not from a nested content object as in addImage.
        String oss_url = data_jo.getString("url");
        JSONObject publicInfo = getWechatInfo.getPublicInfo(public_appid);
        log.debug("----->publicInfo:" + public_appid + "," + publicInfo.toString());
        log.debug("----->data_jo:" + data_jo.toString());
        publicManager.setPublic(publicInfo);



        DataResponse dataResponse = new DataResponse();
        dataResponse.setId(dataRequest.getId());

        if (!ossClient.isOssUrl(oss_url)) {
            dataResponse.setStatus(Status.FAILED).setMsg("图片地址须为OSS地址");
            return dataResponse;
        }
        //判断文件大小-----------------------------
        HttpURLConnection conn = null;
        URL url = null;
        try {
            url = new URL(oss_url);
            conn = (HttpURLConnection)url.openConnection();
            conn.connect();
            int picture_size = conn.getContentLength();
            // The limit here is stricter: 1*1024*1024 = 1,048,576 bytes, so a 1,500,000-byte image
            // that addImage would accept is rejected.
            if(picture_size>1*1024*1024){
                conn.disconnect();;
                dataResponse.setStatus(Status.FAILED).setMsg("文件大小超出1M,请检查图片大小");
                return dataResponse;
            }
            conn.disconnect();
        } catch (Exception e) {

            if(conn!=null){
                conn.disconnect();;
            }
            log.error("文件size error:"+e.getMessage());
            dataResponse.setStatus(Status.FAILED).setMsg(e.getMessage());
            return dataResponse;
        }
        //上传新素材

        URI uri = URI.create(oss_url);

        // This uses MediaAPI.mediaUploadimg instead of add_material, and only the resulting url is
        // returned, with no media_id.
        UploadimgResult uploadimgResult = MediaAPI.mediaUploadimg(publicManager.getAccessToken(),uri);
        if(!uploadimgResult.isSuccess()){
            dataResponse.setMsg(uploadimgResult.getErrmsg()).setStatus(Status.FAILED);
            return dataResponse;
        }

        JSONObject return_jo = new JSONObject();

        return_jo.put("url",uploadimgResult.getUrl());

        dataResponse.setStatus(Status.SUCCESS).setMsg("success").setData(return_jo);


        return dataResponse;
    }
}
