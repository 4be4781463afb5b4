/*
 * Finds the newest updatedAt value among the stored records of a given SugarRecord type, and falls
 * back to the earliest possible Date when nothing can be read.
 */
package app.records;

import com.orm.SugarRecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LastUpdateHelper extends SugarRecord {
  public static <T> Date findLastUpdate(Class<T> cls) {
    // This value is returned when the table is empty, the type has no public getUpdatedAt, that
    // value is null, or its text does not parse, so any real timestamp compares as later.
    Date result = new Date(Long.MIN_VALUE);

    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    // Only the most recently updated record is needed
    List<T> newest = SugarRecord.find(cls, null, null, null, "UPDATED_AT DESC", "1");

    if (newest != null && newest.size() > 0) {
      T row = newest.get(0);
      try {
        Method method = cls.getMethod("getUpdatedAt");
        Object date = method.invoke(row);
        if (date != null) {
          // Parsed in the default time zone; parse reads only the leading text, so anything after
          // the seconds is ignored.
          result = simpleDateFormat.parse(date.toString());
        }
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    return result;
  }
}
