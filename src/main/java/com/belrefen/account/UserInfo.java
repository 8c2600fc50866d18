/*
 * Keeps the signed-in user's profile and subject settings in one shared instance returned by
 * getInstance. That instance is filled from another instance through update, or from storage
 * through restore, and is saved through UserStore. Both update and restore copy profile fields
 * through copyFrom; restore also brings back projectId, subjectId and defaultSubjectName, which
 * copyFrom leaves alone. Visible subjects are kept both as a comma-separated string and as an int
 * array, and parseSeeSubjectIds and formatSeeSubjectIds convert between them. reset blanks the
 * fields and clears the stored copy.
 */
package com.belrefen.account;

import android.content.Context;
import android.text.TextUtils;

import com.belrefen.common.R;
import com.belrefen.common.util.StringUtil;
import com.belrefen.user.UserStore;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户信息
 */
public final class UserInfo{

	// 用户token

	private String			token;

	// 真实姓名
	private String			realName;

	// 头像
	private String			headUrl;

	// 用户指定id
	private int				membersId;

	// 昵称
	private String			nickname;

	// 学员id
	private int				studentId;

	// 电话
	private String			phone	= "";

	// 用户会话id
	private String			sessionId;

	// 该用户可以看到的科目id组成的数组
	private int[]			seeSubjectIdArray;

	private String			userGuid;

	// 同步时间
	private long			syncTime;

	// 用户可以看到的科目id组成的字符串，格式同后端用‘,’分隔
	private String			seeSubjectIds	= "";

	public void setSyncTime(long syncTime) {
		this.syncTime = syncTime;

	}

	private long	timestamp;

	private long	expire;

	private static UserInfo	instance	= null;

	/**
	 * Creation is locked on the class so that concurrent first calls make one instance; later
	 * calls only read the field. The public constructors still allow separate instances, such as
	 * the one passed to update.
	 */
	public static final UserInfo getInstance() {
		synchronized (UserInfo.class) {
			if (null == instance) {
				instance = new UserInfo();
			}
		}
		return instance;
	}

	public UserInfo() {
	}

	public UserInfo(JSONObject json) {
		// With null JSON every field keeps its default, and timestamp stays 0.
		if (null == json)
			return;

		this.membersId = json.optInt("membersId");
		this.studentId = json.optInt("student_id");
		this.nickname = json.optString("nickname");
		this.sessionId = json.optString("trueSessionId");
		this.headUrl = json.optString("headurl");
		this.phone = json.optString("phone");
		this.expire = json.optLong("expire");

		// Each id gets a trailing comma, so [3, 5] becomes "3,5,". With a missing or empty array,
		// seeSubjectIds keeps "".
		JSONArray ids = json.optJSONArray("see_subject_id");
		String temp = "";
		if (null != ids && ids.length() > 0) {
			int len = ids.length();
			for (int i = 0; i < len; i++) {
				temp += ids.optInt(i) + ",";
			}
			this.seeSubjectIds = temp;
		}

		timestamp = System.currentTimeMillis();
	}

	/**
	 * 用指定的用户信息 更新this的用户信息
	 *
	 * @param user
	 */
	private void copyFrom(UserInfo user) {
		// expire, projectId, subjectId, defaultSubjectName and subjects are not copied. The array
		// reference is shared with the source, not cloned.
		this.realName = user.realName;
		this.token = user.token;
		this.headUrl = user.headUrl;
		this.membersId = user.membersId;
		this.nickname = user.nickname;
		this.phone = user.phone;
		this.sessionId = user.sessionId;
		this.studentId = user.studentId;
		this.timestamp = user.timestamp;
		this.seeSubjectIdArray = user.seeSubjectIdArray;
		this.userGuid = user.userGuid;
		this.syncTime = user.syncTime;
		this.seeSubjectIds = user.seeSubjectIds;
	}

	/**
	 * Writes the shared instance and does nothing when no user is logged in.
	 */
	public void persist(Context context) {
		if (isLoggedIn())
			UserStore.saveUser(context, getInstance());
	}

	public void setStudentId(int id) {
		this.studentId = id;
	}

	/**
	 * 登录时更新用户信息
	 *
	 * @param context
	 * @param user
	 */
	public void update(Context context, UserInfo user) {
		// 更新用户信息
		this.copyFrom(user);
		// The default subject name is read from resources at this point. The stored copy is
		// written from the passed user, not from this instance.
		this.defaultSubjectName = context.getString(R.string.gen_default_subject_name);
		// 持久化用户信息
		UserStore.saveUser(context, user);
	}

	/**
	 * 根据seeSubjectIds字符串初始化seeSubjectIdArray
	 *
	 * @param seeSubjectIds
	 */
	public void parseSeeSubjectIds(String seeSubjectIds) {
		// A null or empty string leaves seeSubjectIdArray unchanged. split drops trailing empty
		// pieces, so "3,5," yields [3, 5]. An inner empty or non-numeric piece, as in "3,,5",
		// makes Integer.parseInt throw NumberFormatException.
		if (!TextUtils.isEmpty(seeSubjectIds)) {
			String strings[] = seeSubjectIds.split(",");
			seeSubjectIdArray = new int[strings.length];
			for (int i = 0; i < strings.length; i++) {
				seeSubjectIdArray[i] = Integer.parseInt(strings[i]);
			}
		}
	}

	/**
	 * 将seeSubjectIdArray数组按seeSubjectIds中的存储格式(用‘,‘分隔)，拼装为字符串
	 *
	 * @return
	 */
	public String formatSeeSubjectIds() {
		String seeSubjectIds;
		if (seeSubjectIdArray == null || seeSubjectIdArray.length <= 0) {
			seeSubjectIds = "";
		} else {
			StringBuilder sbSeeIds = new StringBuilder();
			// Each id is prefixed with a comma and the first comma is cut off. So [3, 5] builds
			// ",3,5" and returns "3,5", without the trailing comma the JSON constructor writes.
			for (int i = 0; i < seeSubjectIdArray.length; i++) {
				sbSeeIds.append(',');
				sbSeeIds.append(seeSubjectIdArray[i]);
			}
			seeSubjectIds = sbSeeIds.substring(1);
		}
		return seeSubjectIds;
	}

	/**
	 * 设置用户membersId
	 *
	 * @param id
	 */
	public void setMembersId(int id) {
		this.membersId = id;
	}

	public void reset(Context context) {
		this.token = "";
		this.realName = "";
		this.headUrl = "";
		this.membersId = 0;
		this.nickname = "";
		this.phone = "";
		this.sessionId = "";

		this.studentId = 0;
		this.seeSubjectIdArray = null;
		this.userGuid = "";
		this.seeSubjectIds = "";
		// Subject, subject list and saved state go back to their starting values, but projectId is
		// left as it is.
		this.subjectId = 37;

		this.defaultSubjectName = context.getString(R.string.gen_default_subject_name);
		this.subjects = null;
		// 清除状态
		UserStore.saveUser(context, null);
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getNickname() {
		return nickname;
	}

	// 考试模式类型
	private int	projectId		= 8;
	// 当前科目id
	private int	subjectId		= 37;

	public void setProjectId(int projectId){
		this.projectId = projectId;
	}

	/**
	 * If UserStore has no saved user, the current values stay.
	 */
	public void restore(Context context) {
		UserInfo user = UserStore.loadUser(context);
		if (null != user) {
			this.copyFrom(user);
			this.projectId = user.projectId;
			this.subjectId = user.subjectId;
			this.defaultSubjectName = user.defaultSubjectName;
		}
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getStudentId() {
		return studentId;
	}

	public void setSubjectId(int id) {
		this.subjectId = id;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public final String getSessionId() {
		return sessionId == null ? "" : sessionId;
	}

	public void setHeadUrl(String headurl) {
		this.headUrl = headurl;
	}

	public String getToken() {
		return token;
	}

	public void setRealName(String name) {
		this.realName = name;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	@Override
	public String toString() {
		return "";
	}

	public String getRealName() {
		return realName;
	}

	// 默认科目名
	private String		defaultSubjectName;
	// 用户可以看到的科目列表
	private List<Subject> subjects;

	public void setDefaultSubjectName(String defaultSubjectName) {
		this.defaultSubjectName = defaultSubjectName;
	}

	public int getMembersId() {
		return membersId;
	}

	public void setUserGuid(String userGuid) {
		this.userGuid = userGuid;
	}

	public String getPhone() {
		return phone;
	}

	public void setSeeSubjectIds(String ids) {
		this.seeSubjectIds = ids;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Example: headUrl "a.png" with timestamp 1000 gives "a.png?time=1000". timestamp is set only
	 * by the JSON constructor or by copyFrom.
	 */
	public String getUrlWithTime() {
		return headUrl + "?time=" + timestamp;
	}

	/**
	 * Reads the shared instance rather than this one, so the result is the same whichever instance
	 * it is called on. It needs a positive studentId and a non-empty sessionId.
	 */
	public boolean isLoggedIn() {
		UserInfo user = getInstance();
		if (user.studentId > 0 && !TextUtils.isEmpty(user.sessionId)) {
			return true;
		} else {
			return false;
		}
	}

	public int getProjectId() {
		return projectId;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public String getUserGuid() {
		return userGuid;
	}

	public long getSyncTime() {
		return syncTime;
	}

	/**
	 * 获取用户可以看到的科目id组成的字符串，为空时默认为"37"
	 *
	 */
	public String getSeeSubjectIds() {
		// An empty value is replaced by "37" and stored, so this getter changes the field and does
		// not return an empty string.
		if (StringUtil.isEmpty(seeSubjectIds)) {
			seeSubjectIds = "37";
		}
		return seeSubjectIds;
	}

	public List<Subject> getSubjects() {
		return subjects;
	}
}
