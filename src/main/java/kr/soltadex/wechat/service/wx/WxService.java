package kr.soltadex.wechat.service.wx;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * 个人微信（经协议服务端）与企业微信的接口服务
 */
public interface WxService {

    /**
     * 获取登录二维码
     */
    DataResponse genQrcode(DataRequest dataRequest);

    /**
     * 微信注销
     */
    DataResponse userLogout(DataRequest dataRequest);

    /**
     * 检查是否登录
     */
    DataResponse checkLogin(DataRequest dataRequest);

    /**
     * 获取登录状态
     */
    DataResponse getState(DataRequest dataRequest);

    /**
     * 获取联系人列表
     */
    DataResponse getContactList(DataRequest dataRequest);

    /**
     * 上传朋友圈图片
     */
    DataResponse snsUploadImg(DataRequest dataRequest);

    /**
     * 发布朋友圈
     */
    DataResponse snsPublish(DataRequest dataRequest);

    /**
     * 删除朋友圈
     */
    DataResponse snsRemove(DataRequest dataRequest);

    /**
     * 获取在线用户
     */
    DataResponse getOnlineUsers(DataRequest dataRequest);

    /**
     * 获取用户微信二维码
     */
    DataResponse getUserQrcode(DataRequest dataRequest);

    /**
     * 发送聊天消息
     */
    DataResponse sendMsg(DataRequest dataRequest);

    /**
     * 获取企业微信token
     */
    DataResponse getEnterpriseWechatToken(DataRequest dataRequest);

    /**
     * 企业微信小程序 code2session
     */
    DataResponse getQYCode2Session(DataRequest dataRequest);

    /**
     * 推送企业微信消息
     */
    DataResponse sendQYMsg(DataRequest dataRequest);
}
