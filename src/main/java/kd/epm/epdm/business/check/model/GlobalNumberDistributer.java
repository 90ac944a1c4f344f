/*
 * Hands out numbers made of the current day as yyyyMMdd followed by a sequence zero-padded to six
 * digits. On the first call of a new day for an instance, the sequence restarts from the largest
 * one already stored under that prefix since midnight. Later calls that day only increment the
 * in-memory counter.
 */
package kd.epm.epdm.business.check.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按天分配实体编码：日期前缀 + 当天流水号，流水号从当天已有编码的最大值续接
 */
public class GlobalNumberDistributer {

    /**
     * Minimum width of the sequence part; a sequence of more digits is appended unpadded, so
     * 1000000 yields seven digits.
     */
    private static final int SEQ_LENGTH = 6;

    private final String entityName;
    private final String dateField;
    /**
     * The day prefix and last issued sequence are kept per instance, and a change of prefix
     * reloads the sequence through queryMaxSeq.
     */
    private String curPrefix;
    private long curSeq;

    public GlobalNumberDistributer(String entityName, String dateField) {
        this.entityName = entityName;
        this.dateField = dateField;
    }

    /**
     * synchronized so that concurrent callers on one instance never share a number. For example,
     * with prefix P and a stored P000041, the first call returns P000042 and the next returns
     * P000043.
     */
    public synchronized String createNewNumber() {
        String prefix = new SimpleDateFormat("yyyyMMdd").format(new Date());
        if (!prefix.equals(curPrefix)) {
            curPrefix = prefix;
            curSeq = queryMaxSeq(prefix);
        }
        curSeq++;
        String seq = String.valueOf(curSeq);
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = seq.length(); i < SEQ_LENGTH; i++) {
            sb.append('0');
        }
        return sb.append(seq).toString();
    }

    /**
     * Takes the largest numeric suffix after the prefix. Numbers with no suffix or a non-numeric
     * one are skipped, and 0 is returned when none match, so the day's first number ends in
     * 000001.
     */
    private long queryMaxSeq(String prefix) {
        QFilter filter = new QFilter(dateField, ">=", getDayStart());
        filter.and(new QFilter("number", "like", prefix + "%"));
        long max = 0L;
        for (DynamicObject dyn : QueryServiceHelper.query(entityName, "number", filter.toArray())) {
            String number = dyn.getString("number");
            if (number == null || number.length() <= prefix.length()) {
                continue;
            }
            try {
                max = Math.max(max, Long.parseLong(number.substring(prefix.length())));
            } catch (NumberFormatException e) {
                // 非本分配器生成的编码，忽略
            }
        }
        return max;
    }

    /**
     * Midnight at the start of today in the default time zone, the same zone the prefix is
     * formatted in.
     */
    private static Date getDayStart() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
