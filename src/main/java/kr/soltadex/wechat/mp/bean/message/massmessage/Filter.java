package kr.soltadex.wechat.mp.bean.message.massmessage;

/**
 * 群发消息的用户筛选器（is_to_all、group_id），只有一个 (boolean, String) 构造方法，
 * 因此 new Filter(true, null) 不会有歧义。
 */
public class Filter extends weixin.popular.bean.message.massmessage.Filter {

    public Filter(boolean is_to_all, String group_id) {
        super(is_to_all, group_id);
    }
}
