/*
 * Pages through the invited friends of the current student. buildParams sets the members endpoint,
 * token key and parameters. parseData then fills the records list and the two counters from the
 * returned data, and the getters read them after the callback.
 */
package com.belrefen.coupon.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.coupon.model.FriendRecord;
import com.belrefen.util.http.ResponseCallback;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我邀请的好友 (members/getMyBole), 分页; 回复 data.list[] 为 {@link FriendRecord},
 * data.exchange_count 可兑换的次数, data.missing_count 还差几位好友可兑换
 */
public class BenefactorListRequest extends JsonApiRequest {

    /**
     * Used both as the URL suffix and as the token key, so the two always match.
     */
    private final String apiName = "getMyBole";
    private int page;
    private ArrayList<FriendRecord> records;
    private int exchangeCount;
    private int missingCount;

    public BenefactorListRequest(ResponseCallback callback, int page, short code) {
        super(callback, code);
        this.page = page;
    }

    @Override
    protected Map<String, String> buildParams() {
        // The url field is set here rather than in the constructor, so it is fixed only when the
        // request builds its parameters.
        url = ApiUrls.membersUrl + apiName;
        Map<String, String> map = new ArrayMap<>();
        map.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
        map.put("page_num", String.valueOf(page));
        setTokenKey(apiName);
        return map;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        // The list is replaced before the empty check, so after a parse getRecords is non-null
        // even for empty data; the two counts then keep 0.
        records = new ArrayList<FriendRecord>();
        if (StringUtil.isEmpty(data)) {
            return;
        }
        JSONObject json = new JSONObject(data);
        exchangeCount = json.optInt("exchange_count");
        missingCount = json.optInt("missing_count");
        // Items that are not JSON objects are skipped, so the record count can be less than the
        // array length.
        JSONArray array = json.optJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    records.add(new FriendRecord(item));
                }
            }
        }
    }

    public ArrayList<FriendRecord> getRecords() {
        return records;
    }

    public int getExchangeCount() {
        return exchangeCount;
    }

    public int getMissingCount() {
        return missingCount;
    }
}
