/*
 * Holds one course order, either parsed from a server JSON object or filled in through setters
 * before submission, together with the payment data that SubmitOrderTask writes back. The JSON
 * constructor reads each field with the org.json opt getters. A missing key therefore leaves 0 for
 * ints and longs, an empty string for strings, NaN for doubles and a null course. copyFrom takes
 * over another order's identity and pricing fields while keeping this one's own id, status, dates,
 * url, orderInfo and coupons.
 */
package com.belrefen.order.model;

import com.belrefen.home.entity.CourseInfo;

import java.util.Map;

import org.json.JSONObject;

public class OrderInfo {

	private CourseInfo courseInfo;

	private String orderCode, zOrderId, wxOrderId;

	private int orderId, payType;

	private long orderDate, modifyDate;

	private double price, payPrice, offsetPrice;

	private String guid;
	/** 服务器调起支付返回的 */
	private String url;
	/** 下单接口在没有 url 时返回的 orderInfo 字符串 */
	private String orderInfo;
	/** key 为优惠券 id */
	private Map<Long, Double> coupons;
	
	private int orderStatus;

	public OrderInfo() {}

	public OrderInfo(JSONObject jobj) {
		// "order_id" fills the numeric orderId, while "orderid" fills the string orderCode; the
		// two keys differ only by the underscore.
		orderId = jobj.optInt("order_id");
		orderCode = jobj.optString("orderid");
		payType = jobj.optInt("paytype");
		zOrderId = jobj.optString("z_orderid");
		wxOrderId = jobj.optString("wx_orderid");
		payPrice = jobj.optDouble("payprice");
		price = jobj.optDouble("price");
		orderStatus = jobj.optInt("orderstatus");
		orderDate = jobj.optLong("order_date");
		modifyDate = jobj.optLong("modifydate");
		offsetPrice = jobj.optDouble("offsetprice");
		guid = jobj.optString("guid");
		// Without a "course_info" object, courseInfo stays null.
		JSONObject ci = jobj.optJSONObject("course_info");
		if (ci != null) {
			courseInfo = new CourseInfo(ci);
		}
	}
	
	public String getOrderCode() {
		return orderCode;
	}

	public void setPayPrice(double payPrice) {
		this.payPrice = payPrice;
	}
	
	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}
	
	public void setModifyDate(long modifyDate) {
		this.modifyDate = modifyDate;
	}

	/**
	 * Only the courseInfo reference is assigned, so both orders then share one CourseInfo object;
	 * orderId, orderStatus, orderDate, modifyDate, url, orderInfo and coupons keep their current
	 * values.
	 */
	public void copyFrom(OrderInfo another) {
		this.orderCode = another.orderCode;
		this.zOrderId = another.zOrderId;
		this.wxOrderId = another.wxOrderId;
		this.payType = another.payType;
		this.guid = another.guid;
		this.price = another.price;
		this.payPrice = another.payPrice;
		this.offsetPrice = another.offsetPrice;
		this.courseInfo = another.courseInfo;
	}

	public void setCourseInfo(CourseInfo courseInfo) {
		this.courseInfo = courseInfo;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	/**
	 * SubmitOrderTask sends only the keys of this map; the Double amounts are not sent.
	 */
	public void setCoupons(Map<Long, Double> coupons) {
		this.coupons = coupons;
	}

	public int getPayType() {
		return payType;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public int getOrderStatus() {
		return orderStatus;
	}

	public void setOrderInfo(String orderInfo) {
		this.orderInfo = orderInfo;
	}

	public long getOrderDate() {
		return orderDate;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public double getPayPrice() {
		return payPrice;
	}

	public CourseInfo getCourseInfo() {
		return courseInfo;
	}

	public String getUrl() {
		return url;
	}

	public double getPrice() {
		return price;
	}

	public long getModifyDate() {
		return modifyDate;
	}

	public String getOrderInfo() {
		return orderInfo;
	}

	public String getGuid() {
		return guid;
	}

	public Map<Long, Double> getCoupons() {
		return coupons;
	}

	public double getOffsetPrice() {
		return offsetPrice;
	}

}
