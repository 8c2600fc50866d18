package com.belrefen.coupon.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.coupon.model.CouponInfo;
import com.belrefen.util.http.ResponseCallback;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 订单可选的优惠券列表 (members/getMyCoupons, 带订单号 orderid), 已选中的券预先勾选
 */
public class CouponListRequest extends JsonApiRequest {

    /**
     * Same endpoint as CouponPageRequest. This one adds the order id and pre-checks coupons
     * already chosen for the order.
     */
    private final String apiName = "getMyCoupons";
    private int type;
    private int page;
    private String orderId;
    private Map<Long, Double> selected;
    private List<CouponInfo> coupons;

    public CouponListRequest(ResponseCallback callback, short code, int type, int page) {
        super(callback, code);
        this.type = type;
        this.page = page;
    }

    /** 订单号 */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /** 订单中已选的券: user_coupons_id → 面额 */
    public void setSelected(Map<Long, Double> selected) {
        this.selected = selected;
    }

    @Override
    protected Map<String, String> buildParams() {
        url = ApiUrls.membersUrl + apiName;
        Map<String, String> map = new ArrayMap<>();
        map.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
        map.put("type", String.valueOf(type));
        map.put("page_num", String.valueOf(page));
        // orderid is sent only when set and non-empty.
        if (!StringUtil.isEmpty(orderId)) {
            map.put("orderid", orderId);
        }
        setTokenKey(apiName);
        return map;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        // Uses the shared parser, so the list is null when the server returns no coupons.
        coupons = CouponPageRequest.parseCoupons(data);
        // With a selection map, every coupon's checked flag is overwritten, true or false. Without
        // one, the flags are left as parsed.
        if (coupons != null && selected != null) {
            for (CouponInfo info : coupons) {
                info.setChecked(selected.containsKey(info.getUserCouponsId()));
            }
        }
    }

    /** 券列表, 无数据时为 null */
    public List<CouponInfo> getCoupons() {
        return coupons;
    }
}
