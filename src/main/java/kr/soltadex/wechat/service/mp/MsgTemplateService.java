/*
 * Declares template-message operations: reading, deleting, counting and batch-listing stored
 * templates, plus sending one. Every method maps a DataRequest to a DataResponse.
 */
package kr.soltadex.wechat.service.mp;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface MsgTemplateService {

    /** 模板消息库 */
    public DataResponse getMsgTemplateInfo(DataRequest dataRequest);
    public DataResponse delMsgTemplate(DataRequest dataRequest);
    public DataResponse getMsgTemplateCount(DataRequest dataRequest);
    public DataResponse getBatchMsgTemplate(DataRequest dataRequest);

    public DataResponse sendMsgTemplate(DataRequest dataRequest);
}
