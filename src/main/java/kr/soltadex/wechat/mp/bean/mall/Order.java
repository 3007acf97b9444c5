/*
 * Top-level order record: id, creation and payment completion times, fee, transaction id, status,
 * and an OrderExtInfo with the nested details. Every field uses a boxed type, so a field left
 * unset is null instead of zero.
 */
package kr.soltadex.wechat.mp.bean.mall;

/**
 * 订单信息，微信好物圈导入订单接口 order_list 的元素。
 */
public class Order {

    private String order_id;
    private Long create_time;
    private Long pay_finish_time;
    private Integer fee;
    private String trans_id;
    private Integer status;
    /**
     * The nested details live here, so building an order means filling an OrderExtInfo and,
     * through it, its Express, Brand and Page beans.
     */
    private OrderExtInfo ext_info;

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public Long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Long create_time) {
        this.create_time = create_time;
    }

    public Long getPay_finish_time() {
        return pay_finish_time;
    }

    public void setPay_finish_time(Long pay_finish_time) {
        this.pay_finish_time = pay_finish_time;
    }

    public Integer getFee() {
        return fee;
    }

    public void setFee(Integer fee) {
        this.fee = fee;
    }

    public String getTrans_id() {
        return trans_id;
    }

    public void setTrans_id(String trans_id) {
        this.trans_id = trans_id;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public OrderExtInfo getExt_info() {
        return ext_info;
    }

    public void setExt_info(OrderExtInfo ext_info) {
        this.ext_info = ext_info;
    }
}
