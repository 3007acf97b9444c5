/*
 * Converts between WeChat-style XML and fastjson JSONObject. toJSONObject parses with a DOM
 * builder and walks the tree recursively via childrenToJSONObject and hasChildElement. toString
 * goes the other way through appendElement and escape. Attributes are ignored when reading and
 * never written.
 */
package kr.soltadex.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.Collection;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML 与 fastjson JSONObject 互转（微信消息格式：根元素下一层层子元素，无属性）
 */
public class XML {

    /**
     * 解析 xml，返回根元素的子元素：叶子元素为字符串，含子元素的为 JSONObject，同名兄弟元素合并为 JSONArray。
     * 如 {@code <xml><MsgType><![CDATA[event]]></MsgType></xml>} 得到 {"MsgType":"event"}。
     *
     * @throws IllegalArgumentException xml 为空或不合法
     */
    public static JSONObject toJSONObject(String xml) {
        if (StringUtils.isNull(xml)) {
            throw new IllegalArgumentException("xml不能为空");
        }
        Document document;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // 禁止 DTD 与外部实体，防 XXE
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            document = db.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            // Parser errors, including a rejected DOCTYPE, are rethrown as
            // IllegalArgumentException with the cause kept.
            throw new IllegalArgumentException("xml解析失败:" + e.getMessage(), e);
        }
        // The root element's own name is dropped, and only its children become keys.
        return childrenToJSONObject(document.getDocumentElement());
    }

    /**
     * 把 JSONObject 写成 {@code <tagName>..</tagName>}：每个键一个子元素，JSONObject 值写成嵌套元素，
     * 数组值写成多个同名元素，null 写成空元素；文本做 xml 转义。
     */
    public static String toString(JSONObject json, String tagName) {
        StringBuilder sb = new StringBuilder();
        appendElement(sb, tagName, json);
        return sb.toString();
    }

    private static JSONObject childrenToJSONObject(Element element) {
        // Passing true keeps keys in document order (LinkedHashMap), which toString reproduces
        // when writing the object back out.
        JSONObject jo = new JSONObject(true);
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            // Text, comments and CDATA lying directly beside child elements are skipped, so mixed
            // content loses its loose text.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element) node;
            // A leaf's getTextContent unwraps CDATA and keeps surrounding whitespace, e.g. <a> x
            // </a> gives " x ". An empty leaf gives "", not null.
            Object value = hasChildElement(child) ? childrenToJSONObject(child) : child.getTextContent();
            String name = child.getTagName();
            // For duplicate names, the first value is stored plainly, the second turns it into an
            // array of both, and later ones append. For example, <a>1</a><a>2</a><a>3</a> gives
            // "a":["1","2","3"].
            Object exist = jo.get(name);
            if (exist == null) {
                jo.put(name, value);
            } else if (exist instanceof JSONArray) {
                ((JSONArray) exist).add(value);
            } else {
                JSONArray array = new JSONArray();
                array.add(exist);
                array.add(value);
                jo.put(name, array);
            }
        }
        return jo;
    }

    private static boolean hasChildElement(Element element) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    private static void appendElement(StringBuilder sb, String name, Object value) {
        // A collection, including a JSONArray, emits one element per item under the same name with
        // no wrapper, mirroring the duplicate handling when reading.
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                appendElement(sb, name, item);
            }
            return;
        }
        sb.append('<').append(name).append('>');
        // Map entries recurse in the map's iteration order, and their keys are used as tag names
        // as they are.
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                appendElement(sb, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value != null) {
            // Text is escaped rather than wrapped in CDATA, and a null value produces an empty
            // element such as <a></a>.
            sb.append(escape(value.toString()));
        }
        sb.append("</").append(name).append('>');
    }

    /**
     * Only &, < and > are replaced, and quotes stay as they are, since no attributes are ever
     * written.
     */
    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
