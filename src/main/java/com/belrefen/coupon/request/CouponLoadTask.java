/*
 * Fetches the coupon activity list for the current student. buildParams sets the members endpoint,
 * token key and student id, and parseData turns data.list into CouponDetail objects that
 * getCoupons returns.
 */
package com.belrefen.coupon.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.coupon.model.CouponDetail;
import com.belrefen.util.http.ResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取优惠活动列表 (members/getCouponActivity), 回复 data.list[] 为 {@link CouponDetail}
 */
public class CouponLoadTask extends JsonApiRequest {

    private final String apiName = "getCouponActivity";
    private List<CouponDetail> coupons;

    public CouponLoadTask(ResponseCallback callback, short code) {
        super(callback, code);
    }

    @Override
    protected Map<String, String> buildParams() {
        url = ApiUrls.membersUrl + apiName;
        Map<String, String> map = new ArrayMap<>();
        map.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
        setTokenKey(apiName);
        return map;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        // Built in a local list and stored only at the end, so a JSONException from an unreadable
        // body leaves coupons as it was, null if never loaded.
        List<CouponDetail> list = new ArrayList<CouponDetail>();
        if (!StringUtil.isEmpty(data)) {
            // A missing or non-array list gives an empty list; entries that are not objects are
            // skipped.
            JSONArray array = new JSONObject(data).optJSONArray("list");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.optJSONObject(i);
                    if (json != null) {
                        list.add(new CouponDetail(json));
                    }
                }
            }
        }
        coupons = list;
    }

    /** 活动列表, 未取得时为 null (取得的空列表不为 null) */
    public List<CouponDetail> getCoupons() {
        return coupons;
    }
}
