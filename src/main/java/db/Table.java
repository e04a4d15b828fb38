/*
 * Stores a table as fixed-length records in a .tbl file: a header of version, flags, row count and
 * deleted count, then column descriptors, the record length and the records themselves, ended by a
 * record whose first byte is -1. A table is either loaded from its catalog rows and opened with
 * openFile, or built with initFile, addColumn calls and createFile. Reads go through seekRow,
 * which fills a window of records in rowCache, and writes go through writeRow, which fills
 * rowBuffer column by column, then journals, stores and indexes the row and fires triggers.
 * markDirty puts -1 in place of the row count and saveCounts writes the real counts back, so an
 * openFile that reads -1 takes the recovery path. lock and unlock hand the table to one
 * transaction at a time, and the deletion bounds they reset steer which deleted row addRow reuses.
 */
package db;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Vector;

/**
 * lt and swap take zero-based row numbers and add one before reading, so an ordering pass over
 * this table works on positions 0 to rowCount - 1.
 */
public class Table extends Observable implements BTreeObject
{
 String tableName; //file name portion
 /**
  * Bytes per record, the sum of the lengths passed through addColumn; record n starts at dataStart
  * + (n - 1) * recordLength.
  */
 int recordLength;
 Vector columns;
 /**
  * Highest row number in use, counted from 1; deleted rows stay within it and are counted again in
  * deletedRows.
  */
 int rowCount;
 int deletedRows;
 Vector indexes;
 String dbPath; //path portion
 File tableFile;
 RandomAccessFile raf;
 FileDescriptor fd;
 /**
  * Flag column read by rowDeleted and written by deleteRow; getRow treats a value of -1 in column
  * 0 as the end-of-data record.
  */
 ByteColumn controlColumn;
 long headerPos; //Position of row & deleted row counts
 long dataStart; //Beginning of row records
 /**
  * One record's bytes; outStream serializes column values into it before writeRow or deleteRow
  * copies it to the file.
  */
 byte[] rowBuffer;
 idbDataOutputStream outStream;
 ByteArrayInputStream rowIn;
 DataInputStream rowData;
 /**
  * Holds cacheCount records starting at row cacheStart, up to rowCacheSize of them, loaded by
  * seekRow and patched by writeRow and deleteRow.
  */
 byte[] rowCache;
 int cacheStart, cacheCount;
 Database database;
 Journal journal;
 /**
  * Lowest deleted row known, a candidate for reuse in addRow; 0 when no row is deleted.
  */
 int firstDeleted;
 int rowCacheSize;
 Integer tableId;
 int tableType;
 boolean needsRecovery;
 static int counter;
 Transaction transaction;
 int lockCount;
 Thread lockThread;
 /**
  * Bounds of rows deleted since the current lock was first taken; lock resets them to
  * Integer.MAX_VALUE and 0, and addRow reuses firstDeleted only when it lies below minDeleted.
  */
 int minDeleted, maxDeleted, prevMaxDeleted;
 /**
  * Bit row - 1 is set for each of rows 1 to 256 deleted under the current lock; lock clears it.
  */
 BitSet deletedBits;
    /**
     * Column positions named by addOrderBy, in priority order; lt compares rows on orderCount of
     * them.
     */
    int[] orderCols;
    int orderCount;

 boolean pending;
 Vector triggers;
 boolean updating;
 boolean noAutoInc, loading;
 boolean dirty, isClosed, fileDirty;
    boolean noSync;
 /**
  * When set, getRow reads stored row order[n - 1] + 1 for row n, so reads follow a zero-based
  * permutation.
  */
 int[] order;

    int fileVersion;

    int fileFlags;

    TableEncrypt encryption;
    byte[] decryptBuf;
    /**
     * One entry per column, holding its offset, passed to TableEncrypt with each record;
     * setTableEncryption rebuilds it.
     */
    int[] encryptKeys;
    /**
     * Row whose decrypted bytes sit in decryptBuf, 0 for none; writing or deleting that row resets
     * it so the next read decrypts again.
     */
    int cachedRow;
    boolean tempRegistered;
    /**
     * cacheBusy is set by seekRow while a caller works on rowCache and cleared by signalCache;
     * seekRow waits on rowCache while it is set.
     */
    boolean unusedFlagA, cacheBusy;

    Runtime runtime;
    /**
     * For row n of this table, entry n - 1 holds the row of underlyingTable it came from.
     */
    GrowArray underlyingRows;
    Table underlyingTable;

    public static final int
        VANILLA_TABLE = 1,
        INDEX_TABLE = 2,
        TEMP_TABLE = 3;

    /**
     * Values written to the control column for a deleted row and a live one.
     */
    static final Integer
        DELETED_MARK = new Integer(1),
        NOT_DELETED = new Integer(0);

 /**
  * While bulkBuffer is non-null, writeRow appends records to it instead of the file; bulkLimit is
  * its size in bytes, bulkPos the bytes used and bulkStartRow the row of its first record.
  */
 byte[] bulkBuffer;
 int bulkLimit, bulkPos, bulkStartRow;

 /**
  * Loads a table from its catalog row vColumns and its column rows in sysTable, which rowHash
  * groups by table ID; with vColumns null the name comes from tableName and the ID is set to 1002.
  */
 Table(IdbVector vColumns, Table sysTable, Object tableName,
          Hashtable rowHash)
    {
  try {

        runtime = Runtime.getRuntime();

  database = sysTable.database;

  journal = database.journal;
        noSync = database.fastUpdate;
  columns = new Vector(10,10);
  indexes = new Vector(10,10);
  deletedBits = new BitSet(256);
 rowCacheSize = database.getIntProperty("rowCacheSize", "20");

  if(vColumns != null) {

   // Catalog row fields 1, 2 and 5 hold the table ID, name and type.
   tableId = vColumns.getIntegerAt(1);

   this.tableName = vColumns.getStringAt(2);

   if(tableId.intValue() < 1000)
    throw new SQLException("Internal error - illegal table ID: " +
      tableId + " column: " + this.tableName);

   //catalog tables: nothing more to load
   if(tableId.equals(new Integer(1000)))
    return;

   // Table ID 1002 also returns here, leaving the file unopened and tableType unset.
   if(tableId.equals(new Integer(1002)))
    return;
   tableType = vColumns.getIntAt(5);

   // tableType is set first because resolveFolder picks the temp folder by type.
   resolveFolder();
  }
  else {
   this.tableName = (String) tableName;
   tableId = new Integer(1002);
   dbPath = database.tablePath;
   tableType = VANILLA_TABLE;
  }

  // Each element is an int array whose first entry is the sysTable row describing one column; the
  // single row vector below is refilled for each of them.
  Vector colRows = (Vector) rowHash.get(tableId);

  IdbVector row = new IdbVector(sysTable);

  for(int j = 0; j < colRows.size(); j++)
  {
   int rowNum = ((int[]) colRows.elementAt(j))[0];

   sysTable.getRow(rowNum, row);

   //extract data from row
   int colId = row.getIntAt(1);
   String colName = row.getStringAt(3);
   String colFlagStr = row.getStringAt(4);
   int colType = row.getIntAt(5);
   int colOffset = row.getIntAt(6);
   int colLen = row.getIntAt(7);
   int cCond = row.getIntAt(8);
   int cAmt = row.getIntAt(9);

   String defaultStr = row.getStringAt(10);

   if(colId < 1000)
    throw new SQLException("Internal error - illegal column ID: " +
      colId + " column: " + colName);

   Object defaultObj = null;
   Column column;

   // Type codes 1 to 11 choose the Column class and any other code aborts the load; a type 3
   // column of 44 bytes holds (44 - 4) / 2 = 20 characters, a type 11 column of 44 bytes holds 40.
   switch(colType) {
    case 1:
     column = new ByteColumn(this, colName);
     if(colName.equals("$$control")) controlColumn = (ByteColumn) column;
     break;

    case 2:
     column = new IntegerColumn(this, colName);
     break;

    case 3:
     column = new StringColumn(this, colName, (colLen - 4)/2);
     break;

    case 4:
     column = new LongColumn(this, colName);
     break;

    case 5:
     column = new DateColumn(this, colName, "dd-mmm-yyyy");
     break;

    case 6:
     column = new CurrencyColumn(this, colName, '$', 2);
     break;

    case 7:
     column = new FloatColumn(this, colName);
     break;

    case 8:
     column = new DoubleColumn(this, colName);
     break;

    case 9:
     column = new IndexColumn(this, colName, 0);
     break;

    case 10:
     column = new BlobColumn(this, colName, 0);
     break;

    case 11:
     column = new Char1Column(this, colName, colLen - 4);
     break;

    default:
     throw new SQLException("Corrupt columns table");
   }
   column.setCacheCondition(cCond, cAmt, true);

   // Offset and column ID come from the catalog row, not from addColumn.
   column.offset = colOffset;
   column.columnId = new Integer(colId);
   // Flags are matched as substrings of the text saveCatalog writes: .PK sets flag 1, .UNIQ flag 2
   // and .~NULL flag 3.
   if(colFlagStr.indexOf(".PK") >= 0)
    column.setFlag(1, true);
   if(colFlagStr.indexOf(".UNIQ") >= 0)
    column.setFlag(2, true);
   if(colFlagStr.indexOf(".~NULL") >= 0)
    column.setFlag(3, true);

   if(! StringColumn.isNullString(defaultStr))
    column.setParameter(4, defaultStr);

  }

  try {
   // openFile returns false only when the file does not exist; it also reads the descriptors,
   // checks the record length and registers the table.
   if(!openFile(this.tableName))
    throw new SQLException("Could not open table " + this.tableName +
     " in path " + dbPath);
   database.logMemory();
  }
  catch(Exception ioe) {
   // Exceptions other than IOException pass through unchanged, while IO failures become an
   // SQLException carrying the message.
   if(!(ioe instanceof IOException)) throw ioe;
   throw new SQLException("IO problem: " + ioe.toString() + ioe.getMessage());
  }
  }
  catch(Throwable t) {
   // Any checked exception from the body reaches the caller as itself, without a throws clause.
   throw sneakyThrow(t);
  }
 }

 /**
  * Creates a new table file
  */
 public Table(String tabName, Database db, Transaction tx)
  throws SQLException
 {
  // tableType must be set before initFile, which reads it to choose the folder and whether to open
  // a file.
  tableType = VANILLA_TABLE;
  try {
   initFile(tabName, db);
  }
  catch(Exception ioe) {
   if(!(ioe instanceof IOException)) throw ioe;
            throw new SQLException("IO problem: " + ioe.toString() + ioe.getMessage());
  }
  // The creating transaction holds the table lock from the start; lock returns at once for a null
  // transaction.
  lock(tx);
 }

 /**
  *Additional constructor, also used for creating temp tables
  */
 Table(String tabName, Database db, boolean temp, boolean perCache)
 {
  try {
  if(temp)
   tableType = TEMP_TABLE;
  else
   tableType = VANILLA_TABLE;

  // A perCache table is registered with the database in createFile even when it has no file, and
  // finalize removes it again.
  if(perCache) tempRegistered = true;

  try {
   initFile(tabName, db);
  }
  catch(Exception ioe) {
   if(!(ioe instanceof IOException)) throw ioe;
   throw new SQLException("IO problem: " + ioe.toString() + ioe.getMessage());
  }
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 /**
  * Columns are laid out in call order, each starting where the last ended: adding columns of 1, 4
  * and 8 bytes gives offsets 0, 1 and 5 and a recordLength of 13.
  */
 void addColumn(Column col)
 {
  col.setOffset(recordLength);
  recordLength += col.getLength();
  columns.addElement(col);
 }

 /**
  * Finds the column by exact name, by tableName.colName, or without a table name by the part after
  * the dot, and failing those by position; stores its index in orderCols and sets sortMode 1, or 2
  * for descending.
  */
 void addOrderBy(String tableName, String colName, boolean desc)
 {
  try {
  if(orderCols == null) {
      orderCols = new int[columns.size()];
      orderCount = 0;
  }
  Column col = null;
  int colIdx = 0;
  String tmpName = null;
  if(tableName != null) {
   tmpName = tableName + "." + colName;
  }

  // An exact or qualified match ends the search, but a match on the part after the dot keeps
  // scanning, so with columns a.x and b.x the name x throws as ambiguous.
  for(int i = 0; i < columns.size(); i++) {
   Column tcol = (Column) columns.elementAt(i);
   if(colName.equalsIgnoreCase(tcol.getName())) {
    col = tcol;
    colIdx = i;
    break;
   }

   if(tableName != null) {
    if(tmpName.equalsIgnoreCase(tcol.getName())) {
     col = tcol;
     colIdx = i;
     break;
    }
   }
   else {
    String name = tcol.getName();
    int idx = name.indexOf('.');

    if(idx >= 0 && colName.equalsIgnoreCase(name.substring(idx + 1))) {
     if(col != null)
      throw new SQLException("Ambiguous column name: " + colName);
     col = tcol;
     colIdx = i;
    }
   }
  }
  if(col == null) {
      // Not found by name, try it as a column position
      try {
          // The position is a zero-based index into columns.
          colIdx = Integer.parseInt(colName);
          col = (Column) columns.elementAt(colIdx);
      }
      catch(Exception e) {
        throw new SQLException("ORDER BY column, "
                + colName + ", must be in the column selection");
      }
  }


  // orderCols has one slot per column, sized at the first call.
  orderCols[orderCount++] = colIdx;
  col.sortMode = 1;
  if(desc) {
   col.sortMode = 2;
  }
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 /**
  * Picks the row number, turns a Hashtable keyed by column name into a Vector in column order, and
  * passes it to writeRow; returns the row used.
  */
 public int addRow(Object o, Transaction tx)
 throws SQLException
 {
  int row = rowCount+1;

        if(deletedRows > 0) {
   // firstDeleted is reused only when below every row deleted under the current lock: with
   // firstDeleted 3 and minDeleted 7, row 3 is taken. Otherwise, with searchDeletes, rows from
   // maxDeleted + 1 up to rowCount - 1 are scanned and the last deleted one found is used, so with
   // maxDeleted 10 and rows 12 and 15 deleted the row is 15.
   if(firstDeleted < minDeleted)
    row = firstDeleted;
            else if(database.searchDeletes &&
                    maxDeleted != Integer.MAX_VALUE) {
                for(int k = maxDeleted + 1; k < rowCount; ++k)
     if(rowDeleted(k)) row = k;

   }
  }
  Vector vect = null;

  if(o instanceof Hashtable) {
   Hashtable rowHash = (Hashtable) o;

   vect = new Vector(columns.size());
   for(int i = 0; i < columns.size(); i++) {
    Column col = (Column) columns.elementAt(i);
    Object obj = rowHash.get(col.getName());

    // A missing value, or the very "NULL" literal instance compared by identity, is replaced with
    // the column's null value.
    if(obj == null || obj == "NULL")
     obj = col.nullValue();

    vect.addElement(obj);
   }
  }
  else vect = (Vector) o;

  // A Vector argument must already be in column order, one element per column.
  writeRow(vect, row, tx);

  return row;
 }

 /**
  * An update: a delete plus an add with updating and noAutoInc set, so triggers see an update and
  * auto-increment values stay. A refused row puts the old one back in its place, with no trigger.
  * Returns the new row.
  */
 public int updateRow(int row, Vector values, Transaction tx) throws SQLException
 {
  // The old values are read before the delete so a refused new row can be written back under the
  // same row number.
  Vector old = new Vector(columns.size());
  getRow(row, old);
  // noAutoInc and updating are restored in the finally block whether addRow returns or throws.
  boolean save = noAutoInc;
  Vector saveTriggers = triggers;
  updating = noAutoInc = true;
  try {
   deleteRow(row, tx);
   try {
    return addRow(values, tx);
   }
   catch(SQLException e) {
    triggers = null;
    writeRow(old, row, tx);
    throw e;
   }
  }
  finally {
   updating = false;
   noAutoInc = save;
   triggers = saveTriggers;
  }
 }

 int addRow(Object o, Transaction tx, int underlyingRow)
 {
  try {
  int row = addRow(o, tx);
  // When underlyingRows is kept, the source row is added to it after this table's row is written.
  if(underlyingRows != null)
   underlyingRows.add(underlyingRow);

  return row;
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 /**
  * Serializes data into rowBuffer, then either only counts the row, or writes it to the file or
  * bulk buffer, patches the cache, adds index entries and fires add or update triggers.
  */
 public void writeRow(Vector data, int row, Transaction tx)
 {
  try {
  boolean reuse = false;
  // reuse is set when writing over a deleted row; such a write lowers deletedRows instead of
  // raising rowCount.
  if(row <= rowCount && rowDeleted(row)) reuse = true;
  try {
   outStream.reset();

   for(int i = 0; i < columns.size(); i++) {
    Column col = (Column) columns.elementAt(i);
    Object o = data.elementAt(i);

    col.setValue(outStream, row, o, tx);
   }
  }
  catch(Exception e) {
   // On a failed serialization over a reused row, value 1 is put back for that row in column 0's
   // cache before the error is raised.
   if(reuse) {
    Column col = (Column) columns.elementAt(0);
    col.cache.add(ByteColumn.valueOf(1), row);
   }
   throw new SQLException(e.toString());
  }
  // On a read-only database only temp tables accept writes, and every write raises rowCount; swap
  // subtracts 2 after its two writes to cancel that.
  if(database.readOnly) { //Readonly databases

   if(tableType != TEMP_TABLE)
    throw new SQLException("Error writing to table, " + tableName + " - database is readonly.");

   //Temp table - only the row count changes
   rowCount++;
   return;
  }

  // Temp tables not kept on disk stop here: no file write, journal record, index entry or trigger.
  if(tableType == TEMP_TABLE && ! database.resultsOnDisk) {
   if(row > rowCount) rowCount++;
   return;
  }

  // The record is encrypted in place except byte 0, the flag, which stays readable; cachedRow is
  // reset so a later read decrypts the new bytes.
  if(encryption != null) {
   byte flag = rowBuffer[0];
   encryption.Encrypt(tableName, rowBuffer, row, encryptKeys);
   rowBuffer[0] = flag;

   if(row == cachedRow) cachedRow = 0;

   outStream.snapshot = null;
   saveCounts();
  }

  try {
   if(!dirty)
    markDirty();

   fileDirty = true;

   // The journal gets the same bytes the file gets, encrypted when encryption is on.
   if(tx != null && tableType != TEMP_TABLE)
    journal.writeRecord(tx, Journal.INSERT_ROW, row, this, null, rowBuffer);

   if(reuse) {

    deletedRows--;
    // When the reused row was firstDeleted, the search for the next one starts just above it.
    if(row == firstDeleted) findFirstDeleted(row + 1);

   }
   else {
    if(row > rowCount) rowCount++;
   }

   if(bulkBuffer != null) { //Bulk load mode is ON

    // flushBulk writes the whole batch at bulkStartRow's position, so the rows of one batch must
    // be consecutive.
    if(bulkPos == 0) bulkStartRow = row;

    System.arraycopy(rowBuffer, 0, bulkBuffer, bulkPos, recordLength);
    bulkPos += recordLength;

    if(bulkPos == bulkLimit) flushBulk(false);

   }
   else {
    // With dataStart 200 and recordLength 13, row 3 starts at 200 + 2 * 13 = 226.
    long filePos = dataStart + ((row - 1) * recordLength);
    raf.seek(filePos);
    raf.write(rowBuffer, 0, recordLength);

    if(row == rowCount) { //write end of file marker after the last row
     // The flag byte is restored after the marker so the cache copy below gets the row's real
     // flag.
     byte saveByte = rowBuffer[0];
     rowBuffer[0] = -1;
     raf.write(rowBuffer, 0, recordLength);
     rowBuffer[0] = saveByte;
    }
   }
   //Update cached data
   if(row >= cacheStart && row < cacheStart + cacheCount) {
    int off = (row - cacheStart) * recordLength;

    System.arraycopy(rowBuffer, 0, rowCache, off, recordLength);
   }
   //insert this row into any existing indexes
   if(rowDeleted(row)) deletedRows++;
   for(int i = 0; i < indexes.size(); i++) {
    indexTable index = (indexTable) indexes.elementAt(i);
    index.addEntry(row);
   }
  }
  catch(IOException ioe) {
   throw new SQLException("Disk write problem: " + ioe.toString());
  }

  // Triggers get the row as read back, without column 0, each in its own copy; event bit 1 selects
  // update events while updating is set, bit 4 add events otherwise.
  if(triggers != null && tx != null) {
   Vector rowVect = new Vector(columns.size());

   getRow(row, rowVect);
   rowVect.removeElementAt(0);

   for(int i = 0; i < triggers.size(); i++) {
    idbTrigger trigger = (idbTrigger) triggers.elementAt(i);

    if(updating) {

     if((trigger.getEvents() & 1) > 0)
      trigger.onUpdate((Vector) rowVect.clone(), tx.ID);

    }
    else if((trigger.getEvents() & 4) > 0)
     trigger.onAdd((Vector) rowVect.clone(), tx.ID);
   }
  }
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 /**
  * System catalog tables refuse triggers; the list is created on first use, and removeTrigger sets
  * it back to null when emptied.
  */
 void addTrigger(idbTrigger trigger)
 {
  try {
  if(this == database.tablesTable ||
   this == database.colsTable ||
   this == database.indexesTable) {
   throw new SQLException("Triggers not allowed on system tables");
  }

  if(triggers == null)
   triggers = new Vector(10,10);

  triggers.addElement(trigger);
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 /**
  * Finishes a table built by initFile and addColumn: allocates buffers, registers the table,
  * writes descriptors, record length and an end marker, records catalog rows and builds the
  * primary key index.
  */
 void createFile(Transaction transaction, boolean makePrimary)
 {
  try {

  // Buffer sizes come from recordLength, so every addColumn call must come before this one.
  rowBuffer = new byte[recordLength];

  outStream = new idbDataOutputStream(rowBuffer, columns.size() * 2);

  rowCache = new byte[rowCacheSize * recordLength];

if( tempRegistered)
  database.addTable(this);

  // Read-only databases and tables without a file stop here with buffers only.
  if(database.readOnly) return;

  if( raf == null) return;

  if(tableType != TEMP_TABLE)
   database.addTable(this);

  Vector primKey = new Vector(columns.size());
  Enumeration colEnum = columns.elements();
  while(colEnum.hasMoreElements()) {
   Column col = (Column) colEnum.nextElement();
   // Descriptors follow the header that initFile wrote, then the record length; openFile reads
   // them back in the same column order and takes dataStart right after the length.
   col.writeColumn(raf);
   if(col.inPrimaryKey() && makePrimary)
    primKey.addElement(col.getName());
  }
  raf.writeInt(recordLength);
  dataStart = raf.getFilePointer();
  //write end of data marker
  byte[] recBuf = new byte[recordLength];
  // A record of all -1 bytes marks the end of data in an empty table.
  for(int i = 0; i < recordLength; i++) recBuf[i] = -1;
  raf.write(recBuf, 0, recordLength);
  if(fd != null) fd.sync();
  // saveCatalog adds nothing for temp tables or while the column catalog is not yet loaded.
  saveCatalog(transaction);
  if(!primKey.isEmpty())
   new indexTable(this, primKey, tableName + "$pKey", false, transaction);

        // Index table files with an ID of 1006 or more are closed after creation; markDirty
        // reopens such a file for its write and closes it again.
        if(tableType == INDEX_TABLE) try {
             if(tableId != null && tableId.intValue() >= 1006) {
                raf.close();
                raf = null;
                fd = null;
             }
        }
        catch(IOException ioe) {
            throw new SQLException("IO problem closing index file: " +ioe);
        }
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 public boolean checkColName(String colName)
 {
  for(int i = 0; i < columns.size(); i++) {
   Column col = (Column) columns.elementAt(i);
   if(col.getName().equalsIgnoreCase(colName))
    return true;
  }
  return false;
 }

 /**
  * Counts are written back only for a dirty, non-temp table not being rolled back; otherwise a
  * dirty table keeps the -1 from markDirty, and the next openFile treats it as needing recovery.
  */
 synchronized void close(boolean forceRollback)
 {
  try {
  if(isClosed) return;

  if(Trace.traceIt(8))
   Trace.traceOut("Closing table " + tableName +
    " Rows " + rowCount + " Deleted rows " + deletedRows);

  if(Trace.traceIt(8))
   Trace.traceOut("  Rec len " + recordLength + " Cols " + columns.size() +
    " Indexes " + indexes.size());

  if(dirty && !database.readOnly) {//Normal updating database

   if(tableType != TEMP_TABLE && ! forceRollback) saveCounts();

  }
  else if(Trace.traceIt(8)) Trace.traceOut("  No change");

  if(raf != null) raf.close();
  isClosed = true;

  for(int i = 0; i < columns.size(); i++) {
   Column col = (Column) columns.elementAt(i);
   col.close();
  }
  // indexes becomes null here, which finalize checks, so a closed temp table is not dropped again.
  columns = null;
  indexes = null;
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 /**
  * Only triggers with event bit 0x10 get the commit call.
  */
 void fireCommit(long tid)
 {
  if(triggers == null) return;
  for(int i = 0; i < triggers.size(); i++) {
   idbTrigger trigger = (idbTrigger) triggers.elementAt(i);

   if((trigger.getEvents() & 0x10) > 0)
    trigger.onCommit(tid);
  }
 }

 /**
  * Sets up an empty table: checks the name is free, opens the file when the table is kept on disk,
  * writes version 3 and the flags int, marks the header dirty and creates the control column.
  */
 void initFile(String tabName, Database db)
 {
  try {
  runtime = Runtime.getRuntime();

  if(tabName == null) {
   if(Trace.traceIt(8)) Trace.traceOut("Creating table null");
  }
  else {
   if(Trace.traceIt(8)) Trace.traceOut("Creating table " + tabName);
  }

  database = db;

  journal = database.journal;
        noSync = database.fastUpdate;
  //Does table already exists in db?
  Table exTable = db.getTable(tabName);

  if(exTable != null)
   throw new SQLException("Table alreacy exists: " + tabName);

  columns = new Vector(10,10);

  indexes = new Vector(10,10);

  deletedBits = new BitSet(256);

  resolveFolder();

  if(tabName != null) {

   tableName = new String(tabName);

   // The file is named after the table with a .tbl suffix, in the folder resolveFolder chose.
   tableFile = new File(dbPath, tabName + ".tbl");

   // Temp tables get a file only with resultsOnDisk and never get a descriptor, so they are never
   // synced.
   if(tableType != TEMP_TABLE || database.resultsOnDisk)
   {
    String mode = "rw";
    if(database.readOnly) mode = "r";

    raf = new RandomAccessFile(tableFile, mode);
    if(tableType != TEMP_TABLE) fd = raf.getFD();
    raf.writeInt(3);
    raf.writeInt(12);
    // headerPos points at the two count ints that markDirty fills with -1 and 0 until saveCounts
    // writes the real values.
    headerPos = raf.getFilePointer();
    markDirty();
   }
  }
  rowCacheSize = database.getIntProperty("rowCacheSize", "20");

  //Add control column
  controlColumn = new ByteColumn(this, "$$control");
  // The control column is not nullable, defaults to the not-deleted value and caches up to 8192
  // rows.
  controlColumn.setFlag(3, true);

  //Default value: not deleted
  controlColumn.setParameter(4, NOT_DELETED.toString());
  controlColumn.setCacheCondition(Database.CACHE_ROWS, 1024 * 8);

        database.logMemory();
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 /**
  * Turns on bulk mode for up to maxRows records; seekRow then reads only from this buffer, so only
  * rows of the current batch can be read until flushBulk(true) ends it.
  */
 void allocBulk(int maxRows)
 {
  bulkLimit = maxRows * recordLength;
  bulkBuffer = new byte[bulkLimit];
  bulkPos = 0;
  bulkStartRow = 0;
  rowIn = new ByteArrayInputStream(bulkBuffer);
  rowData = new DataInputStream(rowIn);
 }

 /**
  * Copies row's record out of rows, whose first record belongs to firstRow, into decryptBuf and
  * decrypts it with the stored flag byte kept; rowData then reads decryptBuf from colOff. A repeat
  * call for cachedRow skips the copy and decryption.
  */
 void decryptRow(byte[] rows, int row, int firstRow, int colOff)
 {
  try {
  if(cachedRow != row) {
   System.arraycopy(rows, (row - firstRow) * recordLength, decryptBuf, 0, recordLength);
   byte flag = decryptBuf[0];
   encryption.Decrypt(tableName, decryptBuf, row, encryptKeys);
   decryptBuf[0] = flag;

   rowIn = new ByteArrayInputStream(decryptBuf);
   rowData = new DataInputStream(rowIn);
   cachedRow = row;
  }
  rowData.reset();
  rowData.skip(colOff);
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 /**
  * Marks a row deleted: updates the deletion bounds used by addRow, journals, removes index
  * entries, lets each column react, writes only the control bytes to the file and fires delete or
  * pre-update triggers; the row stays inside rowCount.
  */
 public void deleteRow(int row, Transaction tx)
  throws SQLException
 {
  // A row past rowCount with no transaction is ignored.
  if(row > rowCount && tx == null) return;
  if(database.readOnly && tableType != TEMP_TABLE)
   throw new SQLException("Error deleting from table, " + tableName + " - database is readonly.");

  if(row == cachedRow) cachedRow = 0;

  //update first and last deleted
  if(maxDeleted == 0) {
   // The first delete under a lock sets both bounds, and later deletes only widen the range.
   maxDeleted = row;
   minDeleted = row;
  }
  else if(row > maxDeleted) {
   prevMaxDeleted = maxDeleted;
   // A zero prevMaxDeleted becomes Integer.MAX_VALUE, the same value lock sets it to.
   if(prevMaxDeleted == 0) prevMaxDeleted = Integer.MAX_VALUE;

   maxDeleted = row;
  }
  else if(row < minDeleted)
   minDeleted = row;

  // Only rows 1 to 256 are tracked in deletedBits.
  if(row <= 256) deletedBits.set(row - 1);

  if(tx != null)
   journal.writeRecord(tx, Journal.DELETE_ROW, row, this, null, null);

  //update all indexes
  for(int i = 0; i < indexes.size(); i++) {
   indexTable index = (indexTable) indexes.elementAt(i);
   index.removeEntry(row);
  }
  deletedRows++;
  // firstDeleted keeps the smallest deleted row; when this is the only deleted row, it replaces
  // any stale value.
  if(row < firstDeleted || deletedRows == 1)
   firstDeleted = row;

  for(int i = 0; i < columns.size(); i++) {
   Column col = (Column) columns.elementAt(i);

   col.onDelete(raf, row, tx);
  }

  outStream.reset();

  // The mark goes through outStream into rowBuffer, and only the control column's bytes are then
  // written, at its offset in the record.
  controlColumn.setValue(outStream, row, DELETED_MARK, tx);

  try {
   if(!dirty)
    markDirty();

   fileDirty = true;

   //write the deleted flag
   raf.seek(dataStart + ((row - 1) * recordLength) + controlColumn.getOffset());
   raf.write(rowBuffer, 0, controlColumn.getLength());
   // The cached record gets the flag too: dropLastColumn and removeColumn copy cached records.
   if(row >= cacheStart && row < cacheStart + cacheCount)
    rowCache[(row - cacheStart) * recordLength] = rowBuffer[0];
   // Encrypted tables save counts and descriptors at once after each delete.
   if(encryption != null) saveCounts();
  }
  catch(Exception e) {
   throw new SQLException("IO problem while deleting row: " + row + " " +
     e.toString());
  }

  //Generate row trigger events
  if(triggers != null && tx != null) {
   // The row is read back after the mark is written; bit 2 triggers get onDelete for plain
   // deletes, bit 1 triggers get preUpdate when called from updateRow.
   Vector rowVect = new Vector(columns.size());

   getRow(row, rowVect);
   rowVect.removeElementAt(0);

   for(int i = 0; i < triggers.size(); i++) {
    idbTrigger trigger = (idbTrigger) triggers.elementAt(i);

    if(((trigger.getEvents() & 2) > 0) && !updating)
     trigger.onDelete((Vector) rowVect.clone(), tx.ID);

    if(((trigger.getEvents() & 1) > 0) && updating)
     trigger.preUpdate((Vector) rowVect.clone(), tx.ID);
   }
  }
 }

 /**
  * Removes an unindexed column in place: deletes its catalog row, lowers later offsets in the
  * catalog and in memory, moves later descriptors up, rewrites every record without the column's
  * bytes and stores the new record length.
  */
 void removeColumn(String tableName, Column col)
 {
  try {

  //first check that this column isn't indexed
  for(int i = 0; i < indexes.size(); i++) {
   indexTable index = (indexTable) indexes.elementAt(i);
   Vector columns = index.indexColumns;

   for(int j = 0; j < columns.size(); j++) {
    Column idxCol = (Column) columns.elementAt(j);
    if(col == idxCol)
     throw new SQLException("Col " + idxCol.getName() +
       " is part of index " + index.getTableName());
   }
  }

  // With recordLength 20 and a 4-byte column at offset 5, bytes 9 to 19 move to offset 5 and
  // records shrink to 16 bytes, 11 of them after the gap.
  int shiftDownSize = col.getLength();
  int shiftDownPos = col.getOffset();
  int shiftFromPos = shiftDownPos + shiftDownSize;
  int newRecLen = recordLength - shiftDownSize;
  int nextSize = recordLength - shiftDownPos - shiftDownSize;

  long shiftLen = 0L;
  int colIdx = 0;

  String cmd = "DELETE FROM " + database.colsTableName + " WHERE ColId = " + col.getColID();

  database.execSQL(cmd, null);

  // Catalog offsets above the removed column drop by its length, in step with the in-memory
  // offsets below.
  cmd = "UPDATE " + database.colsTableName + " SET offset = offset - " + shiftDownSize + " WHERE TableID = " +
   tableId.intValue() + " AND offset > " + shiftDownPos;

  database.execSQL(cmd, null);

  for(int i = 0; i < columns.size(); i++) {
   Column tCol = (Column) columns.elementAt(i);

   if(col == tCol) colIdx = i;
   else {
    if(tCol.getOffset() > shiftDownPos) {
     tCol.setOffset(tCol.getOffset() - shiftDownSize);
     // shiftLen is the size of the removed descriptor, measured as the gap to the first later
     // column's descriptor; every later descriptor moves up by it.
     if(shiftLen == 0) shiftLen = tCol.headerPosition - col.headerPosition;
     tCol.headerPosition -= shiftLen;
    }
   }
   tCol.close(raf);
  }

  // With no later column, the gap runs from the removed descriptor to the current file pointer.
  if(shiftLen == 0) shiftLen = raf.getFilePointer() - col.headerPosition;

  columns.removeElementAt(colIdx);
  // Encrypted rows are read with the old keys and written with the new ones.
  int[] oldKeys = encryptKeys;
  if(encryption != null) setTableEncryption(encryption);
  int[] newKeys = encryptKeys;
  encryptKeys = oldKeys;
  //transfer all the records
  int srcOff, destOff = 0;

   // Each record is compacted into rowCache, and the window is written out once its last row is
   // reached; new positions never lie beyond the old ones, so writing a window never overwrites
   // records not yet read.
   for(int i = 1; i <= rowCount; i++) {
    srcOff = seekRow(i, 0);
    byte[] src = rowCache;
    if(encryption != null) {src = decryptBuf; srcOff = 0;}
    System.arraycopy(src, srcOff, rowCache, destOff, shiftDownPos);
    System.arraycopy(src, srcOff + shiftFromPos, rowCache,
     destOff + shiftDownPos, nextSize);
    if(encryption != null) encrypt(rowCache, destOff, newRecLen, i, newKeys);
    destOff += (shiftDownPos + nextSize);
    if(i == (cacheStart + cacheCount - 1)) {

     raf.seek(dataStart - shiftLen + ((cacheStart - 1) * newRecLen));
     raf.write(rowCache, 0, cacheCount * newRecLen);
     destOff = 0;
    }
    // Releases the cache that seekRow took, so the next seekRow call does not wait.
    signalCache();
   }
   // A single -1 byte after the last record serves as the flag of the end marker.
   raf.write(-1);

   // dataStart moves back by the removed descriptor size, and the record length int just before it
   // is rewritten.
   recordLength = newRecLen;
   dataStart -= shiftLen;
   raf.seek(dataStart - 4);
   raf.writeInt(newRecLen);

   //shifting records requires a regen of the encryption keys
   if(encryption != null) setTableEncryption(encryption);
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

  /**
   * Erases the table file and internal structures
   */
  public synchronized void dropTable(Transaction tx) throws SQLException
 {
  if(isClosed) return;

  if(Trace.traceIt(8))
   Trace.traceOut("Dropping table " + tableName);

  database.removeTable(this);

  // Element 0 is taken each time, so each index's dropTable must remove it from indexes for this
  // loop to end.
  while(!indexes.isEmpty())
   ((indexTable)indexes.elementAt(0)).dropTable(tx);

  // Failures while dropping columns or closing are ignored so the catalog rows are still removed.
  try {
   for(int i = 0; i < columns.size(); i++) {
    Column col = (Column) columns.elementAt(i);
    col.drop();
   }
   close(false);
  }
  catch(Exception x) {}

  if(tableType != TEMP_TABLE) {
   //Remove the column and table entries for this table
   Table sTable = database.colsTable;
   int rowNum;

   // Every column row of this table is deleted, while the scan of the table catalog stops at the
   // first match.
   for(rowNum = 1; rowNum <= sTable.rowCount; rowNum++) {
    Integer tid = (Integer) sTable.getColByRow("TableID", rowNum);

    if(tableId.equals(tid))
     sTable.deleteRow(rowNum, tx);
   }
   sTable = database.tablesTable;

   for(rowNum = 1; rowNum <= sTable.rowCount; rowNum++) {
    Integer tid = (Integer) sTable.getColByRow("TableID", rowNum);

    if(tableId.equals(tid)) {
     sTable.deleteRow(rowNum, tx);
     break;
    }
   }
  }
  rowCache = null;

  //sync the data base files
  try {
   if(tableType != TEMP_TABLE) {
    database.colsTable.fd.sync();
    database.tablesTable.fd.sync();
    database.indexesTable.fd.sync();
   }
   tableFile.delete();
  }
  catch(Exception e) {}
 }

 void printRows()
 {
  for(int i = 0; i <= rowCount; i++)
   printRow(i);
 }

 void printRow(int rowNum)
 {
  System.out.println(rowToString(rowNum, true));
 }

 /**
  * Writes the table to the trace writer only when trace level bit 0x800 is set, as fixed-width
  * columns or CSV according to the trace options.
  */
 public void exportText(String title) throws SQLException
 {
    Trace trace = Trace.current();
    if(trace == null) return;
    PrintWriter outFile = trace.writer;
    if(outFile == null) return;

 if((trace.getLevel() & 0x800) == 0)
  return;

 // Locking the writer keeps lines from concurrent exports from interleaving.
 synchronized(outFile) {
  if(title != null) outFile.println(title);

  if(trace.exportCounts && tableType != TEMP_TABLE)
   outFile.println("Table " + tableName + " has " + rowCount + " rows. " +
    deletedRows + " are deleted.");

  StringBuffer writeBuf = new StringBuffer(1024);
  String colName;
  int colLen = columns.size();
  Column[] cols = new Column[colLen];
  int[] widths = new int[colLen];

  if(trace.exportHeadings && trace.exportRowNumbers)
   writeBuf.append("Row  ");

  for(int i = 0; i < colLen; i++) {
   if(i == 0 && ! trace.exportControl) continue;

   cols[i] = (Column) columns.elementAt(i);
   int minLen = 5;
   // Minimum widths: string columns take their length plus one, types 4 to 7 take 9, type 8 takes
   // 15 and others 5; a heading wider than that sets the width.
   switch(cols[i].type) {
    case 3:

     minLen = ((StringColumn) cols[i]).maxLength + 1;
     break;

    case 4:
    case 5:
    case 6:
    case 7:
     minLen = 9;
     break;

    case 8:
     minLen = 15;
     break;
   }
   if(trace.exportHeadings) {
    colName = cols[i].getName() + ' ';
    widths[i] = colName.length();
    writeBuf.append(colName);
    if(widths[i] < minLen) {
     for(int j = widths[i]; j < minLen; j++)
      writeBuf.append(' ');
     widths[i] = minLen;
    }
   }
   else widths[i] = minLen;
  }
  if(trace.exportHeadings)
   outFile.println(writeBuf);

  Vector rowVect = new Vector(colLen);
  Object obj;

  for(int i = 1; i <= rowCount; i++) {
   writeBuf.setLength(0);

   if(rowDeleted(i) && !trace.exportDeleted)
    continue;

   // Row numbers are padded to five characters, matching the "Row  " heading: 7 gets four spaces,
   // 42 gets three.
   if(trace.exportRowNumbers) {
    writeBuf.append(i);
    if(! trace.exportCsv) {
     if(i < 10) writeBuf.append(' ');
     if(i < 100) writeBuf.append(' ');
     if(i < 1000) writeBuf.append(' ');
     if(i < 10000) writeBuf.append(' ');
    }
    else writeBuf.append(',');
   }

   getRow(i, rowVect);

   for(int j = 0; j < colLen; j++) {
    if(j > 0 || trace.exportControl) {
     obj = rowVect.elementAt(j);

     String data = cols[j].toString(obj);

     trace.quote(writeBuf);

     writeBuf.append(data);

     trace.quote(writeBuf);

     if(trace.exportCsv) {
      if(j != colLen - 1)
       writeBuf.append(",");
     }
     else {
      // A wider value widens the column for later rows only; lines already written keep the old
      // width.
      if(data.length() < widths[j]) {
       for(int k = data.length(); k < widths[j]; k++)
        writeBuf.append(' ');
      }
      else {
       writeBuf.append(' ');
       widths[j] = data.length() + 1;
      }
     }
    }
   }
   outFile.println(writeBuf);
  }
  trace.writer.flush();
 }
 }

 /**
  * Override of object finalize
  * Drops temp tables and unregisters registered tables
  */
 protected void finalize() throws Throwable
 {
  if(tableType == TEMP_TABLE &&
   indexes != null)
  {
   dropTable(null);
  }

  if( tempRegistered)
   database.removeTable(this);
 }

  /**
   * Finds the first deleted row 
   */
  int findFirstDeleted(int start)
  {
    // Scans from start to rowCount, then from 1 to start - 1; with rows 2 and 9 deleted and start
    // 5 the result is 9. A wrapped hit equal to the current firstDeleted counts as none, and then
    // firstDeleted and deletedRows are zeroed and the header marked dirty.
    if (deletedRows == 0) {
      firstDeleted = 0;
      return firstDeleted;
    }
  for(int i = start; i <= rowCount; i++)
   if(rowDeleted(i)) {
    firstDeleted = i;
    return firstDeleted;
   }

  for(int i = 1; i < start; i++)
   if(rowDeleted(i)) {
    if(i != firstDeleted) {
     firstDeleted = i;
     return firstDeleted;
    }
    break;
   }

  firstDeleted = 0;
  deletedRows = 0;
  if(!dirty)
   markDirty();

  return firstDeleted;
 }

 /**
  * Each seekRow outside bulk mode sets cacheBusy, so its caller must call this once done with the
  * record; notify wakes one waiting reader.
  */
 void signalCache()
 {
  cacheBusy = false;

  synchronized(rowCache) {
   rowCache.notify();
  }
 }

 synchronized void unlock()
 {
  try {
  lockCount--;
  try {
   // The file is synced only when the last lock is released, something was written and fastUpdate
   // is off.
   if(fd != null && fileDirty && lockCount == 0) {
    if(fd.valid() && !noSync) fd.sync();
    fileDirty = false;
   }
  }
  catch(Exception e) {
   System.out.println("Table " + tableName);
   e.printStackTrace();
  }

  if(Trace.traceIt(16))
   Trace.traceOut("Trans " + transaction.ID + " freed  table: " + tableName
                +   " Lock count=" + lockCount);


  // The count is lowered before this check, so an unmatched unlock is reported after the sync
  // step.
  if(lockCount < 0)
   throw new SQLException("Internal error - Transaction: " +
    transaction.ID + " has " + lockCount + " lock(s) on table: " + tableName);

  // Every waiter wakes, so each one's waitsFor chain names the new owner for the deadlock check.
  if(lockCount == 0) notifyAll();
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

  /**
   * Returns the column object with the specified ID
   */
  public Column getColByID(Integer id)
 {
  for(int i = 0; i < columns.size(); i++) {
   Column col = (Column) columns.elementAt(i);

   if(col.columnId.equals(id))
    return col;
  }
  return null;
 }

  /**
   * Returns the column by column name
   */
  public Column getColByName(String colName)
 {
  for(int i = 0; i < columns.size(); i++) {
   Column col = (Column) columns.elementAt(i);

   if(col.getName().equalsIgnoreCase(colName))
    return col;
  }
  return null;
 }

  /**
   * Returns the column with the specifed name
   * The checkAlt flag identifies if the table alias prefix should be ignored
   * if no exact match is found.
   */
  public Column getColByName(String name, boolean checkAlt)
 {
  //check fully qualified names
  for(int i = 0; i < columns.size(); i++) {
   Column col = (Column) columns.elementAt(i);
   String cName = col.getName();

   if(cName.equalsIgnoreCase(name))
    return col;

   if(checkAlt) { //check for alias

    int idx = cName.indexOf('.');

    if(idx != -1) cName = cName.substring(idx + 1);
   }
   // With checkAlt, a column named t.x also matches x; columns are tried in order, so an earlier
   // column matching only after the dot wins over a later exact match.
   if(cName.equalsIgnoreCase(name))
    return col;
  }
  return null;
 }

 /**
  * Returns the value object in a column, identified by the row number
  */
 public Object getColByRow(String colName, int row)
  throws SQLException
 {
  Column col = getColByName(colName);

  // An unknown column name gives null rather than an error.
  if(col == null) return null;

  return col.getValue(row);
 }

  /**
   * Returns the number of columns in the table
   */
  public int getColCount()
 {
  return columns.size();
 }

  /**
   * Returns the index of a column
   * @param name name of the column 
   * @return -1 column not found or int value of column position from left
   */
  public int getColIndex(String name)
 {
  for(int i = 0; i < columns.size(); i++) {
   Column col = (Column) columns.elementAt(i);
   if(col.getName().equalsIgnoreCase(name))
    return i;
  }
  return -1;
 }

 /**
  * Returns the list of Column objects
  */
 public Vector getColList()
 {
  return columns;
 }

 /**
  * Returns the row count
  */
 public int getCount()
 {
  return rowCount;
 }

 /**
  * The single column is wrapped in a list, so only an index whose columns match that list is
  * returned.
  */
 indexTable findIndex(Column col)
 {
  Vector colList = new Vector(1);

  colList.addElement(col);

  return findIndex(colList);
 }

 indexTable findIndex(Vector columns)
 {
  for(int i = 0; i < indexes.size(); i++) {
   indexTable itable = (indexTable) indexes.elementAt(i);
   //check if columns matches all columns of an existing index
   if(itable.hasColumns(columns))
    return itable;
  }
  return null;
 }

  /**
   * Returns the relative position of a column name in the row
   *@param name column name
   *@return relative col position or -1 if not found
   */
  public int getRelColPosn(String name)
 {
  for(int i = 0; i < columns.size(); i++) {
   Column col = (Column) columns.elementAt(i);
   if(col.getName().equalsIgnoreCase(name))
    return i;
  }
  return -1;
 }

 /**
  * Retrieves all column values from the specified row
  */
 public void getRow(int row, Vector values) throws SQLException
 {
  int colLen = columns.size();

  values.removeAllElements();

  // With order {4, 0}, row 1 reads stored row 5 and row 2 reads stored row 1.
  if(order != null) row = order[row - 1] + 1;

  for(int i = 0; i < colLen; i++) {
   Column col = (Column) columns.elementAt(i);

   Object obj = col.getValue(row);

   values.addElement(obj);

   // Reading stops after column 0 when it holds -1, the end marker, leaving values with that one
   // flag; recoverRows finds the end of data this way.
   if(i == 0 && ((Integer) obj).intValue() == -1) break;
  }
 }

 /**
  * Retrieves the row by looking up a data value in a specific
  * column identified by colName. If no row exists the vector is left unchanged
  */
 public void getRowByValue(String colName, Object obj, Vector values)
  throws SQLException
 {
  Column col = getColByName(colName);

  int rowNum = col.getRowByValue(obj, 0);
  // A returned row of 0 means no match, and values is left unchanged.
  if(rowNum == 0) return;

  getRow(rowNum, values);
 }

 /**
  * Retrieves the row count for this table alone
  */
 public int getRowCount()
 {
  return rowCount;
 }

 /**
  * Returns the table id
  */
 public int getTableID()
 {
  if(tableId == null) return 0;

  return tableId.intValue();
 }

  /**
   * Returns the table file name portion
   */
  public String getTableName()
 {
  return tableName;
 }

 public int getTableType()
 {
  return tableType;
 }

 public int getUnderlyingRow(int row)
 {
  // Row numbers start at 1, so entry row - 1 holds the source row.
  return underlyingRows.values[row - 1];
 }

 public void setUnderlyingRow(int row, int underlyingRow)
 {
  underlyingRows.values[row - 1] = underlyingRow;
 }

 public Table getUnderlyingTable()
 {
  return underlyingTable;
 }

 public Object getValueByValue(String key, Object value, Column col)
  throws SQLException
 {
  Vector vals = new Vector(getColCount());

  getRowByValue(key, value, vals);

  // Null is returned when no row matches or col is not one of this table's columns.
  if(vals.isEmpty()) return null;

  for(int i = 0; i < columns.size(); i++) {
   if(columns.elementAt(i) == col) return vals.elementAt(i);
  }
  return null;
 }

 /**
  * Blocks while another transaction holds the table; the owning transaction may lock again,
  * raising lockCount. A waiter that already holds locks throws a deadlock error when the owner's
  * waitsFor reports it waits on that waiter.
  */
 synchronized void lock(Transaction tx)
 {
  try {
  if(tx == null) return;

  if(!tx.isLocking()) return;

  // The condition is checked again after every wake-up, since unlock wakes all waiters at once.
  while(lockCount > 0 && transaction != tx) {
   if(tx.lockCount() > 0 && transaction.waitsFor(tx))
    throw new SQLException("Deadlock detected by\n" + tx.toString() +
      "\nTrying to lock table: " + tableName +
      "\nLock owner: \n" +
      transaction.toString());

   tx.setWaitingFor(transaction);

   if(Trace.traceIt(16))
    Trace.traceOut("Transaction: " + transaction.ID +
       " has " + lockCount + " lock(s) on table: " +
       tableName + ". "+ tx.ID + " Waiting...");

   try {
    wait();
    // A wait ended by a closing database raises an error instead of taking the lock.
    if(!database.isOpen()) throw new SQLException("Database closed while waiting for table");
   }
   catch(InterruptedException ie) {
    throw new SQLException("Thread interrupted while waiting for lock on table");
   }
  }
  tx.setWaitingFor(null);

  if(lockCount > 0)
   Thread.currentThread(); //This table is already locked - ok
  else {
   // The first lock of a new holding period records the thread and resets the deletion bounds used
   // by addRow and deleteRow.
   lockThread = Thread.currentThread();

   minDeleted = Integer.MAX_VALUE;
   maxDeleted = 0;
   prevMaxDeleted = Integer.MAX_VALUE;

   // XOR with itself clears every bit.
   deletedBits.xor(deletedBits); //clear
  }
  transaction = tx;
  lockCount++;
  tx.addLock(this);

  if(Trace.traceIt(16))
   Trace.traceOut("Trans " + tx.ID + " locked table: " + tableName +
      " Lock count=" + lockCount);

  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 /**
  * Compares zero-based rows on each ORDER BY column in turn: true as soon as one column puts row1
  * first, using greater-than for descending columns, false as soon as they differ the other way,
  * and false when all are equal.
  */
 public boolean lt(int row1, int row2)
 {
  try {
   for(int i = 0; i < orderCount; i++) {
    int colIdx = orderCols[i];
    Column col = (Column) columns.elementAt(colIdx);
    Object o2 = col.getValue(row2 + 1);

    int op = Search.op_lt;
    if(col.sortMode == 2) op = Search.op_gt;

    // Rows are read at position + 1 because stored rows count from 1.
    if(col.matches(row1 + 1, o2, op, true))
     return true;

    if(!col.matches(row1 + 1, o2, Search.op_eq, true))
     return false;
   }
   return false;
  }
  catch(Exception e) {
   System.out.println("Error comparing rows during ordering: \n" + e.getMessage());
   return false;
  }
 }

 /**
  * Writes -1 and 0 over the counts and syncs; a table whose file is closed gets it opened
  * read-write for this write only.
  */
 void markDirty()
 {
  try {
  try {
   if(Trace.traceIt(8)) Trace.traceOut(tableName + " marked dirty");

   boolean rwFile = false;
   if(raf == null) {
    raf = new RandomAccessFile(tableFile, "rw");
    fd = raf.getFD();
    rwFile = true;
   }
   raf.seek(headerPos);
   // openFile treats -1 in place of the row count as an unclean shutdown until saveCounts writes
   // the real counts.
   raf.writeInt(-1);
   raf.writeInt(0);
   if(fd != null)
    fd.sync();

   dirty = true;
   if(rwFile) {
    raf.close();
    raf = null;
    fd = null;
   }
  }
  catch(Exception e) {
   throw new SQLException("Error saving row counts " + e.toString());
  }
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 /**
  * Builds a new file through a temporary table holding columns 1 onward, copies each record with
  * the last column's bytes set to its null value, moves catalog and index references to the new
  * column IDs and swaps the new file in under the old name.
  */
 void dropLastColumn()
 {
  try {

  Column col = (Column) columns.lastElement();
  // recordLength is lowered first so each copy takes only the bytes before the last column.
  recordLength = recordLength - col.getLength();

  Table tmpTable = new Table(database.nextTempName(), database, null);

  // The temporary table takes this table's name, so createFile's catalog rows are recorded under
  // it.
  tmpTable.tableName = tableName;

  Integer[] colIds = new Integer[columns.size()];
  for(int i = 1; i < columns.size(); i++) {
   Column tCol = (Column) columns.elementAt(i);

   tmpTable.addColumn(tCol);
   // Column objects move to the temporary table; their old IDs are saved because createFile
   // assigns new ones through saveCatalog.
   tCol.table = tmpTable;
   colIds[i] = tCol.columnId;
  }
  //remove column & attributes for old table
  String dropCol = "DELETE FROM " + database.colsTableName + " WHERE TableId = " + tableId;
  String dropAttr = "DELETE FROM " + database.tablesTableName + " WHERE TableId = " + tableId;

  database.execSQL(dropCol, null);
  database.execSQL(dropAttr, null);
  database.removeTable(this);

  tmpTable.createFile(null, false);

  // Index catalog rows are moved from each old column ID to the new one, for columns 1 to size -
  // 2.
  String cmd = "UPDATE " + database.indexesTableName + " SET ColID = ? WHERE ColID = ?";
  SQLProg prog = new SQLProg(database, cmd, true, null);

  for(int i = 1; i < columns.size() - 1; i++) {
   prog.setParam(1, ((Column) columns.elementAt(i)).columnId);
   prog.setParam(2, colIds[i]);
   prog.execute();
  }

  // Writing starts at dataStart, over the end marker createFile wrote.
  tmpTable.raf.seek(tmpTable.dataStart);
  // Encrypted rows are copied decrypted and encrypted again with the new layout's keys.
  if(encryption != null) tmpTable.setTableEncryption(encryption);
  for(int i = 1; i <= rowCount; i++) {
   int srcOff = seekRow(i, 0);
   byte[] src = encryption != null ? decryptBuf : rowCache;
   System.arraycopy(src, encryption != null ? 0 : srcOff, tmpTable.rowBuffer, 0, recordLength);

   tmpTable.outStream.reset();
   // outStream is set as if all earlier columns were already written, so the last column's null
   // value lands after the copied bytes.
   tmpTable.outStream.count = recordLength;
   tmpTable.outStream.columnIndex = columns.size() - 1;
   col.setValue(tmpTable.outStream, i, col.nullValue(), null);
   if(encryption != null) encrypt(tmpTable.rowBuffer, 0, tmpTable.recordLength, i, tmpTable.encryptKeys);

   tmpTable.raf.write(tmpTable.rowBuffer);
   signalCache();
  }
  tmpTable.raf.write(-1);

  // Counts are carried over and firstDeleted found again on the new table.
  tmpTable.rowCount = rowCount;
  tmpTable.deletedRows = deletedRows;
  tmpTable.findFirstDeleted(1);
  tmpTable.indexes = indexes;
  tmpTable.triggers = triggers;

  //replace the file
  raf.close();
  if(!tableFile.delete())
   throw new SQLException("Error deleting file: " + tableFile);

  tmpTable.raf.close();
  if(!tmpTable.tableFile.renameTo(tableFile))
   throw new SQLException("Error renaming file: " +
    tmpTable.tableFile + " to " + tableFile);

  // createFile registered the temporary table and removeTable dropped this one, so later lookups
  // reach the new object, now pointing at the real file.
  tmpTable.tableFile = tableFile;
  tmpTable.raf = new RandomAccessFile(tmpTable.tableFile, "rw");
  tmpTable.fd = tmpTable.raf.getFD();
  tmpTable.markDirty();
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 /**
  * Opens an existing file, checks version and header counts, reads descriptors in column order,
  * checks the record length, sets up buffers, recovers rows when needed and registers the table;
  * returns false only when the file is missing.
  */
 synchronized boolean openFile(String tabName)
 {
  try {
  if(Trace.traceIt(8)) Trace.traceOut("Opening table " + tabName);

  tableName = new String(tabName);

  tableFile = new File(dbPath, tabName + ".tbl");

  if(!tableFile.exists())
   return false;

  if(database.readOnly)
   raf = new RandomAccessFile(tableFile, "r");
  else {
   raf = new RandomAccessFile(tableFile, "rw");
    fd = raf.getFD();
  }

  // The header needs at least 16 bytes: version, flags, row count and deleted count.
  if(raf.length() < 2 * 8) {
   raf.close();
   throw new SQLException("Invalid table file: " + dbPath + File.separatorChar + tabName);
  }

  fileVersion = raf.readInt();
  //reject files from later versions
  if(fileVersion > 3) {
   raf.close();
   throw new SQLException("Database created with a later version.");
  }

  fileFlags = raf.readInt();

  headerPos = raf.getFilePointer();
  rowCount = raf.readInt();
  deletedRows = raf.readInt();

  if(rowCount == -1) {
          String errStr = "Database not shut down cleanly or in use by another program.\n" +
           "Set recoveryPolicy=1 for automatic recovery.";

    // Policy 1 recovers without asking, policy 2 asks on the console unless recovery was already
    // chosen, and any other value refuses to open.
    switch(database.recoveryPolicy) {
     case 1:
      database.doRecovery = true;
      break;

     case 2:
      if(database.doRecovery) break;

      System.out.println(errStr);
      System.out.println("Note that it is dangerous to proceed if another\n" +
       "program is currently accessing this database.");
      System.out.println("Should InstantDB attempt recovery now? (y/n)");
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

      String ans = "";

      while(ans.length() == 0) ans = in.readLine();

      char ch = ans.charAt(0);
      if(ch == 'y' || ch == 'Y')
       database.doRecovery = true;

      break;
    }
    if(!database.doRecovery) {
     // Refusing recovery closes the whole database before raising the error.
     database.close();
     throw new SQLException(errStr);
    }
    needsRecovery = true;
  }
  Enumeration colEnum = columns.elements();
  while(colEnum.hasMoreElements()) {
   Column col = (Column) colEnum.nextElement();
   col.readColumn(raf);
  }
  int recLen = raf.readInt();

  // The length computed from the columns must equal the stored one, or the descriptors and records
  // disagree.
  if(recordLength != recLen) {
   raf.close();
   throw new SQLException("Internal error header recLength=" + recLen +
    " Computed record length should be " + recordLength);
  }

  rowBuffer = new byte[recordLength];
  outStream = new idbDataOutputStream(rowBuffer, columns.size() * 2);
  rowCache = new byte[rowCacheSize * recordLength];
  dataStart = raf.getFilePointer();

  if(Trace.traceIt(8))
   Trace.traceOut("    Rows " + rowCount + " Deleted rows " + deletedRows);

  if(Trace.traceIt(8))
   Trace.traceOut("    Rec len " + recordLength + " Cols " + columns.size() +
     " Indexes " + indexes.size());

  if(needsRecovery) {
   recoverRows();

   if(Trace.traceIt(8)) Trace.traceOut("    Rows " + rowCount +
    " Deleted rows " + deletedRows);

   if(Trace.traceIt(8)) Trace.traceOut("    Rec len " + recordLength +
     " Cols " + columns.size() +
     " Indexes " + indexes.size());
  }
  // Index tables skip the search for the first deleted row.
  if(tableType != INDEX_TABLE) findFirstDeleted(1);

  database.addTable(this);
  return true;
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 /**
  * Positions rowData at colOff within row's record and returns its offset in rowCache. A miss on
  * the row just after the window loads up to rowCacheSize rows forward, fewer near the end; any
  * other miss loads that row alone.
  */
 int seekRow(int row, int colOff)
 {
  try {
  if(bulkBuffer != null) {
   rowIn.reset();
   int loc = (row - bulkStartRow) * recordLength + colOff;
   rowIn.skip(loc);
   if(encryption != null)
    decryptRow(bulkBuffer, row, bulkStartRow, colOff);

   return colOff;
  }
  synchronized(rowCache) {
   while(cacheBusy) {
    try {
     rowCache.wait();
    }
    catch(InterruptedException ie) {ie.printStackTrace();}
   }
   cacheBusy = true;
  }

  if(row < cacheStart || row >= cacheStart + cacheCount)
  {
   // With rowCacheSize 20, rowCount 50 and rows 21 to 40 cached, row 41 loads 50 - 41 + 1 = 10
   // rows; an empty window, such as after flushBulk(true), loads one row.
   if(row == cacheStart + cacheCount && cacheCount != 0)
   {
    if(row + rowCacheSize > rowCount + 1)
     cacheCount = rowCount - row + 1;
    else cacheCount = rowCacheSize;
   }
   else cacheCount = 1;

   cacheStart = row;

   raf.seek(dataStart + ((cacheStart - 1) * recordLength));

   raf.read(rowCache, 0, cacheCount * recordLength);

   rowIn = new ByteArrayInputStream(rowCache);
   rowData = new DataInputStream(rowIn);
  }
  rowIn.reset();

  int loc = (row - cacheStart) * recordLength + colOff;
  rowIn.skip(loc);
  // With encryption, rowData reads from decryptBuf, while the returned offset still refers to
  // rowCache.
  if(encryption != null) decryptRow(rowCache, row, cacheStart, colOff);

  return loc;
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 /**
  * Rebuilds rowCount and deletedRows by reading records from row 1 until a flag of -1, counting
  * flag bit 1 as deleted and passing each identity column's value to adjustNext; ends with
  * saveCounts.
  */
 void recoverRows()
 {
  try {
  if(Trace.traceIt(8)) Trace.traceOut("Recovering table: " + tableName);

  deletedRows = 0; rowCount = 0;

  //Get relevant columns
  Column[] cols = new Column[columns.size()];
  for(int i = 0; i < columns.size(); i++) {
   Column col = (Column) columns.elementAt(i);

   //Only columns flagged for recovery
   if(col.hasIdentity) {
    cols[i] = col;
    continue;
   }
  }
  Vector rowVect = new Vector(getColCount());
  long filelen = 0;

  try {
   filelen = raf.length();
  }
  catch(Exception e) {
   if(Trace.traceIt(8))
     Trace.traceOut("IO problem getting file length" + e.toString());
  }

 while(true) {
  try {
   // If the file has grown beyond the length taken at the start, a record with flag -1 is
   // appended.
   if(raf.length() > filelen) {
    if(Trace.traceIt(4))
     Trace.traceOut("Had to add new EOF marker " + tableName + " may contain invalid data.");

    raf.seek(raf.length());
    byte[] recBuf = new byte[recordLength];
    recBuf[0] = -1;
    raf.write(recBuf, 0, recordLength);
   }
  }
  catch(Exception e) {
   if(Trace.traceIt(4))
     Trace.traceOut("IO problem adding EOF marker" + e.toString());
  }
  // rowCount is raised before the read so getRow reaches the next record; the end marker's row is
  // taken off again below.
  rowCount++;

  getRow(rowCount, rowVect);

  int flags = ((Integer) rowVect.elementAt(0)).intValue();

  if(flags == -1) {
   rowCount--;//Last row was actually end of file marker
   saveCounts();
   return;
  }

  if((flags & 1) > 0) deletedRows++;

  //re-add values to the flagged columns
  for(int i = 0; i < cols.length; i++)
   if(cols[i] != null)
    cols[i].adjustNext(rowVect.elementAt(i));

  if(rowCount % 100 == 0 && Trace.traceIt(32))
   Trace.traceOut(rowCount + " rows recovered");
 }
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 /**
  * Adds one table catalog row and reads back the TableID it received, then one column catalog row
  * per column with the flag text the loading constructor parses; sync errors are printed only.
  */
 void saveCatalog(Transaction tx)
 {
  try {
  if(database.colsTable == null) return;

  if(tableType == TEMP_TABLE) return;

  Hashtable rowHash = new Hashtable(20);

  rowHash.put("TableName", tableName);
  rowHash.put("Path", "");
  rowHash.put("RecLen", new Integer(recordLength));
  rowHash.put("Type", new Integer(tableType));

  // The ID is read back from the catalog row, not chosen here.
  int rowNum = database.tablesTable.addRow(rowHash, tx);
  tableId = (Integer) database.tablesTable.getColByRow("TableID", rowNum);

  for(int i = 0; i < columns.size(); i++) {
   rowHash.clear();
   Column col = (Column) columns.elementAt(i);

   rowHash.put("TableId", tableId);
   rowHash.put("ColName", col.name);
   rowHash.put("Type", new Integer(col.type));
   rowHash.put("Offset", new Integer(col.offset));
   rowHash.put("Length", new Integer(col.length));
   rowHash.put("CacheCond", new Integer(col.cache.cacheCondition));
   rowHash.put("CacheAmnt", new Integer(col.cache.cacheAmount));
   if(col.defaultValue != null)
    rowHash.put("ColDefault", col.defaultValue.toString());

   // The flag text holds .PK, .UNIQ and .~NULL in that order, each only when it applies.
   StringBuffer flagBuf = new StringBuffer();
   if(col.primaryKey) flagBuf.append(".PK");
   if(col.unique) flagBuf.append(".UNIQ");
   if(!col.nullAllowed) flagBuf.append(".~NULL");

   rowHash.put("Flags", flagBuf.toString());

   rowNum = database.colsTable.addRow(rowHash, tx);
   col.columnId = (Integer) database.colsTable.getColByRow("ColID", rowNum);
  }
  try {
   database.colsTable.fd.sync();
   database.tablesTable.fd.sync();
   fd.sync();
  }
  catch(Exception e) {System.out.println(e.toString());}
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 void removeTrigger(idbTrigger trigger)
 {
  if(triggers == null) return;
  triggers.removeElement(trigger);

  // An emptied list becomes null again, so writeRow and deleteRow skip trigger work.
  if(triggers.size() == 0) triggers = null;
 }

 void fireRollback(long tid)
 {
  if(triggers == null) return;
  for(int i = 0; i < triggers.size(); i++) {
   idbTrigger trigger = (idbTrigger) triggers.elementAt(i);

   if((trigger.getEvents() & 8) > 0)
    trigger.onRollback(tid);
  }
 }

 boolean rowDeleted(int row)
 {
  // With no deleted rows the control column is not read.
  if(deletedRows == 0) return false;
  return controlColumn.rowDeleted(row);
 }

 String rowToString(int row, boolean all)
 {
  int colLen = columns.size();
  StringBuffer buff = new StringBuffer(256);
  buff.append("Row " + row);

  for(int i = 0; i < colLen; i++) {
   // With all false, column 0 is left out; a column that fails to read is printed and skipped.
   if(i == 0 && ! all) continue;

   Column col = (Column) columns.elementAt(i);
   try
   {
    Object obj = col.getValue(row);

    buff.append(' ');

    if(obj instanceof String)
     buff.append(obj.toString());
    else
     buff.append(col.toString(obj));
   }
   catch(Exception e) {
    System.out.println(e.toString());
   }
  }
  return buff.toString();
 }

 void saveCounts()
 {
  try {
    try {
     // markDirty leaves -1 in the header while descriptors are rewritten, and leaves the file
     // pointer after the counts, where the descriptors begin.
     markDirty();

     for(int i = 0; i < columns.size(); i++) {
      Column col = (Column) columns.elementAt(i);
      col.writeColumn(raf);
     }
     // The real counts go in last, after the descriptors, and are then synced.
     raf.seek(headerPos);
     raf.writeInt(rowCount);
     raf.writeInt(deletedRows);
     if(fd != null) fd.sync();

     if(Trace.traceIt(8)) Trace.traceOut(tableName + " marked OK");

     dirty = false;
    }
    catch(Exception e) {
     throw new SQLException("Error saving row counts " + e.toString());
    }
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 /**
  * vals is a zero-based permutation read by getRow.
  */
 public void setOrder(int[] vals)
 {
  this.order = vals;
 }

 void setTableEncryption(TableEncrypt encr) throws SQLException
 {
  // Values read from the file before this encryption was set (column caches, index order at open)
  // came from encrypted bytes: they are dropped and the indexes built again. No file: values stay.
  boolean reread = encryption != encr && raf != null;
  encryption = encr;
  // decryptBuf and the keys follow the current layout, so this runs again whenever columns change.
  decryptBuf = new byte[recordLength];
  cachedRow = 0;
  encryptKeys = new int[columns.size()];

  for(int i = 0; i < columns.size(); i++) {
   Column col = (Column) columns.elementAt(i);
   encryptKeys[i] = col.getOffset();
   if(reread) col.cache.values = new Object[16];
  }
  Object[] ix = indexes.toArray();
  for(int i = 0; reread && i < ix.length; i++)
   ((indexTable) ix[i]).build();
 }

 // Encrypts the record of len bytes at off in buf as row; byte 0, the flag, stays clear.
 void encrypt(byte[] buf, int off, int len, int row, int[] keys)
 {
  // A copy is encrypted so the caller's keys may differ from encryptKeys and the flag byte in buf
  // stays untouched.
  byte[] b = new byte[len];
  System.arraycopy(buf, off, b, 0, len);
  encryption.Encrypt(tableName, b, row, keys);
  System.arraycopy(b, 1, buf, off + 1, len - 1);
 }

 /**
  * Picks the folder: index tables use indexPath when set and temp tables tmpPath when set, with
  * the temp check last.
  */
 void resolveFolder()
 {
    dbPath = database.tablePath;

    if(this instanceof indexTable && database.indexPath != null)
        dbPath = database.indexPath;

    if(this.tableType == TEMP_TABLE && database.tmpPath != null)
        dbPath = database.tmpPath;
 }

 /**
  * Exchanges two zero-based rows through writeRow with no transaction, so nothing is journaled and
  * no trigger fires.
  */
 public void swap(int row1, int row2)
 {
  try {
   Vector vector1 = new Vector(columns.size());
   getRow(row1 + 1, vector1);

   Vector vector2 = new Vector(columns.size());
   getRow(row2 + 1, vector2);

   writeRow(vector2, row1 + 1, null);
   writeRow(vector1, row2 + 1, null);

   // On a read-only database writeRow counted both writes as new rows.
   if(database.readOnly)
    rowCount -= 2; //writeRow counted both rows again
  }
  catch(Exception e) {
   System.out.println("Error swapping rows during ordering: \n" + e.getMessage());
  }
 }

 /**
  * Writes the buffered records at bulkStartRow's position, then an end marker record after them,
  * and syncs.
  */
 void flushBulk(boolean end)
 {
  try {
  if(bulkPos != 0) {
   long filePos = dataStart + ((bulkStartRow - 1) * recordLength);
   raf.seek(filePos);
   raf.write(bulkBuffer, 0, bulkPos);
   bulkPos = 0;

   //write end of data marker
   byte saveByte = rowBuffer[0];
   rowBuffer[0] = -1;
   raf.write(rowBuffer, 0, recordLength);
   if(fd != null) fd.sync();
   rowBuffer[0] = saveByte;
  }
  // Ending bulk mode empties the cache window, so the next seekRow reads from the file.
  if(end) {
   bulkBuffer = null;
   cacheCount = 0;
  }
  }
  catch(Throwable t) {
   throw sneakyThrow(t);
  }
 }

 // Rethrows checked exceptions without declaring them
 @SuppressWarnings("unchecked")
 private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
 {
  // Declared to return RuntimeException so callers can write throw sneakyThrow(t); the cast to T
  // is erased, so any Throwable leaves unchanged.
  throw (T) t;
 }
}
