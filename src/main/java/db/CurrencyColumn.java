package db;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;

/**
 * Amounts as a Long count of 1/10^decimals units: a Long is taken as stored, other numbers and
 * strings such as "$12.34" as amounts. Shown with the currencySymbol and currencyDecimal properties.
 */
class CurrencyColumn extends LongColumn {
	char symbol;
	int decimals;

	CurrencyColumn(Table table, String name, char symbol, int decimals) throws SQLException {
		super(table, name);
		this.symbol = symbol;
		this.decimals = decimals;
		type = 6;
	}

	Object convert(Object obj) {
		if (obj == Database.nullString) return nullValue;
		if (obj instanceof Long || obj == null || obj instanceof String && ((String) obj).trim().length() == 0)
			return super.convert(obj);
		try {
			BigDecimal d;
			if (obj instanceof String) {
				StringBuffer b = new StringBuffer();
				for (char c : ((String) obj).toCharArray())
					if (c != symbol && c != database.currencySymbol && c != ',' && c != ' ') b.append(c);
				d = new BigDecimal(b.toString());
			}
			else d = new BigDecimal(obj.toString());
			return super.convert(new Long(d.movePointRight(decimals).setScale(0, RoundingMode.HALF_UP).longValueExact()));
		}
		catch (RuntimeException e) {
			return null;
		}
	}

	public String toString(Object obj) {
		long v = ((Number) obj).longValue();
		if (v == Long.MIN_VALUE) return "NULL";
		BigDecimal d = BigDecimal.valueOf(Math.abs(v), decimals).setScale(database.currencyDecimal, RoundingMode.HALF_UP);
		return (v < 0 ? "-" : "") + database.currencySymbol + d.toPlainString();
	}

	public Object amount(Object v) {
		return BigDecimal.valueOf(((Number) v).longValue(), decimals);
	}

	// decimals is kept in the header, so stored amounts keep their meaning whatever currencyDecimal says later
	void readHeader(RandomAccessFile f) throws IOException {
		super.readHeader(f);
		decimals = f.readByte();
	}

	void writeHeader(RandomAccessFile f) throws IOException {
		super.writeHeader(f);
		f.writeByte(decimals);
	}

	void setParameter(int id, Object param) {
		if (id == 4 && param != null) setDefault(param);
		else super.setParameter(id, param);
	}
}
