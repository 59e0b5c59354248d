/*
 * Runs log housekeeping and remote log collection in the init flow. process first wipes the
 * livesdklog directory under filesDir whenever the stored date differs from today. When the
 * entry_msgbox switch is on, it then requests message-box entries newer than the stored sequence
 * number. Each type-1 entry makes handleMessage zip the .txt logs and upload them to the URL
 * carried in the message, deleting the zip afterwards. The next flow step does not depend on the
 * request's result.
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.http.HttpClient;
import com.tencent.estv.http.HttpUploadFileTask;
import com.tencent.estv.http.gson.reflect.TypeToken;
import com.tencent.estv.ves.httprequest.BaseResult;
import com.tencent.estv.livesdk.httprequest.EntryMessageBoxRequest;
import com.tencent.estv.ves.httprequest.bean.BaseResp;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.livesdk.pluginproc.bean.EntryMessageBoxBean;
import com.tencent.estv.livesdk.utils.ESTUtil;
import com.tencent.estv.ves.utils.FileUtils;
import com.tencent.estv.livesdk.utils.SPUtils;
import com.tencent.tga.tlog.TLog;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * EntryMessageBoxTask
 */
public class EntryMessageBoxTask extends FlowTask<InitData> {

    private static final String TAG = "livesdk_EntryMessageBoxTask";
    private final Context mContext;

    public EntryMessageBoxTask(final Context context) {
        mContext = context;
    }

    /**
     * Collects the .txt files under filesDir/livesdklog and zips them into LiveSdkLogFiles.zip in
     * the same directory. It then uploads the zip with identity query parameters taken from
     * initData.initParamBean. Any exception, such as bad JSON in messageContent, is logged and
     * swallowed.
     */
    private void handleMessage(final InitData initData, EntryMessageBoxBean.MessageBean messageBean) {
        try {
            String livesdkpath = mContext.getFilesDir() + "/livesdklog";
            File file = new File(livesdkpath);
            // With no log directory there is nothing to upload, so the message is dropped apart
            // from the log line.
            if (!file.exists() || !file.isDirectory()) {
                TLog.i(TAG, "livesdklog file is not exits, path: " + file.getPath());
                return;
            }
            String[] list = file.list();
            if (list == null) {
                TLog.e(TAG, "the current path does not contain any files");
                return;
            }
            // Rewrites the list in place so it keeps its length: names containing ".txt" become
            // absolute paths and all others become empty strings. For example, [a.txt,
            // LiveSdkLogFiles.zip] becomes [<dir>/a.txt, ""]. The match is a substring test, so a
            // name like x.txt.bak is also taken.
            for (int i = 0; i < list.length; i++) {
                if (list[i].contains(".txt")) {
                    list[i] = mContext.getFilesDir() + "/livesdklog/" + list[i];
                } else {
                    list[i] = "";
                }
            }

            JSONObject jsonObject = new JSONObject(messageBean.messageContent);
            // optString yields an empty string for a missing key, so a message without upload_key
            // still builds a URL with an empty upload_key value.
            String upload_url = jsonObject.optString("upload_url");
            String upload_key = jsonObject.optString("upload_key");
            // upload_url is expected to be percent-encoded and is decoded once here, so a%2Fb
            // becomes a/b. upload_key is appended exactly as received.
            upload_url = URLDecoder.decode(upload_url, "UTF-8");
            StringBuilder sb = new StringBuilder();
            sb.append(upload_url);
            sb.append("?");
            sb.append("upload_key=").append(upload_key);
            sb.append("&app_type=6");
            sb.append("&client_type=1");
            sb.append("&userid=").append(initData.initParamBean.gameUid);
            sb.append("&openid=").append(initData.initParamBean.openId);
            sb.append("&area=").append(initData.initParamBean.areaId);
            sb.append("&partition=").append(initData.initParamBean.partition);
            sb.append("&platid=1");
            // msdkParams is the only appended value that gets URL-encoded. URLEncoder.encode
            // throws on null, and the outer catch turns that into a logged failure.
            sb.append("&msdk_params=").append(URLEncoder.encode(initData.initParamBean.msdkParams, "UTF-8"));
            // The same zip path is used for every message, so a second type-1 message in one batch
            // writes the archive again at this location.
            String path = mContext.getFilesDir() + "/livesdklog/LiveSdkLogFiles.zip";
            FileUtils.zipFiles(Arrays.asList(list), path);

            // The zip is removed in both callbacks, so no archive lingers whether the upload
            // worked or not. A failed delete is only logged.
            HttpClient.getInstance().upload(sb.toString(), path, new HttpUploadFileTask.HttpUploadFileCallback() {
                @Override
                public void onFail(int code, String msg) {
                    TLog.i(TAG, "upload log file failed, code: " + code + " message: " + msg);
                    //文件上传失败，也删除文件
                    File file = new File(path);
                    if (file.exists()) {
                        if (!file.delete()) {
                            TLog.i(TAG, "upload file failed and delete failed");
                        }
                    }
                }

                @Override
                public void onSuccess() {
                    TLog.i(TAG, "upload log file success");
                    //文件上传成功后，删除LiveSdkLogFiles.zip
                    File file = new File(path);
                    if (file.exists()) {
                        if (!file.delete()) {
                            TLog.i(TAG, "upload file success but delete failed");
                        }
                    }
                }
            });
        } catch (Exception e) {
            TLog.e(TAG, "handling message occurred, error: " + e);
        }
    }

    @Override
    public void process(final InitData initData, final FlowTaskDispatcher<InitData> dispatcher) {

        TLog.i(TAG, "process entry message task");
        final Date date = new Date();
        // The date is formatted as yyyy-MM-dd with a fixed locale, so the stored string compares
        // consistently across runs.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String format = simpleDateFormat.format(date);
        String logFileDate = SPUtils.SPGetString(mContext, "log_file_data", "");
        // On first run the stored value defaults to an empty string, which never equals a
        // formatted date. So the directory is wiped and today's date saved, and the next wipe
        // waits until the date changes.
        if (!TextUtils.equals(format, logFileDate)) {
            //localdate does not same to current date, delete log files
            TLog.i(TAG, "prepare to delete files not from today");
            if (!FileUtils.deleteDir(mContext.getFilesDir() + "/livesdklog")) {
                TLog.i(TAG, "failed to delete files not from today");
            }
            SPUtils.SPSaveString(mContext, "log_file_data", format);
        }
        final boolean entry_msg = ESTUtil.getSwitch(initData.authInfo, "entry_msgbox");
        if (entry_msg) {
            // The sequence defaults to 0 when nothing is stored. It is read here and written back
            // in onResult under the same key.
            long seq = SPUtils.SPGetLong(mContext, "messgebox_seq", 0);
            new EntryMessageBoxRequest<EntryMessageBoxBean>(seq)
                    .doRequest(new TypeToken<BaseResp<EntryMessageBoxBean>>() {
                            }.getType(), new BaseResult<EntryMessageBoxBean>() {
                                @Override
                                public void onResult(EntryMessageBoxBean data) {
                                    TLog.i(TAG, "request pull_entry_msgbox success, data: " + data.toString());
                                    // An empty batch returns before the sequence is saved, so the
                                    // stored seq only moves forward when messages arrive.
                                    if (data.messageList.isEmpty()) {
                                        return;
                                    }
                                    SPUtils.SPSaveLong(mContext, "messgebox_seq", data.seq);
                                    for (int i = 0; i < data.messageList.size(); i++) {
                                        EntryMessageBoxBean.MessageBean messageBean = data.messageList.get(i);
                                        // Only type 1 triggers a log upload; entries of any other
                                        // type are skipped.
                                        if (messageBean.messageType == 1) {
                                            handleMessage(initData, messageBean);
                                        }
                                    }
                                }

                                @Override
                                public void onError(int code, String errorMsg) {
                                    TLog.e(TAG, "request pull_entry_msgbox failed, error code: " + code + ", errorMsg: " + errorMsg);
                                }
                            });
        }
        // Called after the request is issued, whether or not the switch is on, so a disabled
        // switch or a failed message request never stops the flow here.
        dispatcher.next();
    }
}
