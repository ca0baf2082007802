package unnamed;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.JavaVersion;
import com.google.gson.internal.PreJava9DateFormatProvider;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This type adapter supports three subclasses of date: Date, Timestamp, and
 * java.sql.Date.
 */
public final class DefaultDateTypeAdapter extends TypeAdapter<Date> {

  /**
   * Always Date, java.sql.Date or Timestamp, because both constructors pass it through
   * validateDateType, so read() never reaches its AssertionError.
   */
  public final Class<? extends Date> dateType;

  /**
   * List of 1 or more different date formats used for de-serialization attempts.
   * The first of them (default US format) is used for serialization as well.
   */
  public final List<DateFormat> dateFormats = new ArrayList<>();

  public DefaultDateTypeAdapter(Class<? extends Date> dateType, String datePattern) {
    this.dateType = validateDateType(dateType);
    // The US-locale format goes first so written output does not depend on the device locale. A
    // default-locale copy is added only when the locales differ.
    dateFormats.add(new SimpleDateFormat(datePattern, Locale.US));
    if (!Locale.getDefault().equals(Locale.US)) {
      dateFormats.add(new SimpleDateFormat(datePattern));
    }
  }

  @Override
  public String toString() {
    // Shows the first format, which is also the only one write() uses.
    DateFormat defaultFormat = dateFormats.get(0);
    if (defaultFormat instanceof SimpleDateFormat) {
      return "DefaultDateTypeAdapter(" + ((SimpleDateFormat) defaultFormat).toPattern() + ')';
    } else {
      return "DefaultDateTypeAdapter(" + defaultFormat.getClass().getSimpleName() + ')';
    }
  }

  public DefaultDateTypeAdapter(Class<? extends Date> dateType, int dateStyle, int timeStyle) {
    this.dateType = validateDateType(dateType);
    dateFormats.add(DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.US));
    if (!Locale.getDefault().equals(Locale.US)) {
      dateFormats.add(DateFormat.getDateTimeInstance(dateStyle, timeStyle));
    }
    // On Java 9 and later, the pre-Java 9 US format is also tried when parsing. Writing still uses
    // only the first format.
    if (JavaVersion.isJava9OrLater()) {
      dateFormats.add(PreJava9DateFormatProvider.getUSDateTimeFormat(dateStyle, timeStyle));
    }
  }

  /** Returns the date type or throws. */
  public static Class<? extends Date> validateDateType(Class<? extends Date> dateType) {
    // Identity comparison, so subclasses of these three types are rejected.
    if (dateType != Date.class
        && dateType != java.sql.Date.class
        && dateType != Timestamp.class) {
      throw new IllegalArgumentException("Date type must be one of "
           + Date.class
           + ", "
           + Timestamp.class
           + ", or "
           + java.sql.Date.class
           + " but was "
           + dateType);
    }
    return dateType;
  }

  @Override
  public void write(JsonWriter out, Date value) throws IOException {
    if (value == null) {
      out.nullValue();
      return;
    }

    // Same lock as parseDate, because DateFormat instances are not thread-safe.
    synchronized (dateFormats) {
      String dateFormatAsString = dateFormats.get(0).format(value);
      out.value(dateFormatAsString);
    }
  }

  @Override
  public Date read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    Date date = parseDate(in.nextString());
    // Timestamp and java.sql.Date are rebuilt from the epoch milliseconds of the parsed Date.
    if (dateType == Date.class) {
      return date;
    } else if (dateType == Timestamp.class) {
      return new Timestamp(date.getTime());
    } else if (dateType == java.sql.Date.class) {
      return new java.sql.Date(date.getTime());
    } else {
      // This must never happen: dateType is guarded in the constructors
      throw new AssertionError();
    }
  }

  /**
   * Tries each format in list order, then ISO 8601; the first success wins.
   * DateFormat.parse(String) need not consume the whole string, so trailing text may be ignored.
   * If nothing matches, it throws JsonSyntaxException carrying the input.
   */
  public final Date parseDate(String s) {
    // Note: SimpleDateFormat is NOT thread safe so it MUST be accessed under synchronized block.
    synchronized (dateFormats) {
      for (DateFormat dateFormat : dateFormats) {
        try {
          return dateFormat.parse(s);
        } catch (ParseException e) {
          // ignore: try the next format
        }
      }
      // fall back to ISO 8601 parsing if no format matched
      try {
        return ISO8601Utils.parse(s, new ParsePosition(0));
      } catch (ParseException e) {
        throw new JsonSyntaxException(s, e);
      }
    }
  }
}
