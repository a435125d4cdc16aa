/*
 * Lazily created single holder of one OkHttpClient with one-minute connect, write and read
 * timeouts, through which every request here is sent asynchronously. get and post read the URL
 * path and parameters from the OkHttpCallBack itself, prefix the path with the fixed API base, and
 * enqueue with that same callback. downLoadFile takes a full URL and an OkProgressCallBack
 * instead. Callers use only the static methods and never see the instance.
 */
package galtezo.com.common;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import galtezo.com.utils.LogUtil;

/**
 * okhttp 封装类
 */
public class OkHttpUtils {
    // 唯一实例
    private static OkHttpUtils okHttpUtils;
    // okhttpclient
    private final OkHttpClient okHttpClient;

    private OkHttpUtils() {

        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .build();
    }

    private static OkHttpUtils getInstance() {
        if (okHttpUtils == null) {
            // Double-checked creation: the second null test inside the class lock keeps two
            // threads that both saw null from building two clients.
            synchronized (OkHttpUtils.class) {
                if (okHttpUtils == null) {
                    okHttpUtils = new OkHttpUtils();
                }
            }
        }
        return okHttpUtils;
    }
    /**
     * 封装的get请求
     *
     * @param okHttpCallBack
     */
    public static void get(OkHttpCallBack okHttpCallBack) {
        getInstance().getRequest(okHttpCallBack.mUrl, okHttpCallBack.dataMap, okHttpCallBack);
    }

    /*
    封装的post请求
     */
    public static void post(OkHttpCallBack okHttpCallBack)
    {
        getInstance().postRequest(okHttpCallBack.mUrl,okHttpCallBack.dataMap, okHttpCallBack);
    }

    /**
     * 下载文件
     *
     * @param url
     * @param okProgressCallBack
     */
    public static void downLoadFile(String url, OkProgressCallBack okProgressCallBack) {
        getInstance().downLoad(url, okProgressCallBack);
    }

    /**
     * 获取接口地址
     * @param path
     * @return
     */
    private String getRequestUrl(String path)
    {
        LogUtil.i("=====访问地址","http://api.example/"+path);
        return "http://api.example/"+path;

    }

    /**
     * 手动拼接的get请求
     *
     * @param path            路径
     * @param params          参数
     * @param okHttpCallBack
     */
    private void getRequest(String path, Map params, OkHttpCallBack okHttpCallBack) {

        List paramsList = new ArrayList<>();
        Request.Builder builder = new Request.Builder();

        // HttpUrl.parse returns null for a URL it cannot parse, so a path that breaks the URL
        // throws here before anything is enqueued.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(getRequestUrl(path)).newBuilder();

        if (params != null) {
            Iterator iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                // Entries with a null value are left out of the query, e.g. {page:"2", q:null}
                // gives ?page=2, and addQueryParameter percent-encodes the rest. Keys and values
                // are cast to String, so a map holding other types throws ClassCastException.
                if (null != entry.getValue())
                    urlBuilder.addQueryParameter((String) entry.getKey(), (String) entry.getValue());
                paramsList.add(entry.getKey());
                LogUtil.i("====参数",entry.getKey()+"  "+entry.getValue());
            }
        }

        Request request = builder.url(urlBuilder.build())
                .get().build();
        okHttpClient.newCall(request).enqueue(okHttpCallBack);
    }

    /**
     * 手动拼接的post请求
     *
     * @param path            路径
     * @param params          参数
     * @param okHttpCallBack
     */
    private void postRequest(String path,Map params, OkHttpCallBack okHttpCallBack)
    {
        String paramsJson ="";
        RequestBody body;
        if(params!=null){

            // The whole map becomes one JSON object body, e.g. {"id":"5"}; with a null map the
            // body is an empty string, not {}.
            paramsJson =new Gson(). toJson(params);

        }

        LogUtil.i("====参数",paramsJson);

        // The media type carries no charset, so OkHttp encodes the string as UTF-8.
        body = RequestBody.create(MediaType.parse("application/json"), paramsJson);

        Request request = getPostRequest(body,path);
        okHttpClient.newCall(request).enqueue(okHttpCallBack);
    }

    /**
     * 封装的okhttp post请求

     * @param body
     * @return
     */
    private Request getPostRequest(RequestBody body,String path) {
        return new Request.Builder()
                .url(getRequestUrl(path))
                .post(body)
                .build();
    }

    /**
     * 封装的okhttp ，下载请求
     *
     * @param url
     * @param okProgressCallBack
     */
    private void downLoad(String url, OkProgressCallBack okProgressCallBack) {
        // An empty or null URL returns silently, so the callback gets neither success nor failure.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Request request = new Request.Builder()
                .url(url)
                .build();
        okHttpClient.newCall(request).enqueue(okProgressCallBack);
    }

}
