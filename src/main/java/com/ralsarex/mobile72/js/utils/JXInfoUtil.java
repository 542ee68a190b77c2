/*
 * Chooses a query range for locally stored JXBean messages by checking whether the newest and
 * oldest matching records fall in the same calendar month. Both methods run the same ORMLite query
 * sorted by recvTime descending and differ only in the filter. getJxInfoQueryRange takes message
 * types 2, 4, 14 and 16 within one class, getOfficeSmsQueryRange takes type 1, and both also match
 * messageState.
 */
package com.ralsarex.mobile72.js.utils;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.ralsarex.mobile72.js.data.http.JXBean;
import com.ralsarex.mobile72.js.datasource.DataHelper;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class JXInfoUtil {

    /** 教信息查询范围：首尾记录在同一月返回2，否则返回1
     * @param context
     * @param flag 消息状态
     * @return:int
     */
    public static int getJxInfoQueryRange(Context context,String classId,String flag) {
        int result = 2;
        DataHelper dhelper = DataHelper.getHelper(context);
        QueryBuilder<JXBean, Integer> jbq;
        try {
            jbq = dhelper.getJXBeanDao().queryBuilder();
            // orderBy with false sorts descending, so index 0 is the newest record and the last
            // index is the oldest.
            List<JXBean> plists = jbq.orderBy("recvTime", false).where()
                    .in("smsMessageType", 2, 4,14,16).and().eq("classroomId", classId).and().eq("messageState", flag).query();
            // A single record is compared with itself and gives 2; no records, or a SQLException,
            // also give 2.
            if (plists != null && plists.size() != 0) {
                String time1 = plists.get(0).getRecvTime();
                String time2 = plists.get(plists.size() - 1).getRecvTime();
                // Each recvTime string is turned into milliseconds and read in the device's
                // default time zone, so the month test follows local time.
                Calendar endc = Calendar.getInstance();
                endc.setTimeInMillis(DateUtils.getTimeFroLong(time1));

                Calendar startc = Calendar.getInstance();
                startc.setTimeInMillis(DateUtils.getTimeFroLong(time2));

                // Year and month must both match: newest and oldest in the same month of different
                // years, or in neighbouring months, give 1.
                if (endc.get(Calendar.YEAR) == startc.get(Calendar.YEAR) && endc.get(Calendar.MONTH) == startc.get(Calendar.MONTH)) {
                    result = 2;
                } else {
                    result = 1;
                }

            } else {
                result = 2;

            }

        } catch (SQLException e) {
            e.printStackTrace();
            result = 2;
        }

        return result;
    }

    /** 办公短信查询范围：首尾记录在同一月返回2，否则返回1
     * @param context
     * @param flag 消息状态
     * @return:int
     */
    public static int getOfficeSmsQueryRange(Context context,String flag) {
        int result = 2;
        DataHelper dhelper = DataHelper.getHelper(context);
        QueryBuilder<JXBean, Integer> jbq;
        try {
            jbq = dhelper.getJXBeanDao().queryBuilder();
            // Same range test as getJxInfoQueryRange, limited to type 1 and not to one class.
            List<JXBean> plists = jbq.orderBy("recvTime", false).where()
                    .eq("smsMessageType", 1).and().eq("messageState", flag).query();
            if (plists != null && plists.size() != 0) {
                String time1 = plists.get(0).getRecvTime();
                String time2 = plists.get(plists.size() - 1).getRecvTime();
                Calendar endc = Calendar.getInstance();
                endc.setTimeInMillis(DateUtils.getTimeFroLong(time1));

                Calendar startc = Calendar.getInstance();
                startc.setTimeInMillis(DateUtils.getTimeFroLong(time2));

                if (endc.get(Calendar.YEAR) == startc.get(Calendar.YEAR) && endc.get(Calendar.MONTH) == startc.get(Calendar.MONTH)) {
                    result = 2;
                } else {
                    result = 1;
                }

            } else {
                result = 2;

            }

        } catch (SQLException e) {
            e.printStackTrace();
            result = 2;
        }

        return result;
    }
}
