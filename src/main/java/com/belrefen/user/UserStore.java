/*
 * Reads and writes the signed-in user and per-user settings in the "user" shared preferences.
 * Given a non-null context, loadUser always returns a UserInfo: account fields are filled only
 * while "sessionid" exists, while subject, project, sync time and subject name are read every time
 * with defaults. saveUser(null) acts as a sign-out, clearing the file but keeping the phone number
 * and sync time. The remaining helpers each read or write a single key.
 */
package com.belrefen.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrefen.account.UserInfo;
import com.belrefen.common.R;

/**
 * 用户信息读取存储
 *
 */
public final class UserStore {


    public static UserInfo loadUser(Context context) {
        // A null context yields null rather than an empty user.
        if (context == null) {
            return null;
        }
        SharedPreferences cache = context.getSharedPreferences("user", 0);

        UserInfo user = new UserInfo();

        // "sessionid" marks a saved login; without it the account fields are left unset.
        if (cache.contains("sessionid")) {
            // Keys do not always match the fields: the real name is stored under "city" and the
            // token under "email", the same as in saveUser.
            user.setRealName(cache.getString("city", ""));
            user.setMembersId(cache.getInt("memberid", 0));
            user.setSessionId(cache.getString("sessionid", ""));
            user.setStudentId(cache.getInt("studentId", 0));
            user.setHeadUrl(cache.getString("img", ""));
            user.setToken(cache.getString("email", ""));
            user.setNickname(cache.getString("nickname", ""));
            user.setPhone(cache.getString("phone", ""));
            // saveUser writes "noPathSubjects" from formatSeeSubjectIds and "selectSubjectIdArray"
            // from getSeeSubjectIds, and both are read back here.
            user.parseSeeSubjectIds(cache.getString("noPathSubjects", ""));
            user.setUserGuid(cache.getString("userGuid", ""));
            user.setSeeSubjectIds(cache.getString("selectSubjectIdArray", "37"));
        }
        // These reads run even without a login, so a signed-out user keeps the retained sync time
        // and gets subject 37 and project 8 when none are stored.
        user.setSyncTime(cache.getLong("knowledgeTimeCache", 0L));
        user.setSubjectId(cache.getInt("subjectId", 37));
        user.setProjectId(cache.getInt("projectId", 8));
        // Falls back to the default subject name string resource when no name is stored.
        user.setDefaultSubjectName(cache.getString("subjectName",
                context.getString(R.string.gen_default_subject_name)));

        return user;
    }

    public static boolean saveUser(Context context, UserInfo user) {
        if (context == null) {
            return false;
        }

        SharedPreferences cache = context.getSharedPreferences("user", 0);
        boolean result = false;

        // Clearing the file drops the login, and then the phone number and sync time read just
        // before are written back so they survive.
        if (user == null) {
            String phoneNumber = cache.getString("phone", "");
            long syncTime = cache.getLong("knowledgeTimeCache", 0L);
            result = cache.edit().clear()
                    .putString("phone", phoneNumber)
                    .putLong("knowledgeTimeCache", syncTime)
                    .commit();
        } else {
            // commit writes synchronously and reports success, which becomes the method's result.
            result = cache.edit().putInt("memberid", user.getMembersId())
                    .putString("sessionid", user.getSessionId())
                    .putString("img", user.getHeadUrl())
                    .putString("nickname", user.getNickname())
                    .putString("email", user.getToken())
                    .putInt("studentId", user.getStudentId())
                    .putString("city", user.getRealName())
                    .putString("phone", user.getPhone())
                    .putInt("projectId", user.getProjectId())
                    .putString("noPathSubjects", user.formatSeeSubjectIds())
                    .putInt("subjectId", user.getSubjectId())
                    .putLong("avatarModifyTime", user.getTimestamp())
                    .putString("userGuid", user.getUserGuid())
                    .putLong("knowledgeTimeCache", user.getSyncTime())
                    .putString("selectSubjectIdArray", user.getSeeSubjectIds())
                    .commit();
        }

        return result;
    }

    public static boolean saveAvatarModifyTime(Context context, long value) {
        if (context != null) {
            SharedPreferences cache = context.getSharedPreferences("user", 0);
            // Writes synchronously; the result is commit's success flag.
            return cache.edit()
                    .putLong("avatarModifyTime", value)
                    .commit();
        } else {
            return false;
        }
    }

    public static void saveLong(Context context, String key, long value) {
        if (context != null) {
            SharedPreferences cache = context.getSharedPreferences("user", 0);
            // apply writes asynchronously, so no result is reported.
            cache.edit().putLong(key, value).apply();
        }
    }

    // 缓存已选科目id
    public static void saveSelectSubjectIds(Context context, String value) {
        if (context != null) {
            SharedPreferences cache = context.getSharedPreferences("user", 0);
            // Uses the same key that saveUser writes and loadUser reads for the selected subject
            // ids.
            cache.edit().putString("selectSubjectIdArray", value).apply();
        }
    }

    public static  String getPhone(Context context){
        if (context == null) {
            return "";
        }
        // Returns "" when there is no context or no stored phone; the phone number survives
        // saveUser(null).
        return context.getSharedPreferences("user", 0).getString("phone", "");
    }

}
