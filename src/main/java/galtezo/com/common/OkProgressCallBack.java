/*
 * Base OkHttp Callback that streams a response body into a new file under the external storage
 * /download/ directory and reports progress, success and failure to a subclass. The file name is
 * chosen from the download type when the response arrives. Progress is reported on the OkHttp
 * thread for each chunk written. Success, failure and the optional "downloading to" toast are
 * posted to a main-looper Handler.
 */
package galtezo.com.common;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import galtezo.com.utils.LogUtil;
import galtezo.com.utils.ToastUtil;

/**
 * okhttp下载进度回调
 *  OkHttpUtils.downLoadFile(mUrl, new OkProgressCallBack(downloadType) {
 *             @Override
 *             public void downloadProgress(long total, long current) {
 *   下载进度回调
 *             }
 *             @Override
 *             public void downloadSuccess(String fileName) {
 *   下载成功回调
 *             }
 *             @Override
 *             public void downloadFailed() {
 *   下载失败
 *             }
 *  });
 */

public abstract class OkProgressCallBack implements Callback {
    //下载文件名
    private String fileName="";
    //是否提示实际下载目录
    private boolean isShowToast = true;
    //下载类型：apk，图片
    private int mDownloadType;
    private Handler mDeliveryHandler;

    public OkProgressCallBack(int downloadType) {
        mDeliveryHandler=new Handler(Looper.getMainLooper());
        mDownloadType = downloadType;
    }

    /**
     * Passing false suppresses only the "downloading to" toast; failures raise no toast in this
     * class either way.
     */
    public OkProgressCallBack(int downloadType,boolean isShowToast) {
        this.isShowToast = isShowToast;
        mDeliveryHandler=new Handler(Looper.getMainLooper());
        mDownloadType = downloadType;
    }
    @Override
    public void onFailure(Call call, final IOException e) {
        LogUtil.e("====Http",e+"  onFailure");
            mDeliveryHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.e("=====download",e.toString());
                    downloadFailed();
                }
            });
    }

    @Override
    public void onResponse(Call call, Response response) {


            InputStream is = null;
            byte[] buf = new byte[2048];
            int len = 0;
            FileOutputStream fos = null;
            String savePath=Environment.getExternalStorageDirectory()+"/download/";

        // Type 1 gives a .png name and type 2 an .apk name, both stamped with the current
        // milliseconds, as in planets_<millis>.apk; other types leave fileName unchanged.
        if(mDownloadType==1){
            fileName="planets_"+System.currentTimeMillis()+".png";
        }else if(mDownloadType==2){
            fileName="planets_"+System.currentTimeMillis()+".apk";
        }


        final File file=new File(savePath+fileName);

            // The toast is posted before any bytes are read, so it shows even for a download that
            // then fails.
            mDeliveryHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(isShowToast)
                        ToastUtil.showToast("正在下载到："+ file.toString());
                }
            });

            try {
                //获取下载文件大小总长度
                long total = response.body().contentLength();
                // contentLength is -1 when the server sends no length, and that value is passed to
                // downloadProgress as total.
                LogUtil.d("=====download","total:"+total);
                //设置当前进度
                long current = 0;
                is = response.body().byteStream();
                // The status check runs after the stream is opened, so the stream is still closed
                // in finally for error statuses, and no file is created for a non-2xx reply.
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                fos = new FileOutputStream(file);
                // Each read takes up to 2048 bytes and current is the running byte count, e.g. a
                // 5000-byte body read in full buffers gives progress calls at 2048, 4096 and 5000.
                while ((len = is.read(buf)) != -1) {
                    //累加进度，给进度条使用
                    current += len;
                    fos.write(buf, 0, len);
                    LogUtil.e("=====download","current:"+current);
                    //下载进度回调
                    downloadProgress(total, current);
                }
                fos.flush();
                //下载完成回调

                try {

                    // fileName is read when the posted task runs, after this response has set it.
                    mDeliveryHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadSuccess(fileName);
                        }
                    });
                    }catch (Exception e) {
                    LogUtil.e("====Http", e + "  handler异常");
                    downloadFailed();
                }

            } catch (IOException e) {
                LogUtil.e("=====download1", e.toString());
                // Any IOException from reading, writing or the status check becomes one posted
                // downloadFailed call; a partly written file stays on disk.
                mDeliveryHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadFailed();
                    }
                });
            } finally {
                // Errors while closing are only logged and never change the reported outcome.
                try {
                    if (is != null)
                        is.close();
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                    LogUtil.e("=====download",e.toString());
                }
            }

    }

    /**
     * 下载进度
     * @param total
     * @param current
     */
    public abstract void downloadProgress(long total, long current);

    /**
     * 下载成功调用的方法
     * @param fileName 下载文件的名字
     */
    public abstract void downloadSuccess(String fileName);

    /**
     * 下载失败调用的方法
     */
    public abstract void downloadFailed();



}
