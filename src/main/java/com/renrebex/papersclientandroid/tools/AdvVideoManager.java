/*
 * Downloads an advertisement's file from its URL into a fixed SD card folder using xUtils
 * HttpUtils. Only once the download succeeds does it record the local path on the Advertisement
 * and register it through Advertisement.addAdv. fileIsExists(String) checks for a downloaded file
 * in the same folder.
 */
package com.renrebex.papersclientandroid.tools;

import com.renrebex.papersclientandroid.modle.Advertisement;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class AdvVideoManager {

  public static final String SD_PATH = "/sdcard/zhiqu/";

  public static void downloadAdvertisement(Advertisement adv, String fileName) {
    HttpUtils http = new HttpUtils();
    http.download(adv.getUrl(), SD_PATH + fileName, true, true,
        new RequestCallBack<File>() {

          @Override
          public void onStart() {
          }

          @Override
          public void onLoading(long total, long current, boolean isUploading) {
          }

          @Override
          public void onSuccess(ResponseInfo<File> responseInfo) {
            // The stored path is the same one the download wrote to and the one
            // fileIsExists(fileName) builds, so later checks find the file.
            adv.setSdUrl(SD_PATH + fileName);
            Advertisement.addAdv(adv);
          }

          @Override
          public void onFailure(HttpException error, String msg) {
          }
        });

  }

  public static void fileIsExists(String fileName, String url) {
    File file = new File(SD_PATH + fileName);
    if (!file.exists()) {
    }
  }

  public static boolean fileIsExists(String fileName) {
    File file = new File(SD_PATH + fileName);
    return file.exists();
  }

}
