/*
 * Stores dates as Long milliseconds and converts between them and text through a pattern. convert
 * tries the column's format, then yyyy-mm-dd hh:nn:ss, then hands the text to the LongColumn
 * conversion. parse walks the pattern in runs of equal letters and fills year, month, day, hour,
 * minute and second; toString walks the same runs to print them. A database dateFormat overrides
 * the format given to the constructor.
 */
package db;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Milliseconds since the epoch as a Long, shown and read in the dateFormat property: yyyy, yy,
 * mmm (month name), mm, dd and a time part hh, nn (or mm after hh), ss; other chars separate.
 */
class DateColumn extends LongColumn {
	static final String MONTHS = "JanFebMarAprMayJunJulAugSepOctNovDec";
	String format;

	DateColumn(Table table, String name, String format) throws SQLException {
		super(table, name);
		this.format = database.dateFormat != null ? database.dateFormat : format;
		type = 5;
	}

	Object convert(Object obj) {
		if (obj instanceof java.util.Date) return new Long(((java.util.Date) obj).getTime());
		if (obj == Database.nullString) return nullValue;
		if (!(obj instanceof String) || ((String) obj).trim().length() == 0) return super.convert(obj);
		String s = ((String) obj).trim();
		long v = parse(s, format);
		if (v == Long.MIN_VALUE) v = parse(s, "yyyy-mm-dd hh:nn:ss");
		if (v == Long.MIN_VALUE) return super.convert(s);
		return new Long(v);
	}

	/** The time of s read by format f, or Long.MIN_VALUE when it does not fit. */
	long parse(String s, String f) {
		if (s.equalsIgnoreCase("NOW")) return now(database);
		Calendar cal = new GregorianCalendar();
		// Year, month, day, hour, minute, second; parts the text leaves out keep these defaults,
		// so a date alone means midnight.
		int[] v = {1970, 1, 1, 0, 0, 0};
		int i = 0, len = s.length();
		boolean time = false;
		for (int j = 0; j < f.length();) {
			char c = Character.toLowerCase(f.charAt(j));
			int n = run(f, j), k = "ymdhns".indexOf(c);
			if (k < 0) {
				// Any other pattern char is a separator, and the text must hold a non-letter,
				// non-digit there; the index moves on even past the end of the text.
				if (i < len && Character.isLetterOrDigit(s.charAt(i))) return Long.MIN_VALUE;
				i++;
				j++;
				continue;
			}
			j += n;
			// Text may stop once the pattern reaches hours, minutes or seconds, but never inside
			// the date part.
			if (i >= len) {
				if (k >= 3 || time) break;
				return Long.MIN_VALUE;
			}
			if (k == 3) time = true;
			// After an hour run, m counts minutes, so hh:mm reads like hh:nn.
			if (k == 1 && time) k = 4;
			if (k == 1 && n == 3) {
				int m = len - i < 3 ? -1 : MONTHS.toLowerCase().indexOf(s.substring(i, i + 3).toLowerCase());
				// The remainder check keeps matches on name boundaries: "bma" is found at 5 inside
				// "janfebmar" and is rejected.
				if (m < 0 || m % 3 != 0) return Long.MIN_VALUE;
				v[1] = m / 3 + 1;
				i += 3;
				continue;
			}
			// A year takes up to four digits and every other field up to two.
			int start = i, max = k == 0 ? 4 : 2, x = 0;
			while (i < len && i - start < max && Character.isDigit(s.charAt(i))) x = x * 10 + s.charAt(i++) - '0';
			if (i == start) return Long.MIN_VALUE;
			// A one- or two-digit year below milleniumBoundary lands in the 2000s, the others in
			// the 1900s; with a boundary of 50, 49 gives 2049 and 50 gives 1950.
			if (k == 0 && i - start <= 2) x += x < database.milleniumBoundary ? 2000 : 1900;
			v[k] = x;
		}
		if (i < len) return Long.MIN_VALUE;
		cal.clear();
		// Non-lenient fields make an impossible month or day throw in getTimeInMillis, which
		// becomes Long.MIN_VALUE.
		cal.setLenient(false);
		cal.set(v[0], v[1] - 1, v[2], v[3], v[4], v[5]);
		try {
			return cal.getTimeInMillis();
		}
		catch (IllegalArgumentException e) {
			return Long.MIN_VALUE;
		}
	}

	/** The time now, or today at midnight unless nowMeansTime. */
	static long now(Database d) {
		Calendar cal = new GregorianCalendar();
		if (!d.nowMeansTime) {
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		return cal.getTimeInMillis();
	}

	static int run(String f, int j) {
		int n = 1;
		while (j + n < f.length() && Character.toLowerCase(f.charAt(j + n)) == Character.toLowerCase(f.charAt(j))) n++;
		return n;
	}

	public String toString(Object obj) {
		long t = ((Number) obj).longValue();
		if (t == Long.MIN_VALUE) return "NULL";
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(t);
		StringBuffer b = new StringBuffer();
		boolean time = false;
		for (int j = 0; j < format.length();) {
			char c = Character.toLowerCase(format.charAt(j));
			int n = run(format, j), x;
			j += n;
			switch (c) {
			case 'y':
				// Two y's print the last two digits of the year; any other count prints it modulo
				// 10000.
				x = cal.get(Calendar.YEAR) % (n == 2 ? 100 : 10000);
				break;
			case 'm':
				// mmm prints a month name only before the time part.
				if (n == 3 && !time) {
					int m = cal.get(Calendar.MONTH) * 3;
					b.append(MONTHS, m, m + 3);
					continue;
				}
				x = time ? cal.get(Calendar.MINUTE) : cal.get(Calendar.MONTH) + 1;
				break;
			case 'd':
				x = cal.get(Calendar.DATE);
				break;
			case 'h':
				time = true;
				x = cal.get(Calendar.HOUR_OF_DAY);
				break;
			case 'n':
				x = cal.get(Calendar.MINUTE);
				break;
			case 's':
				x = cal.get(Calendar.SECOND);
				break;
			default:
				// A separator run is copied as many times as it repeats.
				for (int k = 0; k < n; k++) b.append(format.charAt(j - n));
				continue;
			}
			String d = Integer.toString(x);
			// Zero-pads to the run length: a minute of 5 under nn prints 05.
			for (int k = d.length(); k < n; k++) b.append('0');
			b.append(d);
		}
		return b.toString();
	}

	/** 4 the default: kept as given, so NOW is read at each insert. */
	void setParameter(int id, Object param) {
		if (id == 4 && param != null) setDefault(param);
		else super.setParameter(id, param);
	}
}
