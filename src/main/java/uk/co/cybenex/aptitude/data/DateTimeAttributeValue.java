/*
 * Holds a Date cell value, formats and parses it with DEFAULT_DATEFORMAT_PATTERN, and serializes
 * it as two ints: a day number and the milliseconds since midnight, both taken from a
 * default-time-zone Calendar. The SimpleDateFormat is kept per thread because one instance cannot
 * be shared between threads; the field is transient, so both the constructor and readObject
 * rebuild it, or getValueAsString and convertFromStringValue would hit a null sdf after Java
 * deserialization. getJulianDayNumber and getDateByJDNandMilis are inverse conversions sharing
 * daysInSpecialYear.
 */
package uk.co.cybenex.aptitude.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.log.LogUtil;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.ISerializer;

public class DateTimeAttributeValue extends AttributeValue<Date> {

    private static final long serialVersionUID = 915869719489965780L;

    // Utility transient field to parse date objects
    private transient ThreadLocal<SimpleDateFormat> sdf;

    public static final String DEFAULT_DATEFORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private Date date;

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        // Restores the non-transient fields first, then recreates the per-thread formatter, which
        // default serialization leaves null.
        in.defaultReadObject();

        initDateFormat();
    }

    private void initDateFormat() {
        sdf = new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat(DEFAULT_DATEFORMAT_PATTERN);
            }
        };
    }

    public DateTimeAttributeValue(Date date) {
        super(AttributeType.DATETIME);
        this.date = date;

        initDateFormat();
    }

    @Override
    public String getValueAsString() {
        return date == null ? null : sdf.get().format(date);
    }

    @Override
    public Date convertFromStringValue(String strValue) {
        Date result = null;
        try {
            // A ParseException gives null with a log entry rather than an exception.
            result = sdf.get().parse(strValue);
        } catch (ParseException e) {
            LogUtil.getLogger().fatal(
                    "Could not parse input string '" + strValue
                            + "' - assigning null value");
            result = null;
        }

        return result;
    }

    @Override
    public boolean isNull() {
        return date == null;
    }

    @Override
    public Date getValue() {
        return date;
    }

    @Override
    public void setValue(Date value) {
        this.date = value;
    }

    @Override
    public void setNull() {
        this.date = null;
    }

    @Override
    public AttributeValue<Date> clone() {
        // The Date instance is passed as is, so the clone refers to the same Date object.
        return new DateTimeAttributeValue(date);
    }

    @Override
    protected void readValue(IDeserializer dr, Date timeout)
            throws TimeoutException, IOException {
        // Read in the order and signedness writeValue uses: unsigned day number, then signed
        // milliseconds.
        int jdn = dr.readInt(timeout);
        int millis = dr.readIntSigned(timeout);

        setValue(getDateByJDNandMilis(jdn, millis));
    }

    @Override
    protected void writeValue(ISerializer sr, Date timeout)
            throws TimeoutException, IOException {
        // Only reached from AttributeValue.write when isNull() is false, so getValue() is non-null
        // here.
        sr.write(getJulianDayNumber(getValue()), timeout);
        sr.writeSigned(getMilliseconds(getValue()), timeout);
    }

    private static int getJulianDayNumber(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int a_nYear = cal.get(Calendar.YEAR);
        int a_nMonth = cal.get(Calendar.MONTH) + 1;
        int a_nDay = cal.get(Calendar.DAY_OF_MONTH);

        // Calendar months arrive as 1 to 12, so these steps leave year and month unchanged;
        // January and February are then counted as the tail of the previous year, so a leap day
        // falls at the end of the shifted year.
        a_nYear += a_nMonth / 12;
        a_nMonth %= 12;
        if (a_nMonth <= 0) {
            a_nMonth += 12;
            a_nYear--;
        }
        if (a_nMonth < 3)
            a_nYear--;

        // For 2001-01-15 the year becomes 2000 and the month 1, giving 15 + 306 + 730000 + 500 -
        // 20 + 5 = 730806.
        return a_nDay + daysInSpecialYear[a_nMonth] + 365 * a_nYear + a_nYear
                / 4 - a_nYear / 100 + a_nYear / 400;
    }

    private static int getMilliseconds(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // For 13:45:30.250 this gives 46800000 + 2700000 + 30000 + 250 = 49530250.
        return cal.get(Calendar.HOUR_OF_DAY) * 3600000
                + cal.get(Calendar.MINUTE) * 60000 + cal.get(Calendar.SECOND)
                * 1000 + cal.get(Calendar.MILLISECOND);
    }

    private static Date getDateByJDNandMilis(int jdn, int milis) {
        try {
            int ar_nYear = 0;
            int ar_nMonth = 0;
            int ar_nDay = 0;
            int Dc = 0;
            int Dy = 0;
            int C = 0;
            // Inverse of getJulianDayNumber: 730806 gives C = 20, Dc = 321, year 2000, Dy = 321,
            // month (535*321 + 48950) >> 14 = 13, which wraps to January 2001, and day 321 - 306 =
            // 15.
            C = (4 * jdn - 1) / 146097;
            Dc = jdn - ((146097 * C) >> 2);
            ar_nYear = (4 * Dc - 1) / 1461;
            Dy = Dc - ((1461 * ar_nYear) >> 2);
            ar_nYear += 100 * C;
            ar_nMonth = (535 * Dy + 48950) >> 14;
            // A month of 13 or 14 means January or February of the following calendar year.
            if (ar_nMonth > 12) {
                ar_nYear++;
                ar_nMonth -= 12;
            }
            Calendar cal = Calendar.getInstance();
            ar_nDay = Dy - daysInSpecialYear[ar_nMonth];
            cal.set(Calendar.YEAR, ar_nYear);
            cal.set(Calendar.MONTH, ar_nMonth - 1);
            cal.set(Calendar.DAY_OF_MONTH, ar_nDay);
            // Splits the milliseconds back into fields: 49530250 gives 13 h, 45 min, 30 s and 250
            // ms.
            cal.set(Calendar.HOUR_OF_DAY, milis / 3600000);
            cal.set(Calendar.MINUTE, (milis % 3600000) / 60000);
            cal.set(Calendar.SECOND, (milis % 60000) / 1000);
            cal.set(Calendar.MILLISECOND, milis % 1000);
            return cal.getTime();
        } catch (Throwable t) {
        }
        // Any exception during the conversion gives null.
        return null;
    }

    /**
     * Days from 1 March to the first of each month, indexed by month number; index 0 is not
     * reached by either conversion.
     */
    private static final int daysInSpecialYear[] = { -1, 306, 337, 0, 31, 61,
            92, 122, 153, 184, 214, 245, 275 };

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((date == null) ? 0 : date.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DateTimeAttributeValue other = (DateTimeAttributeValue) obj;
        if (date == null) {
            if (other.date != null)
                return false;
        } else if (!date.equals(other.date))
            return false;
        return true;
    }
}
