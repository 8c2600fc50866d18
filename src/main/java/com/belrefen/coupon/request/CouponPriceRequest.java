package com.belrefen.coupon.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.util.http.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单的优惠券情况 (order/getOrderCoupons): data.count 可用券的张数,
 * data.list[] 订单已使用的券 {user_coupons_id, yhmoney}
 */
public class CouponPriceRequest extends JsonApiRequest {

    private final String apiName = "getOrderCoupons";
    private String orderId;
    private int couponCount;
    private Map<Long, Double> prices;

    public CouponPriceRequest(ResponseCallback callback, short requestCode) {
        super(callback, requestCode);
    }

    /** 订单号 */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @Override
    protected Map<String, String> buildParams() {
        url = ApiUrls.orderUrl + apiName;
        Map<String, String> map = new ArrayMap<>();
        map.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
        if (!StringUtil.isEmpty(orderId)) {
            map.put("orderid", orderId);
        }
        setTokenKey(apiName);
        return map;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        // Empty data leaves the count at 0 and prices null.
        if (StringUtil.isEmpty(data)) {
            return;
        }
        JSONObject json = new JSONObject(data);
        // A missing count reads as 0.
        couponCount = json.optInt("count");
        JSONArray array = json.optJSONArray("list");
        // prices stays null when the list is absent or empty. Its shape, user_coupons_id to
        // amount, is what CouponListRequest.setSelected takes.
        if (array != null && array.length() > 0) {
            prices = new HashMap<Long, Double>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    // A missing id maps to 0 and a missing yhmoney to NaN. With duplicate ids, the
                    // later entry wins.
                    prices.put(item.optLong("user_coupons_id"), item.optDouble("yhmoney"));
                }
            }
        }
    }

    /** 可用券的张数 */
    public int getCouponCount() {
        return couponCount;
    }

    /** 订单已使用的券: user_coupons_id → 面额; 没有时为 null */
    public Map<Long, Double> getPrices() {
        return prices;
    }
}
