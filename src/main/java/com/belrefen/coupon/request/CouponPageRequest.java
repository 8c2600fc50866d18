package com.belrefen.coupon.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.coupon.model.CouponInfo;
import com.belrefen.util.http.ResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的优惠券, 分页 (members/getMyCoupons; type 0:可用, 10:已失效)
 */
public class CouponPageRequest extends JsonApiRequest {

    private final String apiName = "getMyCoupons";
    private int type;
    private int page;
    private List<CouponInfo> coupons;

    public CouponPageRequest(ResponseCallback callback, short code, int type, int page) {
        super(callback, code);
        this.type = type;
        this.page = page;
    }

    @Override
    protected Map<String, String> buildParams() {
        url = ApiUrls.membersUrl + apiName;
        Map<String, String> map = new ArrayMap<>();
        map.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
        map.put("type", String.valueOf(type));
        map.put("page_num", String.valueOf(page));
        // The token key is derived from the api name, as in the other coupon requests.
        setTokenKey(apiName);
        return map;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        coupons = parseCoupons(data);
    }

    /** data.list[] → 券列表; 空列表返回 null */
    static List<CouponInfo> parseCoupons(String data) throws JSONException {
        // Empty data or a missing or empty list gives null, not an empty list.
        if (StringUtil.isEmpty(data)) {
            return null;
        }
        JSONArray array = new JSONObject(data).optJSONArray("list");
        if (array == null || array.length() == 0) {
            return null;
        }
        List<CouponInfo> list = new ArrayList<CouponInfo>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Entries that are not objects are skipped. If every entry is skipped, the result is
            // an empty list rather than null.
            if (json != null) {
                list.add(new CouponInfo(json));
            }
        }
        return list;
    }

    /** 券列表, 无数据时为 null */
    public List<CouponInfo> getCoupons() {
        return coupons;
    }
}
