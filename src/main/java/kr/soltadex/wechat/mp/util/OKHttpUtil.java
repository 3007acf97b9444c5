/*
 * Sends HTTP requests through one OkHttp client with 60-second connect and read timeouts, and
 * parses each reply as a fastjson object. All three methods follow the same path: build the
 * request, execute it synchronously, read the body as text, log the URL and elapsed time, then
 * parse only if a response arrived with a 2xx status. Failures are logged and turned into a null
 * result instead of being thrown.
 */
package kr.soltadex.wechat.mp.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class OKHttpUtil {
	private final static Logger log = LogManager.getLogger(OKHttpUtil.class);
	private final OkHttpClient CLIENT = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	public static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");

	public JSONObject jsonPost(JSONObject param, String requestUrl) {
		String s = param.toJSONString();
		Request req = new Request.Builder().url(requestUrl).post(RequestBody.create(JSON, s)).build();
		Response httpresponse = null;
		String res = "";
		Stopwatch started = Stopwatch.createStarted();
		try {
			httpresponse = CLIENT.newCall(req).execute();
			// Any exception from the call or from reading the body is caught below and leaves
			// httpresponse null or res empty, so the method returns null rather than throwing.
			res = httpresponse.body().string();
		} catch (Exception e) {
			log.error("---- 请求失败!", e);
		}
		long elapsed = started.elapsed(TimeUnit.MILLISECONDS);
		log.info("---| url:" + requestUrl + ",   param:" + param + ",   string response:" + res + ",   耗时:" + elapsed);
		JSONObject result = null;
		// A non-2xx reply yields null even when its body is valid JSON, and a body that fails to
		// parse also yields null.
		if (Objects.nonNull(httpresponse) && httpresponse.isSuccessful()) {
			try {
				result = JSONObject.parseObject(res);
			} catch (Exception e) {
				log.info("--- 获取返回值失败", e);
			}
		}
		return result;
	}

	public JSONObject get(String url) {
		long start = System.currentTimeMillis();
		// A request built without a method is sent as a GET.
		Request req = new Request.Builder().url(url).build();
		Response resp = null;
		String res = "";
		try {
			resp = CLIENT.newCall(req).execute();
			res = resp.body().string();
		} catch (Exception e) {
			log.error("---- 请求失败!", e);
		}
		long end = System.currentTimeMillis();
		log.info("---| get url:" + url + "     response:" + res + "   耗时:" + (end - start));
		JSONObject result = null;
		if (Objects.nonNull(resp) && resp.isSuccessful()) {
			try {
				result = JSONObject.parseObject(res);
			} catch (Exception e) {
				log.info("--- 获取返回值失败", e);
			}
		}
		return result;
	}

	/**
	 * 以表单字段 jsonObject 提交参数
	 */
	public JSONObject formPost(JSONObject param, String requestUrl) {
		FormBody.Builder builder = new FormBody.Builder();
		// fastjson's toString gives the JSON text, so the server receives one URL-encoded field
		// holding the whole object rather than one field per key.
		builder.add("jsonObject", param.toString());
		FormBody body = builder.build();
		Request req = new Request.Builder().url(requestUrl).post(body).build();
		Response httpresponse = null;
		String res = "";
		Stopwatch started = Stopwatch.createStarted();
		try {
			httpresponse = CLIENT.newCall(req).execute();
			res = httpresponse.body().string();
		} catch (Exception e) {
			log.error("---- 请求失败!", e);
		}
		long elapsed = started.elapsed(TimeUnit.MILLISECONDS);
		// Unlike jsonPost and get, this log line leaves out the response body.
		log.info("---| url:{},param:{},耗时:{}", requestUrl, param, elapsed);
		JSONObject result = null;
		if (Objects.nonNull(httpresponse) && httpresponse.isSuccessful()) {
			try {
				result = JSONObject.parseObject(res);
			} catch (Exception e) {
				log.info("--- 获取返回值失败", e);
			}
		}
		return result;
	}
}
