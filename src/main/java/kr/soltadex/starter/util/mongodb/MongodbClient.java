/*
 * Gives raw collection access by name on top of a MongoTemplate. findOne fetches the first
 * document matching a DBObject query and converts it to a fastjson JSONObject. updates applies one
 * $set of the given fields to every matching document. The conversion walks the document
 * recursively, turning ObjectId into its hex string and nested lists, documents and maps into
 * JSONArray and JSONObject, so callers see only plain JSON values.
 */
package kr.soltadex.starter.util.mongodb;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * MongoTemplate 之上的集合读写：按集合名查一条记录为 JSONObject、按条件批量 $set 更新。
 */
public class MongodbClient {

    private final MongoTemplate mongoTemplate;

    public MongodbClient(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public MongoTemplate getMongoTemplate() {
        return mongoTemplate;
    }

    /**
     * 查询集合中符合条件的第一条记录，没有时返回null；ObjectId 转为十六进制字符串。
     */
    public JSONObject findOne(String collection, DBObject query) {
        DBObject found = mongoTemplate.getCollection(collection).findOne(query);
        return found == null ? null : toJSONObject(found);
    }

    /**
     * 对集合中所有符合条件的记录 $set 给定字段。
     */
    public void updates(String collection, DBObject query, DBObject item) {
        // $set changes only the listed fields and keeps the rest of each document. An empty query
        // matches every document in the collection.
        mongoTemplate.getCollection(collection).updateMulti(query, new BasicDBObject("$set", item));
    }

    private static JSONObject toJSONObject(DBObject dbObject) {
        JSONObject json = new JSONObject();
        for (String key : dbObject.keySet()) {
            json.put(key, toJSONValue(dbObject.get(key)));
        }
        return json;
    }

    /**
     * For example, {_id: ObjectId, refs: [ObjectId]} becomes {"_id": "<hex>", "refs": ["<hex>"]}.
     */
    private static Object toJSONValue(Object value) {
        if (value instanceof ObjectId) {
            return value.toString();
        }
        // List is tested before DBObject because BasicDBList is both; this order makes arrays come
        // out as JSONArray rather than an object keyed "0", "1" and so on.
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.add(toJSONValue(item));
            }
            return array;
        }
        if (value instanceof DBObject) {
            return toJSONObject((DBObject) value);
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJSONValue(entry.getValue()));
            }
            return json;
        }
        // Strings, numbers, dates, booleans and null pass through unchanged.
        return value;
    }
}
