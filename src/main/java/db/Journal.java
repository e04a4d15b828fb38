package db;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Append-only undo log. The file starts with a 16-byte header: a version int, an int written as
 * 12, and the next transaction ID as a long. Each record after it holds a magic int, the
 * transaction ID long, a type int, the type's fields, and then a trailer holding the record's
 * length up to that trailer. Records are walked backwards from the end of the file using that
 * trailer.
 */
public class Journal
{
	File file;
	RandomAccessFile raf;
	FileDescriptor fd;
	int activeTransactions;
	Vector transactions;
	long nextTransactionId;
	String directory;
	String fileName;
	int journalLevel;
	Database database;

	static final int version = 3;

	private static final int JOURNAL_TRACE = 16;
	private static final int TRANS_ID_MAGIC_VALUE = 1416782190;
	private static final int END_OF_FILE = 1130915179;
	private static final int TRANSACTION_START = 1113941870;
	static final int TRANSACTION_END = 1164275295;
	static final int DELETE_ROW = 1147497588;
	static final int INSERT_ROW = 1231975028;
	static final int DELETE_BLOB = 1147300962;
	static final int INSERT_BLOB = 1231187042;
	private static final long FIRST_TRANS_ID = 1000;
	private static final int MAX_SYS_TABLE_ID = 1004;

	idbDataOutputStream recordStream;

	Table[] tables;

	static Integer zero = new Integer(0);
	static Integer one = new Integer(1);

	public Journal(Database db)
		throws SQLException
	{
		database = db;
		recordStream = new idbDataOutputStream(2048, 16);

		if (raf == null)
		{
			fileName = db.fileName + ".jrl";
			directory = database.tablePath;
			journalLevel = database.transLevel;
			transactions = new Vector(10, 10);
			nextTransactionId = 1000;
			open();
		}
	}
	/**
	* Add a transaction to the internal list
	**/
	synchronized void addTransaction(Transaction trans)
	{
		transactions.addElement(trans);
	}
	synchronized void closeJournal()
	{
		try
		{
			if (raf == null)
			{
				return;
			}
			raf.close();
			raf = null;
		}
		catch (IOException e)
		{
			throw sneakyThrow(new SQLException("Problem closing journal file: " + fileName
				+ " " + e.toString()));
		}
	}
	/**
	* Commit all uncommitted transations
	**/
	void commitAll()
	{
		Transaction transaction;
		try
		{
			synchronized (transactions)
			{
				for (int i = 0; i < transactions.size(); i++)
				{
					transaction = (Transaction)transactions.elementAt(i);
					transaction.commit(transaction.getSqlID());
				}
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}
	/**
	* Recover uncommitted transactions.
	* If systemTransactions is true, only uncommitted transactions on
	*		system tables are rolled back.
	* If systemTransactions is false, only uncommitted transactions on
	* 	user tables are rolled back.
	* At the end of this, the active transaction count is restored.
	**/
	public synchronized void doRecovery(boolean systemTransactions)
		throws IOException, SQLException
	{
		if (raf == null)
		{
			return;
		}
		if (raf.length() < 9)
		{
			return;
		}
		if (Trace.traceIt(JOURNAL_TRACE))
		{
			Trace.traceOut("Recoverying incomplete transactions, systemOnly="
				+ systemTransactions);
		}
		long id, foundStart;
		int tableid;
		int count = 0;
		Vector found = new Vector(10, 10);
		boolean dupID;
		long filePos = raf.getFilePointer();
		int activeSave = activeTransactions;
		//	Create a transaction for maintaining recovered values
		Transaction trans = new Transaction(database);
		// Records begin at offset 16, right after the header, so the scan ends once it steps back
		// to there.
		while (filePos > 16)
		{
			//	Find the start of the next record
			raf.seek(filePos);
			// readTransactionId leaves the pointer 12 bytes past the record start (magic plus ID),
			// so the start found below is where the next backward step begins.
			id = readTransactionId();
			trans.ID = id;
			if (id >= nextTransactionId)
			{
				nextTransactionId = id + 1;
			}
			foundStart = raf.getFilePointer() - 12;
			filePos = foundStart;
			//	Get the record type
			int recType = raf.readInt();

			// End-of-file records are only written when no transaction is active or a recovery
			// pass has finished, so nothing earlier needs rolling back.
			if (recType == END_OF_FILE)
			{
				break;
			}
			// Scanning backwards, the first record seen for an ID is that transaction's last one;
			// later hits on the same ID are older records and are ignored.
			dupID = false;
			//	Check if we have found this ID before
			for (int i = 0; i < found.size(); i++)
			{
				if (id == ((Long)found.elementAt(i)).longValue())
				{
					dupID = true;
					break;
				}
			}
			//	Not seen before, so roll it back if needed
			if (!dupID)
			{
				found.addElement(new Long(id));
				// If a transaction's last record is its start or end marker, it changed nothing
				// after starting or it finished, so there is nothing to undo.
				if (recType != TRANSACTION_END
					&& recType != TRANSACTION_START)
				{
					//	Get the table information and check if we need to roll it back
					tableid = raf.readInt();
					// Table IDs up to MAX_SYS_TABLE_ID count as system tables; each pass undoes
					// only one of the two groups.
					if ((tableid <= MAX_SYS_TABLE_ID && systemTransactions)
						|| (tableid > MAX_SYS_TABLE_ID
							&& !systemTransactions))
					{
						//	Set the file pointer at the end so we can recover
						raf.seek(raf.length());
						//	Set the active transaction count to force rollback
						activeTransactions = 2;
						//	Mark the transaction as journaled
						trans.journaled = true;
						// rollback needs the pointer at the end of file. Its closing
						// updateActiveCount(-1) takes the forced count of 2 down to 1, so the
						// zero-count reset does not run mid-scan. rollback appends records, but
						// filePos was saved, so the scan carries on from the earlier record.
						rollback(trans);
						count++;
					}
				}
			}
		}
		//	Reset the journal
		activeTransactions = activeSave;
		removeFromTransactionList(trans);
		raf.seek(raf.length());
		// Only the user-table pass writes this marker, so later recoveries stop here.
		if (!systemTransactions)
		{
			writeRecord(null, END_OF_FILE, 0, null, null, null);
		}
		if (Trace.traceIt(JOURNAL_TRACE))
		{
			Trace.traceOut("Recovery complete. " + found.size()
				+ " found, " + count + " rolled back");
		}
	}
	/**
	* Allocate a transaction ID.
	**/
	synchronized long allocateTransactionId()
	{
		// Pre-increment: the first call after a fresh start returns 1001, never FIRST_TRANS_ID,
		// which end-of-file records use.
		nextTransactionId++;
		if (Trace.traceIt(JOURNAL_TRACE))
		{
			Trace.traceOut("Allocated trans ID " + nextTransactionId);
		}
		return nextTransactionId;
	}
	/**
	* Read a transaction ID from the current location.
	**/
	private long readTransactionId()
	{
		try
		{
			long pos = raf.getFilePointer();
			long id;

			// The 4 bytes before the pointer are the length trailer. Example: pointer 124 and
			// trailer 20 give a record start of 124 - 20 - 4 = 100.
			raf.seek(pos - 4);
			pos = (pos - raf.readInt() - 4);
			raf.seek(pos);
			if (raf.readInt() != TRANS_ID_MAGIC_VALUE)
			{
				throw new SQLException("Internal error - could not read transaction marker");
			}
			id = raf.readLong();
			// An ID below FIRST_TRANS_ID is rejected in the same way as a missing magic value.
			if (id < FIRST_TRANS_ID)
			{
				throw new SQLException("Internal error - illegal transaction ID: "
					+ id);
			}
			return id;
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}
	/**
	* Find a table based on thr internal table ID
	**/
	private Table findTable(int id)
	{
		// Searches the array loaded by rollback. Returns null for an unknown ID, and the caller's
		// dereference then throws into rollback's catch.
		for (int i = 0; i < tables.length; i++)
		{
			if (tables[i].getTableID() == id)
			{
				return tables[i];
			}
		}
		return null;
	}
	private void open()
	{
		try
		{
			// At level 0 no file is opened and raf stays null; writeRecord also returns early at
			// this level.
			if (journalLevel == 0)
			{
				return;
			}
			try
			{
				file = new File(directory, fileName);
				raf = new RandomAccessFile(file, "rw");
				fd = raf.getFD();
				// A full header is 16 bytes. Anything shorter is treated as new, and the header is
				// written from offset 0.
				if (raf.length() > 15)
				{
					//	Get the version
					int v = raf.readInt();
					// The second header int is read and skipped.
					raf.readInt();
					// Check version
					if (v > version)
					{
						raf.close();
						throw new SQLException("Journal file created with a later version.");
					}
					nextTransactionId = raf.readLong();
					if (nextTransactionId < FIRST_TRANS_ID)
					{
						raf.close();
						throw new SQLException("Internal error - illegal transaction ID: "
							+ nextTransactionId);
					}
				}

				else
				{
					raf.writeInt(version);
					raf.writeInt(12);
					raf.writeLong(nextTransactionId);
				}
				// All later writes append; doRecovery and rollback both begin from this end
				// position.
				raf.seek(raf.length());
			}
			catch (IOException e)
			{
				throw new SQLException("Problem opening/creating journal file: "
					+ fileName + " " + e.toString());
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}
	/**
	* Remove a transaction from the list
	**/
	public synchronized void removeFromTransactionList(Transaction trans)
		throws SQLException
	{
		transactions.removeElement(trans);
	}
	/**
	* Roll back a transaction.
	**/
	public synchronized void rollback(Transaction trans)
		throws SQLException
	{
		//	Check if the transaction has been rolled back
		if (!trans.journaled)
		{
			trans.finish(true);
			return;
		}
		int tableID;
		int colID;
		long blobPosition;
		long end;
		long id;
		long pos = 0;
		byte noAutoInc;
		BlobColumn column;
		Table table;
		//	We need to find the current end of file
		trans.setLogging(false);
		tables = database.getTableArray();
		if (Trace.traceIt(JOURNAL_TRACE))
		{
			Trace.traceOut("Rolling back transaction " + trans.ID);
		}
		//	Scan backwards through the log until we reach the beginning
		//	of the active transaction
		try
		{
			end = raf.getFilePointer();
			pos = raf.length();
			// The backward scan must begin at the true end, and the closing end record is written
			// back at this position.
			if (pos != end)
			{
				throw new SQLException("Internal error - journal pointer not at end" + "\nfp="
					+ end + " Journal length=" + pos);
			}
		}
		catch (Exception e)
		{
			throw new SQLException(e.toString());
		}
		pos = end;
		while (true)
		{
			long at = pos;
			try
			{
				raf.seek(pos);
				id = readTransactionId();
				// Step back to this record's start so the next pass reads the trailer of the
				// record before it.
				pos = raf.getFilePointer() - 12;
				if (id == trans.ID)
				{
					int recType = raf.readInt();
					//	Reverse the effect of this record;
					switch (recType)
					{
						case DELETE_ROW:
							tableID = raf.readInt();
							int rowID = raf.readInt();
							noAutoInc = raf.readByte();
							table = findTable(tableID);
							if (Trace.traceIt(JOURNAL_TRACE))
							{
								Trace.traceOut(" Un-Delete row=" + rowID + " Table "
									+ table.getTableName() + " noAutoInc="
									+ noAutoInc);
							}
							//	Get row vals from table
							Vector row = new Vector(table.getColCount());

							// The deleted row's values are still readable here. Element 0, the ID,
							// is cleared so the insert recreates it.
							table.getRow(rowID, row);
							//	Clear the ID. It will be recreated
							row.setElementAt(zero, 0);
							boolean save = table.noAutoInc;
							try
							{
								// Uses the noAutoInc flag recorded at delete time, so an
								// auto-increment column gets back its old value rather than a new
								// one. The finally block restores the table's current flag.
								table.noAutoInc = noAutoInc == 1;
								table.writeRow(row, rowID, null);
							}
							catch (Exception ex)
							{
								System.out.println("Error un-deleting row: " +
									ex.toString());
							}
							finally
							{
								table.noAutoInc = save;
							}
							break;
						case INSERT_ROW:
							tableID = raf.readInt();
							rowID = raf.readInt();
							table = findTable(tableID);
							if (Trace.traceIt(JOURNAL_TRACE))
							{
								Trace.traceOut(" Un-Insert row=" + rowID + " Table "
									+ table.getTableName());
							}
							table.deleteRow(rowID, null);
							break;
						case TRANSACTION_START:
							//	Tell the transaction we've finished with it but with
							//	no updates to commit.
							//	Put the end of file back to where we started scanning
							//	Allocate a new transaction ID.
							raf.seek(end);
							// Reaching the start record means every change is undone. The end
							// record, with status 2, goes at the original end, and the count drop
							// below may reset the journal.
							writeRecord(trans, TRANSACTION_END, 2, null, null, null);
							trans.finish(true);
							allocateTransactionId();
							trans.journaled = false;
							updateActiveCount( -1);
							if (Trace.traceIt(JOURNAL_TRACE))
							{
								Trace.traceOut("Rollback complete");
							}
							tables = null;
							return;
						case DELETE_BLOB:
							tableID = raf.readInt();
							colID = raf.readInt();
							blobPosition = raf.readLong();
							table = findTable(tableID);
							column = (BlobColumn)table.getColByID(new Integer(colID));
							if (Trace.traceIt(JOURNAL_TRACE))
							{
								Trace.traceOut(" Un-Delete Blob offset=" + blobPosition
									+ " Column " + colID);
							}
							break;
						case INSERT_BLOB:
							tableID = raf.readInt();
							colID = raf.readInt();
							blobPosition = raf.readLong();
							table = findTable(tableID);
							column = (BlobColumn)table.getColByID(new Integer(colID));
							column.removeBlob(blobPosition);
							if (Trace.traceIt(JOURNAL_TRACE))
							{
								Trace.traceOut(" Un-Insert Blob offset="
									+ blobPosition + " Column " + colID);
							}
							break;
						case TRANSACTION_END:
							int status = raf.readInt();
							if (Trace.traceIt(JOURNAL_TRACE))
							{
								Trace.traceOut("End status=" + status);
							}
							break;
						default:
					}
				}
			}
			catch (Exception ex)
			{
				System.out.println(Thread.currentThread().getName()
					+ " Exception during rollback " + ex.toString());
				// A record that cannot be read would be read again forever: stop, with the
				// journal pointer back at the end.
				if (pos == at)
				{
					try
					{
						raf.seek(end);
					}
					catch (IOException e)
					{
					}
					throw new SQLException("Rollback failed: " + ex.toString());
				}
			}
		}
	}
	/**
	* Update the number of active transactions. When there are no more
	* uncommitted transactions, the journal file is deleted and recreated,
	* or an end of file record is written at higher journal levels.
	**/
	synchronized void updateActiveCount(int count)
	{
		activeTransactions += count;
		// The count must stay between zero and the number of listed transactions.
		if (activeTransactions < 0 || activeTransactions > transactions.size())
		{
			throw sneakyThrow(new SQLException("Internal error - active transaction count="
				+ activeTransactions));
		}
		if (activeTransactions == 0)
		{
			// With no active transactions, levels below 2 start a fresh file holding only a header
			// with the current next ID. Higher levels keep the records and append an end-of-file
			// marker.
			if (journalLevel < 2)
			{
				try
				{
					raf.close();
					file.delete();
				}
				catch (Exception e)
				{
					throw sneakyThrow(new SQLException("Problem deleting journal file "
						+ e.toString()));
				}
				open();
			}
			else
			{
				writeRecord(null, END_OF_FILE, 0, null, null, null);
			}
		}
		if (Trace.traceIt(JOURNAL_TRACE))
		{
			Trace.traceOut("Active transactions " + activeTransactions);
		}
	}
	/**
	* Write a transaction record
	**/
	synchronized void writeRecord(Transaction trans, int action, int rowID,
		Table table, Column column, Object val)
	{
		long transID;
		long blobPos;

		if (journalLevel == 0)
		{
			return;
		}
		//	End of file records use the lowest transaction ID
		transID = FIRST_TRANS_ID;
		if (action != END_OF_FILE)
		{
			transID = trans.ID;
			if (transID < FIRST_TRANS_ID)
			{
				throw sneakyThrow(new SQLException("Internal error - illegal transaction ID: "
					+ trans.ID));
			}
			// This is the transaction's first record. The flag is set before the recursive call so
			// that call does not recurse again. The start record is fully written before this
			// record's buffer is reset, so the shared recordStream is not overwritten mid-record.
			if (!trans.journaled)
			{
				trans.journaled = true;
				updateActiveCount(1);
				writeRecord(trans, TRANSACTION_START, 0, null, null,
					null);
			}
		}
		try
		{
			recordStream.reset();

			recordStream.writeInt(TRANS_ID_MAGIC_VALUE);
			recordStream.writeLong(transID);
			recordStream.writeInt(action);
			switch (action)
			{
				case INSERT_ROW:
					// rollback reads fields written with writeVarInt back with readInt, so both
					// sides must agree on their width.
					recordStream.writeVarInt(table.getTableID());
					recordStream.writeVarInt(rowID);
					//	If this is a index table, then write out the position
					//	and length of the field rather than the whole field.
					if (table instanceof indexTable)
					{
						indexTable it = (indexTable)table;
						int pos = it.getFieldPosition(rowID);
						int len = it.getFieldLength(rowID);
						recordStream.writeVarInt(pos);
						recordStream.writeVarInt(len);
					}
					else
					{
						recordStream.writeBytes((byte[])val);
					}
					if (Trace.traceIt(JOURNAL_TRACE))
					{
						Trace.traceOut("Trans " + transID + " Insert row=" + rowID
							+ " Table = " + table.getTableName());
					}
					break;
				case DELETE_ROW:
					recordStream.writeVarInt(table.getTableID());
					recordStream.writeVarInt(rowID);
					byte noAutoInc = (byte)(table.noAutoInc ? 1 : 0);
					recordStream.writeByte(noAutoInc);
					if (Trace.traceIt(JOURNAL_TRACE))
					{
						Trace.traceOut("Trans " + transID + " Delete row=" + rowID
							+ " Table = " + table.getTableName() + " noAutoInc = "
							+ noAutoInc);
					}
					break;
				case INSERT_BLOB:
					blobPos = ( (Long)val).longValue();
					recordStream.writeVarInt(table.getTableID());
					recordStream.writeVarInt(column.getColID());
					recordStream.writeLong(blobPos);
					if (Trace.traceIt(JOURNAL_TRACE))
					{
						Trace.traceOut("Trans " + transID + " Insert Blob offset=" + blobPos);
					}
					break;
				case DELETE_BLOB:
					blobPos = ( (Long)val).longValue();
					recordStream.writeVarInt(table.getTableID());
					recordStream.writeVarInt(column.getColID());
					recordStream.writeLong(blobPos);
					//	Remember the deleted column and value in the transaction
					trans.deletedColumns.addElement(column);
					trans.blobValues.addElement(val);
					if (Trace.traceIt(JOURNAL_TRACE))
					{
						Trace.traceOut("Trans " + transID + " Delete Blob offset=" + blobPos);
					}
					break;
				case TRANSACTION_END:
					int status = rowID;
					recordStream.writeVarInt(status);
					if (Trace.traceIt(JOURNAL_TRACE))
					{
						Trace.traceOut("Trans " + transID + " End status=" + status);
					}
					break;
				default:
					break;
			}
			// readTransactionId uses this trailer to find the start of the record.
			recordStream.writeVarInt(recordStream.count);
			synchronized (raf)
			{
				raf.write(recordStream.buffer, 0, recordStream.count);
				if (!database.fastUpdate && action == TRANSACTION_END)
				{
					fd.sync();
				}
			}
		}
		catch (IOException e)
		{
			throw sneakyThrow(new SQLException("Error writing transaction record: "
				+ e.toString()));
		}
	}
	/**
	* Rethrow a checked exception without declaring it.
	**/
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
