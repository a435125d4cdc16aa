/*
 * Base OkHttp Callback that carries a request's URL, parameters and optional image list, and turns
 * the JSON reply into the subclass's type argument. OkHttpUtils reads mUrl and dataMap to build
 * the request, then passes this object to enqueue. OkHttp calls onFailure or onResponse on its own
 * thread, and both post their work to a main-looper Handler, so onSuccessCallBack and
 * onFailCallback normally run on the UI thread. Subclasses must supply a concrete type argument,
 * because the target type is read from the generic superclass when the reply is parsed.
 */
package galtezo.com.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import galtezo.com.bean.BaseBean;
import galtezo.com.utils.LogUtil;
import galtezo.com.utils.ToastUtil;

/**
 * 封装okhttp回调
 *  public class SomeBean extends BaseBean{
 *  }
 *
 *  OkHttpUtils.get/post(new OkHttpCallBack<SomeBean>(mContext,mUrl,mParamsMap){
 *
 *      @Override
 *      public void onSuccessCallBack(SomeBean someBean) {
 *              处理请求成功
 *      }
 *
 *      @Override
 *      public void onFailCallback(Exception e, String msg) {
 *              处理请求失败
 *      }
 *  });
 * 参数说明：
 * mContext：请求所在的context
 * mUrl：请求路径
 * mParamsMap：请求参数
 */

public abstract class OkHttpCallBack<T> implements Callback{

    private Context mContext;
    private Handler mDeliveryHandler;
    /**
     * Defaults to true, so only the constructors taking a flag can silence the failure toast.
     */
    private boolean mIsShowToast=true;
     public String mUrl;
    public Map<String,String> dataMap;
    public List<String> imgUrls;

    public OkHttpCallBack(Context mContext, String mUrl, Map dataMap){
        this.mUrl=mUrl;
        this.dataMap = dataMap;
        this.mContext=mContext;
        // The handler is bound to the main looper whichever thread builds the callback.
        mDeliveryHandler=new Handler(Looper.getMainLooper());

    }
    public OkHttpCallBack(Context mContext, String mUrl, Map dataMap,List<String> imgUrls,boolean mIsShowToast){
        this.mUrl=mUrl;
        this.dataMap = dataMap;
        this.mContext=mContext;
        this.imgUrls = imgUrls;
        this.mIsShowToast=mIsShowToast;
        mDeliveryHandler=new Handler(Looper.getMainLooper());

    }

    public OkHttpCallBack(Context mContext, String mUrl, Map dataMap,boolean mIsShowToast){
        this.mUrl=mUrl;
        this.dataMap = dataMap;
        this.mContext=mContext;
        this.mIsShowToast=mIsShowToast;
        mDeliveryHandler=new Handler(Looper.getMainLooper());

    }

    @Override
    public void onFailure(Call call, final IOException e) {

        LogUtil.i("====Http failure","url: "+mUrl+"   e: "+ e+"  请求异常");

        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mIsShowToast)
                ToastUtil.showToast("网络请求失败");
                onFailCallback(e,"请求异常");
            }
        });
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        // The body is read in full before the status check; a non-2xx status is then routed
        // through onFailure, e.g. a 404 becomes IOException "HTTP 404" with the same toast and
        // failure callback.
        final String result=  response.body().string();
        if (!response.isSuccessful()) {
            onFailure(call, new IOException("HTTP " + response.code()));
            return;
        }
        try
        {
            mDeliveryHandler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    sendSuccessCallBack(result);
                }
            });

        }
        catch (Exception e)
        {
            LogUtil.i("====Http",e+"  handler异常");
            onFailCallback(e,"handler异常");

        }
    }

    private void sendSuccessCallBack(String response) {

        LogUtil.i("====http data ==>","url: "+mUrl+"  response: "+response);

        // Any exception from resolving the type, parsing, casting or running onSuccessCallBack
        // itself is reported through onFailCallback with its text.
        try
        {
            // Works only when this object is a subclass such as new
            // OkHttpCallBack<SomeBean>(...){}; the first type argument, SomeBean, is what Gson
            // parses into, and T is expected to extend BaseBean.
            Type typeToken= ((ParameterizedType)this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            Object obj=new Gson().fromJson(response,typeToken);
            int code=((BaseBean)obj).code;

            if (obj!=null)
            {
                onSuccessCallBack((T) obj);

            }else {

                onFailCallback(null,"解析失败");

                LogUtil.i("====http null",response+"  解析对象为null");
 }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.i("====http error",e+response+"  解析异常或处理数据发生错误");
            onFailCallback(e,e.toString()+"");
        }
    }

    public abstract void onSuccessCallBack(T bean);



    public abstract void onFailCallback(Exception e,String msg);
}
