/*
 * Requests the opening ad for one ad type and keeps at most one ad stored in the "ad" preferences,
 * together with a downloaded copy of its image. buildParams runs before the request and loads the
 * stored ad into cachedAd, so that parseData can compare the server's first ad against it. A
 * different ad triggers an image download into the "ads" disk cache and replaces the stored ad. A
 * list with no ads clears the store. The public cachedAd field holds the outcome after parsing.
 */
package com.belrefen.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.FileUtil;
import com.belrefen.common.util.StringUtil;
import com.belrefen.common.util.Md5Util;
import com.belrefen.util.http.HttpClient;
import com.belrefen.util.http.ResponseCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开屏广告加载
 */
public class OpeningAdLoader extends JsonApiRequest {

    // 广告类别
    private int adType;
    /**
     * Null when nothing usable is stored, or after a response that carried no ads.
     */
    public AdInfo cachedAd;

    private Context context;

    public OpeningAdLoader(ResponseCallback callback, Context context, int adType,
                           short requestCode) {
        super(callback, requestCode);
        this.url = ApiUrls.indexUrl + "openingAd";
        this.adType = adType;
        this.context = context;
        setHttpMethod(1);
    }

    @Override
    protected Map<String, String> buildParams() {
        // Loaded here, before the request goes out, so that parseData has the previous ad to
        // compare with.
        cachedAd = loadCachedAd();
        Map<String, String> map = new ArrayMap<String, String>();
        map.put("ad_type", adType + "");
        setTokenKey("openingAd");
        return map;
    }

    private File createCacheFile(){
        File cacheDir = FileUtil.getDiskCacheDir(context, "ads");
        // A random UUID hashed with MD5 gives each download its own file name in the cache
        // directory.
        String fileName = Md5Util.md5(UUID.randomUUID().toString());
        File file = new File(cacheDir, fileName);
        return file;
    }

    @Override
    protected void parseData(String response) throws JSONException {
        // An empty body returns early and leaves both cachedAd and the stored ad unchanged.
        if (StringUtil.isEmpty(response)) {
            return;
        }
        JSONObject json = new JSONObject(response);
        JSONArray ads = json.optJSONArray("list");
        ArrayList<AdInfo> list = null;
        if (null != ads && ads.length() > 0) {
            list = new ArrayList<AdInfo>();
            for (int i = 0; i < ads.length(); i++) {
                list.add(parseAd(ads.getJSONObject(i)));
            }
        }

        AdInfo ad = null;
        // Only the first ad in the list is used; any others are parsed and then dropped.
        if (list != null && list.size() > 0) {
            ad = list.get(0);
        }
        if(null != ad){
            // An equal ad (same url and pic) keeps the existing entry and its image, so no
            // download happens.
            if(!ad.equals(cachedAd)){
                File image = createCacheFile();
                HttpClient httpClient = new HttpClient();
                boolean result = httpClient.download(ad.getPic(), image, null);
                // If the download fails, the ad is still saved but with no image path, so a later
                // loadCachedAd finds no file and returns null. Meanwhile cachedAd points to it
                // with available left false.
                if(result){
                    ad.setAvailable(true);
                    ad.setPath(image.getAbsolutePath());
                }
                saveAd(ad);
                cachedAd = ad;
            }
        } else {
            // No ads in the response clears both this field and every key in the "ad" preferences.
            cachedAd = null;
            saveAd((AdInfo) null);
        }
    }

    /**
     * Missing keys fall back to the optX defaults (an empty string, 0 or false), and isurl counts
     * as true only when it equals 1. The path and available fields are left unset.
     */
    AdInfo parseAd(JSONObject json) {
        if (null == json) {
            return null;
        }
        AdInfo ad = new AdInfo();
        ad.setFid(json.optInt("fid"));
        ad.setUrl(json.optString("url"));
        ad.setTitle(json.optString("title"));
        ad.setPic(json.optString("pic_url"));
        ad.setIsUrl(json.optInt("isurl") == 1);
        ad.setShareContent(json.optString("summary"));
        return ad;
    }

    void saveAd(AdInfo ad) {
        SharedPreferences sp = context.getSharedPreferences("ad", 0);
        if (null == ad) {
            // With "url" gone, loadCachedAd returns null afterwards. commit writes synchronously.
            sp.edit().clear().commit();
            return;
        }
        sp.edit().putString("url", ad.getUrl()).putInt("fid", ad.getFid()).putString("title", ad.getTitle())
                .putString("pic", ad.getPic())
                .putString("path", ad.getPath())
                .putBoolean("isUrl", ad.isUrl())
                .putString("shareContent", ad.getShareContent())
                .commit();
    }

    /**
     * Returns the stored ad only when the "url" key exists and its saved image file is still on
     * disk. Otherwise it returns null, so a deleted image makes the next differing response
     * download again.
     */
    AdInfo loadCachedAd() {
        SharedPreferences sp = context.getSharedPreferences("ad", 0);
        AdInfo ad = null;
        if (sp.contains("url")) {
            ad = new AdInfo();
            ad.setUrl(sp.getString("url", ""));
            ad.setFid(sp.getInt("fid", 0));
            ad.setTitle(sp.getString("title", null));
            ad.setPic(sp.getString("pic", ""));
            ad.setPath(sp.getString("path", ""));
            ad.setIsUrl(sp.getBoolean("isUrl", false));
            ad.setShareContent(sp.getString("shareContent",""));
            File imageFile = new File(ad.getPath());
            ad.setAvailable(imageFile.exists());
            if(ad.isAvailable()){
                return ad;
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

}
