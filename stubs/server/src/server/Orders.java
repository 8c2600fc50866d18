// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * coupons, invitations and order/* : coupons, orders and payment (com.belrefen.coupon.request.*,
 * com.belrefen.order.task.*). Coupons per user with dates and amounts, codes redeemable once, invite codes
 * (User.guid) and the friends who used them (benefactors), orders priced with their coupons, cancelled,
 * closed 30 minutes after they were placed unpaid, and paid only on the free and zero-after-coupon paths or
 * by a test's own call {@link #pay}. Paying adds the course to User.boughtCourses.
 */
public final class Orders {
    static final int PAGE = 5;
    static final long DAY = 24 * 3600L, CLOSE_AFTER = 1800L;
    /** Order states as OrderInfo reads them: 1 unpaid, 2 paid, 0 closed. */
    static final int CLOSED = 0, UNPAID = 1, PAID = 2;
    /** The order was completed without a payment (free course or zero after coupons); the app shows success. */
    static final int PAID_WITHOUT_PAYMENT = 11030013;

    private static final Map<StubServer, Orders> ALL = Collections.synchronizedMap(new WeakHashMap<>());

    private static final class Coupon {
        long id, start, end;
        int studentId, status; // 0 usable, 1 used
        String code, batch;
        double money;
        String lockedBy; // the unpaid order it is applied to
    }

    private static final class Bole {
        int id, owner, friend;
        String phone;
        long regdate;
        boolean used;
    }

    private static final class Order {
        int id, studentId, payType, status;
        String code, guid = "";
        JSONObject course;
        double price, payPrice, offset;
        long orderDate, modify;
        final List<Coupon> coupons = new ArrayList<>();
    }

    private final StubServer s;
    private final List<Coupon> coupons = new ArrayList<>();
    private final List<JSONObject> codes = new ArrayList<>();
    private final List<Bole> boles = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private long nextCouponId = 1;
    private int nextBoleId = 1, nextOrderId = 1;

    private Orders(StubServer s) throws JSONException {
        this.s = s;
        long now = now();
        JSONArray a = s.seed().optJSONArray("coupons");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject j = a.optJSONObject(i);
            User u = s.userByStudentId(j.optInt("student_id"));
            Coupon c = give(u, j.optString("batchname"), j.optDouble("yhmoney"), now + j.optLong("start_days") * DAY,
                    now + j.optLong("end_days") * DAY);
            c.code = j.optString("code", c.code);
            c.status = j.optInt("used");
        }
        a = s.seed().optJSONArray("codes");
        for (int i = 0; a != null && i < a.length(); i++) codes.add(new JSONObject(a.optJSONObject(i).toString()));
        a = s.seed().optJSONArray("boles");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject j = a.optJSONObject(i);
            Bole b = new Bole();
            b.id = nextBoleId++;
            b.owner = j.optInt("student_id");
            b.phone = j.optString("friend_phone");
            b.regdate = now + j.optLong("reg_days") * DAY;
            b.used = j.optInt("is_used") == 1;
            boles.add(b);
        }
    }

    /** The coupon and order state of a server (tests use it to pay an order as a payment notice would). */
    public static Orders of(StubServer s) {
        return ALL.get(s);
    }

    static void register(StubServer s) {
        Orders o;
        try {
            o = new Orders(s);
        } catch (JSONException e) {
            throw new IllegalStateException("bad coupon seed", e);
        }
        ALL.put(s, o);
        o.routes();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void routes() {
        // CouponLoadTask: the activities menu of Mine; data.list[] of CouponDetail.
        s.on("members/getCouponActivity", "getCouponActivity", req -> {
            JSONArray list = s.seed().optJSONArray("coupon_activities");
            return new JSONObject().put("list", list == null ? new JSONArray() : list);
        });
        // GetUserGuidRequest (account area, also InvitationFragment): the user's own invite code.
        s.on("members/getUserGuid", "getUserGuid", req -> new JSONObject().put("list",
                new JSONObject().put("guid", guidOf(req.needUser()))));
        // CouponPageRequest / CouponListRequest: type 0 usable (orderid: those free or on that order), 10 used or expired.
        s.on("members/getMyCoupons", "getMyCoupons", req -> {
            User u = req.needUser();
            int type = req.intParam("type", 0), page = Math.max(1, req.intParam("page_num", 1));
            String orderId = req.param("orderid", "");
            JSONArray list = new JSONArray();
            synchronized (this) {
                closeExpired();
                List<Coupon> mine = new ArrayList<>();
                for (Coupon c : coupons) {
                    if (c.studentId != u.studentId) continue;
                    if (type == 10 ? !usable(c) : usable(c) && (c.lockedBy == null || c.lockedBy.equals(orderId))) mine.add(c);
                }
                mine.sort((x, y) -> type == 10 ? Long.compare(y.end, x.end) : Long.compare(x.end, y.end));
                for (int i = (page - 1) * PAGE; i < Math.min(mine.size(), page * PAGE); i++) list.put(json(mine.get(i)));
            }
            if (list.length() == 0) throw new ApiError(ApiError.NOT_ALLOWED, page == 1 ? "暂无优惠券" : "没有更多优惠券了");
            return new JSONObject().put("list", list);
        });
        // CouponAddRequest: redeems a code once; its batch becomes a coupon of the user.
        s.on("members/addCoupon", "addCoupon", req -> {
            User u = req.needUser();
            String code = req.need("code");
            synchronized (this) {
                for (JSONObject c : codes) {
                    if (!c.optString("code").equalsIgnoreCase(code)) continue;
                    if (c.optBoolean("used")) throw new ApiError(ApiError.BAD_PARAM, "该兑换码已被使用");
                    c.put("used", true);
                    give(u, c.optString("batchname"), c.optDouble("yhmoney"), now(), now() + c.optLong("days", 30) * DAY).code = c.optString("code");
                    return null;
                }
            }
            throw new ApiError(ApiError.BAD_PARAM, "该兑换码不存在");
        });
        // CouponStatusRequest: a friend's invite code must be another user's.
        s.on("members/checkGuid", "checkGuid", req -> {
            User u = req.needUser();
            friendOf(u, req.need("guid"));
            return null;
        });
        // BenefactorListRequest: the friends who used my invite code, paged, and what they are worth.
        s.on("members/getMyBole", "getMyBole", req -> {
            User u = req.needUser();
            int page = Math.max(1, req.intParam("page_num", 1)), need = inviteRule().optInt("need", 3);
            JSONArray list = new JSONArray();
            int unused = 0;
            synchronized (this) {
                List<Bole> mine = new ArrayList<>();
                for (Bole b : boles) if (b.owner == u.studentId) mine.add(0, b);
                for (Bole b : mine) if (!b.used) unused++;
                for (int i = (page - 1) * PAGE; i < Math.min(mine.size(), page * PAGE); i++) {
                    Bole b = mine.get(i);
                    list.put(new JSONObject().put("bole_id", b.id).put("regdate", b.regdate).put("friend_id", b.friend)
                            .put("is_used", b.used ? 1 : 0).put("friend_phone", b.phone));
                }
            }
            return new JSONObject().put("list", list).put("exchange_count", unused / need)
                    .put("missing_count", need - unused % need);
        });
        // ExchangeCouponRequest: `need` unused friends of the rule become one coupon.
        s.on("members/exchangeCoupon", "exchangeCoupon", req -> {
            User u = req.needUser();
            JSONObject rule = inviteRule();
            if (rule.optLong("rule_id") != req.intParam("rule_id")) throw new ApiError(ApiError.BAD_PARAM, "该活动不存在");
            int need = rule.optInt("need", 3);
            synchronized (this) {
                List<Bole> free = new ArrayList<>();
                for (Bole b : boles) if (b.owner == u.studentId && !b.used && free.size() < need) free.add(b);
                if (free.size() < need) throw new ApiError(ApiError.BAD_PARAM, "邀请的好友还不够，暂不能兑换");
                for (Bole b : free) b.used = true;
                give(u, rule.optString("batchname"), rule.optDouble("yhmoney"), now(), now() + rule.optLong("days", 30) * DAY);
            }
            return null;
        });
        // CouponPriceRequest: how many coupons the order may use, and those already on it.
        s.on("order/getOrderCoupons", "getOrderCoupons", req -> {
            User u = req.needUser();
            String orderId = req.param("orderid", "");
            int count = 0;
            JSONArray list = new JSONArray();
            synchronized (this) {
                closeExpired();
                for (Coupon c : coupons) {
                    if (c.studentId != u.studentId || !usable(c)) continue;
                    if (c.lockedBy == null) count++;
                    else if (c.lockedBy.equals(orderId)) {
                        count++;
                        list.put(new JSONObject().put("user_coupons_id", c.id).put("yhmoney", c.money));
                    }
                }
            }
            return new JSONObject().put("count", count).put("list", list);
        });
        s.on("order/handle", "handle", this::handle);
        // OrderListTask: my orders, newest first, paged.
        s.on("order/getMyOrder", "getMyOrder", req -> {
            User u = req.needUser();
            int page = Math.max(1, req.intParam("page_num", 1));
            JSONArray list = new JSONArray();
            synchronized (this) {
                closeExpired();
                List<Order> mine = new ArrayList<>();
                for (Order o : orders) if (o.studentId == u.studentId) mine.add(0, o);
                for (int i = (page - 1) * PAGE; i < Math.min(mine.size(), page * PAGE); i++) list.put(json(mine.get(i), req));
            }
            return new JSONObject().put("list", list);
        });
        // CancelOrderTask: an unpaid order is closed and its coupons freed.
        s.on("order/cancelOrder", "cancelOrder", req -> {
            User u = req.needUser();
            String code = req.need("cancel_orderid");
            synchronized (this) {
                closeExpired();
                Order o = find(code, u);
                if (o.status != UNPAID) throw new ApiError(ApiError.BAD_PARAM, "只有未支付的订单才能取消");
                close(o, now());
            }
            return null;
        });
    }

    /** SubmitOrderTask: places (or, with orderid, re-prices) an order; free and zero-price orders are paid at once. */
    private synchronized Object handle(Request req) throws Exception {
        User u = req.needUser();
        long courseId = req.intParam("course_id");
        JSONObject course = course(courseId);
        if (u.boughtCourses.contains(courseId)) throw new ApiError(ApiError.ALREADY_BOUGHT, "您已购买过该课程");
        String type = req.need("order_type"), guid = req.param("guid", "");
        double payPrice;
        try {
            payPrice = Double.parseDouble(req.need("payprice"));
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.BAD_PARAM, "参数 payprice 不是数字");
        }
        closeExpired();
        Order o;
        String code = req.param("orderid", "");
        if (!code.isEmpty()) {
            o = find(code, u);
            if (o.status != UNPAID) throw new ApiError(ApiError.BAD_PARAM, "该订单已关闭或已支付");
            if (o.course.optLong("course_id") != courseId) throw new ApiError(ApiError.BAD_PARAM, "该订单不是这门课程的");
        } else {
            o = new Order();
            o.id = nextOrderId++;
            o.code = String.format("CPA%d%04d", now(), o.id);
            o.studentId = u.studentId;
            o.course = course;
            o.orderDate = now();
        }
        List<Coupon> chosen = new ArrayList<>();
        double off = 0;
        for (String id : req.param("coupons_ids", "").split(",")) {
            if (id.trim().isEmpty()) continue;
            Coupon c = null;
            for (Coupon x : coupons) if (String.valueOf(x.id).equals(id.trim()) && x.studentId == u.studentId) c = x;
            if (c == null || !usable(c) || (c.lockedBy != null && !c.lockedBy.equals(o.code)))
                throw new ApiError(ApiError.BAD_PARAM, "优惠券 " + id.trim() + " 不能使用");
            chosen.add(c);
            off += c.money;
        }
        boolean free = course.optInt("is_free") == 1;
        if (free && (!type.equals("free") || !chosen.isEmpty() || !guid.isEmpty()))
            throw new ApiError(ApiError.BAD_PARAM, "免费课程不能使用优惠券或邀请码");
        if (!free && type.equals("free")) throw new ApiError(ApiError.BAD_PARAM, "该课程不是免费课程");
        if (!chosen.isEmpty() && !guid.isEmpty())
            throw new ApiError(ApiError.BAD_PARAM, "邀请码和优惠券不能同时使用");
        if (!guid.isEmpty()) friendOf(u, guid);
        double offer = free ? 0 : course.optDouble("offerprice", course.optDouble("price", 0));
        double expected = Math.max(0, Math.round((offer - off) * 100) / 100.0);
        if (Math.abs(expected - payPrice) > 0.005)
            throw new ApiError(ApiError.BAD_PARAM, "价格已变动，应付 " + expected + " 元");
        if (type.equals("yh") != (!free && expected == 0))
            throw new ApiError(ApiError.BAD_PARAM, "支付方式 " + type + " 与应付金额 " + expected + " 不符");
        if (!type.equals("free") && !type.equals("yh") && !type.equals("ali") && !type.equals("wx"))
            throw new ApiError(ApiError.BAD_PARAM, "未知的支付方式 " + type);
        for (Coupon c : o.coupons) c.lockedBy = null;
        o.coupons.clear();
        o.coupons.addAll(chosen);
        for (Coupon c : chosen) c.lockedBy = o.code;
        o.guid = guid;
        o.price = course.optDouble("price", offer);
        o.payPrice = expected;
        o.offset = Math.min(off, offer);
        o.payType = switch (type) { case "free" -> 4; case "yh" -> 5; case "wx" -> 2; default -> 1; };
        o.status = UNPAID;
        o.modify = now();
        if (!orders.contains(o)) orders.add(o);
        if (type.equals("free") || type.equals("yh")) {
            paid(o);
            throw new ApiError(PAID_WITHOUT_PAYMENT, free ? "免费课程已领取成功" : "已用优惠券全额抵扣，购买成功");
        }
        JSONObject info = type.equals("ali")
                ? new JSONObject().put("url", "app_id=2016000000000000&method=alipay.trade.app.pay&out_trade_no=" + o.code
                        + "&total_amount=" + expected + "&subject=" + course.optString("name") + "&sign=stub")
                : new JSONObject().put("appid", "wx0000000000000000").put("partnerid", "1000000000")
                        .put("prepayid", "wx" + o.code).put("package", "Sign=WXPay").put("noncestr", Long.toHexString(o.modify))
                        .put("timestamp", String.valueOf(o.modify)).put("sign", "stub");
        return new JSONObject().put("list", new JSONObject().put("orderid", o.code).put("orderInfo", info));
    }

    // ---- calls a test makes itself ----

    /** Marks an unpaid order paid, as the payment service's notice would. False if it is not unpaid. */
    public synchronized boolean pay(String orderCode) {
        closeExpired();
        for (Order o : orders) {
            if (o.code.equals(orderCode) && o.status == UNPAID) {
                paid(o);
                return true;
            }
        }
        return false;
    }

    /** Moves an order's times back, as if it had been placed that many seconds earlier. */
    public synchronized void backdate(String orderCode, long seconds) {
        for (Order o : orders) {
            if (o.code.equals(orderCode)) {
                o.orderDate -= seconds;
                o.modify -= seconds;
            }
        }
    }

    // ---- rules ----

    private void paid(Order o) {
        o.status = PAID;
        o.modify = now();
        for (Coupon c : o.coupons) {
            c.status = 1;
            c.lockedBy = null;
        }
        User u = s.userByStudentId(o.studentId);
        u.boughtCourses.add(o.course.optLong("course_id"));
        if (!o.guid.isEmpty()) {
            User owner = null;
            for (User x : s.users()) if (o.guid.equalsIgnoreCase(x.guid)) owner = x;
            boolean known = false;
            for (Bole b : boles) known |= b.friend == u.studentId;
            if (owner != null && !known) {
                Bole b = new Bole();
                b.id = nextBoleId++;
                b.owner = owner.studentId;
                b.friend = u.studentId;
                b.phone = u.phone;
                b.regdate = now();
                boles.add(b);
            }
        }
    }

    private void close(Order o, long when) {
        o.status = CLOSED;
        o.modify = when;
        for (Coupon c : o.coupons) c.lockedBy = null;
    }

    /** Unpaid orders close 30 minutes after they were placed or last re-priced. */
    private void closeExpired() {
        long now = now();
        for (Order o : orders) if (o.status == UNPAID && now - o.modify > CLOSE_AFTER) close(o, o.modify + CLOSE_AFTER);
    }

    private static boolean usable(Coupon c) {
        long now = now();
        return c.status == 0 && c.start <= now && now <= c.end;
    }

    private Coupon give(User u, String batch, double money, long start, long end) {
        Coupon c = new Coupon();
        c.id = nextCouponId++;
        c.studentId = u.studentId;
        c.batch = batch;
        c.money = money;
        c.start = start;
        c.end = end;
        c.code = String.format("YH%06d", c.id);
        coupons.add(c);
        return c;
    }

    private Order find(String code, User u) throws ApiError {
        for (Order o : orders) if (o.code.equals(code) && o.studentId == u.studentId) return o;
        throw new ApiError(ApiError.BAD_PARAM, "该订单不存在");
    }

    private JSONObject course(long id) throws ApiError {
        JSONArray a = s.seed().optJSONArray("courses");
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optJSONObject(i).optLong("course_id") == id) return a.optJSONObject(i);
        throw new ApiError(ApiError.BAD_PARAM, "该课程不存在");
    }

    private JSONObject inviteRule() {
        JSONArray a = s.seed().optJSONArray("coupon_activities");
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i).optInt("type") == 1) return a.optJSONObject(i);
        return new JSONObject();
    }

    /** The user's invite code, made on first use: six digits (the payment page's keypad has only digits), unique. */
    synchronized String guidOf(User u) {
        if (u.guid == null || u.guid.isEmpty()) {
            String chars = "23456789";
            do {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 6; i++) b.append(chars.charAt((int) (Math.random() * chars.length())));
                u.guid = b.toString();
            } while (owner(u.guid) != u);
        }
        return u.guid;
    }

    private User owner(String guid) {
        User found = null;
        int n = 0;
        for (User x : s.users()) if (guid.equalsIgnoreCase(x.guid)) { found = x; n++; }
        return n == 1 ? found : null;
    }

    /** The owner of a friend's invite code; not the user's own. */
    private User friendOf(User u, String guid) throws ApiError {
        User f = owner(guid);
        if (f == u) throw new ApiError(ApiError.BAD_PARAM, "不能使用自己的邀请码");
        if (f == null) throw new ApiError(ApiError.BAD_PARAM, "该邀请码不存在");
        return f;
    }

    private static JSONObject json(Coupon c) throws JSONException {
        int status = c.status == 1 ? 1 : now() > c.end ? 2 : 0;
        return new JSONObject().put("user_coupons_id", c.id).put("code", c.code).put("status", status)
                .put("starttime", c.start).put("endtime", c.end).put("yhmoney", c.money).put("batchname", c.batch);
    }

    private JSONObject json(Order o, Request req) throws Exception {
        JSONObject course = Courses.row(s, o.course, req);
        return new JSONObject().put("order_id", o.id).put("orderid", o.code).put("paytype", o.payType)
                .put("z_orderid", o.payType == 1 ? o.code : "").put("wx_orderid", o.payType == 2 ? o.code : "")
                .put("payprice", o.payPrice).put("price", o.price).put("offsetprice", o.offset).put("orderstatus", o.status)
                .put("order_date", o.orderDate).put("modifydate", o.modify).put("guid", o.guid).put("course_info", course);
    }
}
