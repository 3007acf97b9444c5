/*
 * Declares menu publishing and reading, which take a raw access_token and return plain strings
 * instead of a DataResponse.
 */
package kr.soltadex.wechat.service.mp;

import weixin.popular.bean.menu.MenuButtons;

public interface MenuService {

    //发布微信菜单
    public String publish(MenuButtons menu, String access_token);

    //获取微信号配置的菜单样式
    public String getMenu(String access_token);

}
