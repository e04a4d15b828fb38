/*
 * Stores a 64-bit integer column that uses Long.MIN_VALUE as its null marker and keeps a running
 * next value for auto-increment. Values come from table.rowData through the base class's cache:
 * getValue caches what it reads, while the equality check reads the stored long without caching
 * it. convert both hands out auto-increment values and pushes nextValue past any explicit value it
 * accepts. close and writeColumn write the flag and nextValue after the base column data, and
 * readColumn reads them back in that same order.
 */
package db;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

class LongColumn extends Column
{
	/**
	 * Next auto-increment value, starting at 10000000000; convert, adjustNext and setParameter
	 * keep it above every value they see.
	 */
	long nextValue;
	boolean autoIncrement;
	/** Array to use for number to string conversions */
	final static char[] DIGITS =
	new char[]
	{
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
	};
	final static String[] DIGIT_STRINGS =
	new String[]
	{
		"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
	};

	LongColumn(Table table, String columnName)
		throws SQLException
	{
		super(table, columnName, 8);
		// Because Long.MIN_VALUE means null, it can never be a real value: setParameter rejects it
		// as a default and compareValues treats it as null.
		nullValue = new Long(Long.MIN_VALUE);
		nextValue = 10000000000L;
		type = 4;
	}

	void close(RandomAccessFile file) throws IOException
	{
		super.close(file);
		file.writeBoolean(autoIncrement);
		file.writeLong(nextValue);
	}

	boolean matches(int currentRow, Object matchVal, int operation, boolean nulls)
		throws SQLException
	{
		Object thisVal;
		// For equality, first do a quick check against the stored value
		if (operation == Search.op_eq)
		{
			// The stored value is checked first without caching, and the full value is fetched
			// only on a match.
			if (matchesStored(currentRow, (Number)matchVal))
			{
				//	Get the value and do a jdbc check
				if (nulls)
				{
					// With nulls true, compareValues would only repeat the equality test that
					// matchesStored has just passed, so true can be returned at once.
					return true;
				}
				thisVal = getValue(currentRow);
				return compareValues(thisVal, matchVal, operation, nulls);
			}
			return false;
		}

		thisVal = getValue(currentRow);
		return compareValues(thisVal, matchVal, operation, nulls);
	}
	/**
	* Compare two values for the matches() method.
	**/
	static boolean compareValues(Object thisVal, Object matchVal, int operation,
		boolean nulls) throws SQLException
	{
		long val1 = ( (Number)thisVal).longValue();
		long val2 = ( (Number)matchVal).longValue();
		// With nulls false, any comparison that involves the null marker fails, even op_neq.
		if ( (nulls == false) && ((val1 == Long.MIN_VALUE)
			|| (val2 == Long.MIN_VALUE)))
		{
			return false;
		}
		switch (operation)
		{
			case Search.op_neq:
				return val1 != val2;
			case Search.op_eq:
				return val1 == val2;
			case Search.op_gt:
				return val1 > val2;
			case Search.op_geq:
				return val1 >= val2;
			case Search.op_lt:
				return val1 < val2;
			case Search.op_leq:
				return val1 <= val2;
			default:
				throw new SQLException("Internal error: undefined operation: "
					+ operation, "XOPEN?");
		}
	}
	/**
	* Compare the stored value of a row with the given number
	* without caching it.
	**/
	private boolean matchesStored(int currentRow, Number val)
		throws SQLException
	{
		long longVal = val.longValue();
		Object thisVal = super.getValue(currentRow);
		// Not cached: the value is read from table.rowData, which is released right after. Unlike
		// getValue, nothing is added to the cache.
		if (thisVal == null)
		{
			try
			{
				long storedVal = table.rowData.readLong();
				table.signalCache();
				if (storedVal != longVal)
				{
					return false;
				}
				return true;
			}
			catch (Exception e)
			{
				throw new SQLException("IO problem: " + e.toString() + e.getMessage());
			}
		}
		return ( (Long)thisVal).longValue() == longVal;
	}
	Object getValue(int row)
		throws SQLException
	{
		Object val = super.getValue(row);
		if (val == null)
		{
			try
			{
				val = new Long(table.rowData.readLong());
				table.signalCache();
			}
			catch (Exception e)
			{
				throw new SQLException("IO problem: " + e.toString() + e.getMessage());
			}
			//	Add to cache
			cache.add(val, row);
		}
		return val;
	}
	int hashValue(Object val)
	{
		long longVal = ( (Number)val).longValue();
		// Folds the high and low 32 bits together with XOR; for example 0x0000000100000002 hashes
		// to 1 ^ 2 = 3.
		return (int) (longVal >> 32) ^ (int)longVal;
	}
	boolean isBlob()
	{
		return false;
	}
	public boolean isAutoIncrement()
	{
		return autoIncrement;
	}
	public boolean isNull(Object val)
	{
		return ( (Long)val).equals(nullValue);
	}
	boolean isNumericType()
	{
		return true;
	}
	void readColumn(RandomAccessFile file) throws IOException
	{
		super.readColumn(file);
		autoIncrement = file.readBoolean();
		nextValue = file.readLong();
		if (autoIncrement)
		{
			hasIdentity = true;
		}
	}
	void adjustNext(Object val)
	{
		if (!autoIncrement)
		{
			return;
		}
		long longVal = ( (Long)val).longValue();
		// For example, with nextValue at 100, a value of 150 raises it to 151, while 50 leaves it
		// unchanged.
		if (longVal >= nextValue)
		{
			nextValue = longVal + 1;
		}
	}
	void setFlagProperty(int propID, boolean on)
	{
		switch (propID)
		{
			case 5:
				autoIncrement = on;
				break;
			default:
				super.setFlagProperty(propID, on);
		}
	}
	void setParameter(int propID, Object param)
	{
		switch (propID)
		{
			case 4:
				if (param == null)
				{
					super.setParameter(propID, null);
					break;
				}
				// The default arrives as text, so a malformed string throws NumberFormatException
				// from the Long constructor.
				Long val = new Long( (String)param);
				//	Check if this is a valid default
				if (val.longValue() == Long.MIN_VALUE)
				{
					throw new NumberFormatException(param.toString());
				}
				super.setParameter(propID, val);
				break;
			case 7:
				//	Set next value to either the default start or the max value + 1
				if (param == null)
				{
					Object max = null;
					// Rows are numbered 1 to rowCount and deleted rows are skipped, so max ends as
					// the largest live value plus one; values 5, 9 and 7 give 10. A row whose read
					// fails is printed and skipped. If there are no live rows, max falls back to
					// 10000000000.
					for (int i = 1; i <= table.rowCount; i++)
					{
						try
						{
							if (table.rowDeleted(i))
							{
								continue;
							}
							Object val1 = getValue(i);
							if (max == null)
							{
								max = new Long( ( (Number)val1).longValue() + 1);
							}
							else
							{
								long v = ( (Number)max).longValue();
								long v1 = ( (Number)val1).longValue();
								if (v1 >= v)
								{
									max = new Long(v1 + 1);
								}
							}
						}
						catch (SQLException sqe)
						{
							System.out.println(sqe.toString());
						}
					}
					if (max == null)
					{
						max = new Long(10000000000L);
					}
					param = max;
				}
				nextValue = ( (Number)param).longValue();
				break;
			default:
				super.setParameter(propID, param);
		}
	}
	Object convert(Object obj)
	{
		Long val;
		long longVal;
		// While auto-incrementing, any supplied value is ignored unless the table is loading or
		// noAutoInc is set, as Journal does while it writes back an un-deleted row.
		if (autoIncrement && !table.noAutoInc && !table.loading)
		{
			return new Long(nextValue++);
		}
		if (obj == null)
		{
			return nullValue;
		}
		if (obj instanceof String)
		{
			String str = (String)obj;
			if (str.length() == 0)
			{
				return nullValue;
			}
			try
			{
				val = new Long(str);
			}
			catch (Exception exc)
			{
				// Unparseable strings and unsupported types return null rather than throwing.
				return null;
			}
		}
		else if (obj instanceof Long)
		{
			return obj;
		}
		else if (obj instanceof Number)
		{
			longVal = ( (Number)obj).longValue();
			val = new Long(longVal);
		}
		else
		{
			return null;
		}

		longVal = val.longValue();
		// The null marker is accepted only where nullAllowed is set.
		if ( (longVal == Long.MIN_VALUE) && !nullAllowed)
		{
			return null;
		}
		//	Check if the new value is >= current next value
		if (longVal >= nextValue)
		{
			nextValue = longVal + 1;
		}
		return val;
	}
	/**
	* Helper function: get the string for this long, built from the
	* digit tables above.
	**/
	public String toString(Object obj)
	{
		String s;
		long abs = ( (Number)obj).longValue();
		if (abs == Long.MIN_VALUE)
		{
			return "NULL";
		}
		int radix = 10;

		boolean neg = abs < 0;

		// The negation can't overflow, since Long.MIN_VALUE has already returned "NULL".
		abs = (neg ? -abs : abs);
		if (!neg && abs < 10)
		{
			return DIGIT_STRINGS[(int)abs];
		}
		StringBuffer buf = database.getStringBuffer();
		// Digits are appended least significant first, followed by the sign, and the buffer is
		// then reversed; -120 builds "021-" and becomes "-120".
		for (; abs >= radix; abs /= radix)
		{
			int digit = (int) (abs % radix);
			buf.append(DIGITS[digit]);
		}
		int digit = (int) (abs % radix);
		buf.append(DIGITS[digit]);
		if (neg)
		{
			buf.append('-');
		}
		s = buf.reverse().toString();
		database.returnStringBuffer(buf);
		return s;
	}
	void writeColumn(RandomAccessFile file) throws IOException
	{
		super.writeColumn(file);
		file.writeBoolean(autoIncrement);
		file.writeLong(nextValue);
	}
	void writeValue(idbDataOutputStream buffer, Object val, Transaction trans,
		int op)
	{
		// Writes exactly 8 bytes, matching the width passed to the base constructor.
		buffer.writeLong(( (Long)val).longValue());
	}
}
