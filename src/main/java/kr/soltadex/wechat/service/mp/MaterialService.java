/*
 * Declares material operations in two groups. The first creates news articles and images; the
 * second reads, deletes, counts and batch-lists stored material. Each method maps a DataRequest to
 * a DataResponse, so all inputs travel inside the request data.
 */
package kr.soltadex.wechat.service.mp;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface MaterialService {

    //新增图文消息素材
    public DataResponse addNews(DataRequest dataRequest);
    public DataResponse addNewsImage(DataRequest dataRequest);
    public DataResponse modNews(DataRequest dataRequest);
    public DataResponse addImage(DataRequest dataRequest);

    //素材管理
    public DataResponse getMaterialInfo(DataRequest dataRequest);
    public DataResponse delMaterial(DataRequest dataRequest);
    public DataResponse getMaterialCount(DataRequest dataRequest);
    public DataResponse getBatchMaterial(DataRequest dataRequest);
}
