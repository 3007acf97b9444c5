package kr.soltadex.common.util;

import java.util.Map;

/**
 * xml 解析为 Map
 */
public class XMLUtil {

    /**
     * 解析 xml，返回根元素的子元素（规则同 {@link XML#toJSONObject(String)}：叶子为字符串，
     * 含子元素的为嵌套 Map，同名兄弟元素为 List）；xml 为空时返回 null。
     *
     * @throws IllegalArgumentException xml 不合法
     */
    public static Map<String, Object> doXMLParse(String strxml) {
        if (StringUtils.isNull(strxml)) {
            return null;
        }
        return XML.toJSONObject(strxml);
    }
}
