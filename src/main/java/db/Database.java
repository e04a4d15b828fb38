/*
 * Holds one open database: it loads a properties file into settings and paths, builds or reopens
 * the catalog tables that describe every table and column, replays the journal, and keeps the list
 * of open tables that other code looks up by name or id. A static registry of instances, matched
 * by URL, is shared across the JVM and guarded by synchronizing on that Vector;
 * getDatabase(String) creates it, so it must run before addDatabase, removeDatabase or
 * getDatabaseWithTable. dbOpen follows construction and, on the first open, calls loadProperties,
 * which creates the pools, table list and journal the other methods use. Each dbOpen adds one to
 * openCount and each close subtracts one, and the tables close only when the count reaches zero.
 */
package db;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class Database{

	String fileName;
	Properties properties; 
	/**
	 * Suffix for the next temporary table name from nextTempName; it starts at 1 and is set back
	 * to 1 on the final close.
	 */
	int tmpCounter = 1; 
    
	String tablePath;
	String indexPath;
    String tmpPath;
    String systemPath;
    
    /**
     * open is set only after dbOpen finishes loading the catalog; closed is set by the final close
     * and never cleared, so checkOpen rejects every later dbOpen on this instance.
     */
    boolean open, closed;
	/**
	 * Number of dbOpen calls not yet matched by a close.
	 */
	int openCount;
    String baseDir;
	String url;
 
    Table tablesTable;
	Table colsTable, indexesTable; 
    /**
     * Open tables in registration order; lookups scan it linearly, and it is null after the final
     * close.
     */
    Vector tables;
    String colsTableName, tablesTableName, indexesTableName;

	// database properties
	String dateFormat;					// Format of date strings
	char currencySymbol;   				// Currency symbol
	int currencyDecimal;			     	// No of decimal places for currency display
    int exportSQL;
    float indexLoad;			        // indexLoad property as a fraction
    int transLevel; 			        // Commit level
    int transImports;					// How many rows to import between implicit commits
    PrintWriter traceWriter;
	int traceLevel;						// Tracing level
	int traceConsole;	    			// Send trace output to system.out
	boolean fastUpdate;
    boolean strictLiterals;				// Makes the SQL literal parsing stricter
    int milleniumBoundary;				// This sets the millenial cutoff for 2 digit dates	
    boolean readOnly;					// This user has selected read only mode
    boolean resultsOnDisk;				// Select result sets will be built on disk
    boolean likeIgnoreCase;				// LIKE comparisons will ignore case
    boolean altStringHashing;
    boolean nowMeansTime;
    int recoveryPolicy;
    boolean searchDeletes;
    boolean microsoftVm;				// Running on a Microsoft VM

    /**
     * Created in loadProperties and set to null on the final close, so getHashTablePool and
     * getStringBuffer need an open database.
     */
    Vector hashTablePools, vectorPool,  stringBufferPool;    
    /**
     * Created by the first dbOpen; used to drop an index that fails to bind and when closeAll
     * flushes tables.
     */
    Transaction systemTransaction;
    Journal journal;
	boolean doRecovery;

    String label = "";
	String suffix = "";
    
    /**
     * One parser shared by every Database in the JVM, created by whichever database loads its
     * properties first; every database's ignored keywords are added to this same object.
     */
    static sqltoken sqlToken; 

    static Vector databases;   // open databases
	/**
	 * True while closeAll runs; checkOpen refuses new opens during that window.
	 */
	static boolean shuttingDown;

    public static final int TABLE_NAME_MAX = 64;
    public static final int PATH_NAME_MAX = 256;
    public static final int COLUMN_NAME_MAX = 64;
    public static final int MAJOR_VERSION = 3;
    public static final int MINOR_VERSION = 12;
    public static final int BETA_VERSION = 0;
    // cache constants
    public static final int CACHE_DEFAULT = 0;
    public static final int CACHE_ROWS = 1;
    public static final int CACHE_PERCENT = 2;
    // database constants
    public static final String nullString = "NULL";

    /**
     * Only records the URL and notes the VM vendor; no file is read until dbOpen.
     */
    public Database(String url) throws SQLException {
    	this.url = url;  // store for later when we open the db
        if (System.getProperties().getProperty("java.vendor").indexOf("Microsoft") != -1){
            microsoftVm = true;
        }
	}
 

    /**
     * Declares the fixed column layout of the column catalog on colsTable, so colsTable must be
     * assigned first; dbCreate and dbOpen call this right after constructing it. dbOpen reads
     * catalog rows by position (TableId at 2, the ordering value at 6), so the order of these
     * declarations must match those positions.
     */
    void defineColsColumns() {
        try {
            Column c;
            IntegerColumn idCol = new IntegerColumn(colsTable, "ColID");
            idCol.setFlag(1, true);
            idCol.setFlag(5, true);
            idCol.setCacheCondition(CACHE_PERCENT, 100);
            c = new IntegerColumn(colsTable, "TableId");
            c.setCacheCondition(CACHE_PERCENT, 100);
            c = new StringColumn(colsTable, "ColName", 64);
            c.setCacheCondition(CACHE_PERCENT, 100);
            c = new StringColumn(colsTable, "Flags", 64);
            c.setCacheCondition(CACHE_PERCENT, 100);
            c = new ByteColumn(colsTable, "Type");
            c.setCacheCondition(CACHE_PERCENT, 100);
            c = new IntegerColumn(colsTable, "Offset");
            c.setCacheCondition(CACHE_PERCENT, 100);
            c = new IntegerColumn(colsTable, "Length");
            c.setCacheCondition(CACHE_PERCENT, 100);
            c = new ByteColumn(colsTable, "CacheCond");
            c.setCacheCondition(CACHE_PERCENT, 100);
            c = new IntegerColumn(colsTable, "CacheAmnt");
            c.setCacheCondition(CACHE_PERCENT, 100);
            c = new StringColumn(colsTable, "ColDefault", 64);
            c.setCacheCondition(CACHE_PERCENT, 100);
        } catch (Throwable e) {
            // Any failure, including a checked SQLException, leaves through rethrow unchanged,
            // though the method declares no exceptions.
            throw rethrow(e);
        }
    }


    /**
       Add a database to the list
    */
    public static void addDatabase(Database db) {
        // Synchronizing on the shared Vector serialises registry changes with lookups in
        // getDatabase and getDatabaseWithTable.
        synchronized (databases) {
            databases.addElement(db);
        }
    }

    /** 
        This is called by the constructor of the table
    */
    synchronized void addTable(Table t){
    	tables.addElement(t);
    }


	/**
	 * Throws SQLException, undeclared, once this instance has had its final close or while
	 * closeAll is running.
	 */
	void checkOpen() {
        try {
            if (closed){
                throw new SQLException("Database has been closed");
            }
            if (shuttingDown){
    		    throw new SQLException("Shutdown is in progress");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }


    public synchronized void close() throws SQLException{
		if (Trace.traceIt(1)) {
            Trace.traceOut("Closing database " + fileName + 
            " opens=" + openCount);
        }
		close(false); 
	}


    /**
     * Releases one open; on the last one it checkpoints the journal unless aborting, drops
     * temporary tables, closes the rest, clears its state and leaves the registry. It takes no
     * lock itself; the no-argument close and finalize hold the instance lock when calling it.
     */
    public void close(boolean abort) throws SQLException{
	    // A close on an instance that is not open does nothing, so extra closes have no effect.
	    if (!open) return;
		openCount--;
		// close one request to open the db
		if (openCount > 0){
			// Other openers remain, so only Trace.close is called and every table stays open.
			Trace.close();
			return;
        }

        // For all shutdowns except immediate, we must at least checkpoint
        if (!abort){
            // Runs before any table is closed; abort skips it.
            journal.commitAll();
        }


        for (int i = 0; i < tables.size(); i++) {
            Table table = (Table)tables.elementAt(i);
            // An error from one table is printed and the loop moves on, so one failing table does
            // not stop the rest.
            try {
				// delete temporary tables
				if (table.tableType == Table.TEMP_TABLE){
					table.dropTable(null);
				} else {
	                table.close(abort);
	            }
            } catch (Exception e) {
                System.out.println("Error closing table " 
					+ table.tableName + "\n"+ e);
				e.printStackTrace();
            }
        }

    	// Once closed is set, checkOpen makes this instance refuse every later dbOpen, so a new
    	// Database is needed to reopen the files.
    	fileName = null;
		tablesTable = null;
		colsTable = null;
		indexesTable = null;
		tables = null;
		properties = null;
		traceWriter = null; 
		hashTablePools = null;
        vectorPool = null;
        stringBufferPool = null;
		tmpCounter = 1; 
		// closed
		open = false;
		closed = true;
        Trace.close();
		// The journal is closed after the tables, then the instance leaves the static registry, so
		// getDatabase no longer returns it.
		journal.closeJournal();
        removeDatabase(this);
    }


    /**
     * Creates the directory with any missing parents; a path that already exists, even a plain
     * file, is accepted as it is.
     */
    void ensureDirectory(String path){
        try {
            File f = new File(path);
            if (f.exists() == false){
                boolean res = f.mkdirs();
                if (res == false){
                    // mkdirs returning false is reported with SQLState XOPEN.
                    throw new SQLException("Cannot create directory: " + path, "XOPEN");
                }
		    }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    
    /**
     * Builds the catalog of a new database inside transaction t: the tables table, the column
     * table, the indexes table, then type info. The primary-key index tables are fetched by name
     * from the open-table list, so they must already be registered when those lookups run.
     */
    public Transaction dbCreate(String fileName, 
        String tablePath, Transaction t) throws SQLException {
		tablesTable = new Table(this.fileName + "$db$Tables", this, t);
        IntegerColumn idCol = new IntegerColumn(tablesTable, "TableID");
        idCol.setFlag(1, true);
        idCol.setFlag(5, true);
        idCol.setCacheCondition(CACHE_PERCENT, 100);
        Column col = new StringColumn(tablesTable, "TableName", 64);
        col.setFlag(2, true);
        col.setCacheCondition(CACHE_PERCENT, 100);
        col = new StringColumn(tablesTable, "Path", 256);
        col.setCacheCondition(CACHE_PERCENT, 100);
        col = new IntegerColumn(tablesTable, "RecLen");
        col.setCacheCondition(CACHE_PERCENT, 100);
        col = new ByteColumn(tablesTable, "Type");
        col.setCacheCondition(CACHE_PERCENT, 100);
        // create
        try {
            // Any failure while creating the file becomes an SQLException holding only the
            // original message text.
            tablesTable.createFile(t, true);
        }catch(Exception e) {
            throw new SQLException("IO problem: " + e.toString());
        }

        // Create table that holds a description of all columns on all tables
		colsTable = new Table(this.fileName + "$db$Cols", this, t);
        defineColsColumns();        
        try {
            colsTable.createFile(t, true);
        } catch(Exception e) {
            throw new SQLException("IO problem: " + e.toString());
        }

    	// Initialise the tables table and its primary key index
        tablesTable.saveCatalog(t);
        indexTable colsIndex = (indexTable)getTable(this.fileName + "$db$Tables$pKey");
        colsIndex.saveCatalog(t);

		// Indexes table
		indexesTable = new Table(this.fileName + "$db$Indexes", this, t);
        col = new IntegerColumn(indexesTable, "TableID");
        col.setCacheCondition(CACHE_PERCENT, 100);
        col = new IntegerColumn(indexesTable, "ColID");
        col.setCacheCondition(CACHE_PERCENT, 100);
        try {
            indexesTable.createFile(t, true);
        } catch(Exception e) {
            throw new SQLException("IO problem: " + e.toString());
        }
        // The tables-table key index is activated only once the indexes table file exists.
        colsIndex.activate(t);

        indexTable tempCols = (indexTable)getTable(this.fileName + "$db$Cols$pKey");
        tempCols.activate(t);

        // Create type info table
        new TypeInfo(this, t);
        // The caller commits t; dbOpen does so right after this returns.
        return t;
    }

    /**
     * Returns a new Transaction for the caller, creating the database when no column catalog file
     * is found. Otherwise it loads the column catalog, builds a per-table column index, opens
     * every table and index listed in the tables table, replays the journal, binds indexes,
     * commits and marks the database open. It is synchronized, so opens of one instance run one at
     * a time.
     */
    public synchronized Transaction dbOpen(String fileName,
            String tablePath, String password)
        throws SQLException {
        // test if the database is closed or all databases are shutting down
        checkOpen();
        // Dont open again unless closed in the meantime
        if (!open ) { 
			// Skipped when already open so settings, pools and the journal are not rebuilt.
			loadProperties(fileName); 
		}
		if (Trace.traceIt(1)) {
			Trace.traceOut("Opening database " + fileName + " opens=" + openCount);
		}
		logMemory();
        // Have any transactions come in while waiting at this point?
        if (open) {
            // Already open: each further dbOpen just counts one more opener and gets its own
            // Transaction.
            openCount++;
            return new Transaction(this);
        }        
        // Catalog files are opened under systemPath when one is set; the user's tablePath is put
        // back before each successful return below.
        String userTablePath = this.tablePath;
        if (systemPath != null){
        	this.tablePath = systemPath;
        }
		// open is false on every path reaching here, so the system transaction is made once per
		// open cycle.
		if (!open) {
	  		systemTransaction = new Transaction(this);
	  	}
        Transaction t = new Transaction(this);
        colsTable = new Table(null, this, t);
        defineColsColumns();        
        try {
            // Check that the cols table exists
            boolean tableFound = colsTable.openFile(this.fileName + "$db$Cols");
            // Fall back to the alternative cols table name
            if (!tableFound) {
                tableFound = colsTable.openFile(this.fileName + "$db$Columns");
            }
            // Neither catalog name exists, so the database is new: it is created in t, committed
            // and returned as the caller's transaction.
            if (!tableFound) {
                // database not found, try and create and open table
                colsTable = null;
                dbCreate(fileName, password, t);
                t.commit(t.commitMode);
                this.tablePath = userTablePath;
                open = true;
                openCount++;
                return t;
            }
        } catch (Exception e) {
            // Errors from openFile or dbCreate become an SQLException holding only the message
            // text.
            throw new SQLException("IO problem: " + e.toString());
        }
        // The cols table has id 1000; read the ids of its own columns
        colsTable.tableId = new Integer(1000);
        // The column table's own rows are read from row 1 while TableId equals 1000, giving each
        // of its named columns its stored ColID and stopping at the first row for another table. A
        // deleted row inside that leading run counts as a damaged catalog.
        for (int k = 1; k <= colsTable.rowCount; k++) {
            if (colsTable.rowDeleted(k)) {
    		    throw new SQLException("Internal error - column table columns missing");
            }
            if (!((Integer)colsTable.getColByRow("TableId", k)).equals(
            		colsTable.tableId)) {
    		  break;
            }
            String colName = (String)colsTable.getColByRow("ColName", k);
            Integer id = (Integer)colsTable.getColByRow("ColID", k);
            Column col = colsTable.getColByName(colName);
            col.columnId = id;
        }
        // Read the cols table looking for all rows plus create index
        IdbVector colRow = new IdbVector(colsTable);
        // Maps each TableId to a Vector of pairs {row number, value at position 6}, kept in
        // ascending order of that value.
        Hashtable colSearchRef = new Hashtable(200, 0.6f);
        for (int i = 1; i <= colsTable.rowCount; i++) {
            if (!colsTable.rowDeleted(i)) {
                colsTable.getRow(i, colRow);
                Integer id = colRow.getIntegerAt(2);
                Vector colRef = (Vector)colSearchRef.get(id);
                int colNo = colRow.getIntAt(6); 
                int[] colInfo = new int [2];
                colInfo[0] = i;
                colInfo[1] = colNo;
			    // Get or create column refresh table
                if (colRef != null) {
					// Insert into vector in numeric order
					boolean inserted = false;
					// The walk starts at the end and places the entry just after the last strictly
					// smaller value. Example: values 4, 12 and a new 8; k=1 holds 12, not smaller;
					// k=0 holds 4, so 8 goes in at 1, giving 4, 8, 12. An equal value lands before
					// its twin.
					for (int k = colRef.size()-1; k >= 0; k--){
						int[] temp = (int[])colRef.elementAt(k);
						if (colNo > temp[1]){
							colRef.ensureCapacity(colRef.size()+1);
							colRef.insertElementAt(colInfo, k+1);
							inserted = true;
							break;
						}
					}
					// No smaller value was found, so the entry goes first.
					if (!inserted){
						colRef.insertElementAt(colInfo, 0);
					}
                } else {
                    colRef = new Vector(20, 20);
                    colRef.addElement(colInfo);
                    colSearchRef.put(id, colRef);
                }
            }
        }
        // tables table
        tablesTable = new Table(null, colsTable, 
        	this.fileName + "$db$Tables", colSearchRef);
        // Each live row of the tables table becomes a Table or index table, which registers itself
        // in tables through addTable.
        IdbVector tableRow = new IdbVector(tablesTable);
        for (int i = 1; i <= tablesTable.rowCount; i++) {
            // Rows 1 to 6 are opened under the system path; from row 7 on, the user's tablePath is
            // back in force.
            if (i > 6){
            	this.tablePath = userTablePath;
            }
            if (!tablesTable.rowDeleted(i)){
                tablesTable.getRow(i, tableRow);
                int tableType = tableRow.getIntAt(5);
        		// Only plain tables and index tables are opened; rows of any other type are
        		// skipped.
        		if (tableType == Table.VANILLA_TABLE){
                	Table table = new Table(tableRow, colsTable, new Integer(i), colSearchRef);
                	// Recover on indexes earlier than in general
                	if (table.tableName.endsWith("$db$Indexes")){
                		indexesTable = table;
	                	try {
		                	// Journal replay for the indexes table runs as soon as it is opened,
		                	// before later rows; the general replay follows once all rows are
		                	// read.
		                	journal.doRecovery(true);
		                } catch (IOException e){
		                	throw new SQLException("Problem replaying system journal: " + e.toString());
		                }
                	}
		        } else if (tableType == Table.INDEX_TABLE){
		        	new indexTable(tableRow, colsTable, new Integer(i), colSearchRef);
                } 
		    }
        }
        try {
        	journal.doRecovery(false);
        } catch (IOException e){
        	throw new SQLException("Problem replaying journal: " + e.toString());
        }
        // Now that we have all the tables... bind the indexes to their columns
        for (int i = 0; i < tables.size(); i++) {
			Table oneTable = (Table)tables.elementAt(i);
			if (oneTable instanceof indexTable){
	            // A failed bind drops the index under the system transaction instead of failing
	            // the whole open.
	            try {
	            	((indexTable)oneTable).bind(indexesTable, colsTable, tablesTable);
	            } catch (Exception e){
	            	System.out.println("Error binding index: " 
	            		+ oneTable.getTableName()+ "\n" + e.toString() + "\nIndex will be dropped from database." );
	            	oneTable.dropTable(systemTransaction);
                }
        	}
        }
        // The opening transaction is committed before the database is marked open, then handed to
        // the caller.
        t.commit(t.commitMode);
      	this.tablePath = userTablePath;
        openCount++;
		open = true;
        return t;
    }


	/**
	 * Parses and runs one SQL statement in t; the returned program holds any result table, and the
	 * caller must drop it.
	 */
	public SQLProg execQuery(String query, Transaction t)
	      throws SQLException {
		SQLProg prog = new SQLProg(this, query, false, t);
		prog.execute();
        return prog;
	}


    public void execSQL(String sql, Transaction t)
    	throws SQLException {
		SQLProg prog = execQuery(sql, t);
		// The statement runs only for its effect, so a result table, if any, is dropped at once.
		if (prog.resultTable != null) {
			prog.resultTable.dropTable(null);
			prog.resultTable = null;
		}
	}


    /**
     * Garbage collection of an open instance releases one open through close(false); any error is
     * ignored.
     */
    protected synchronized void finalize() throws Throwable {
        try { 
            close(false); 
        }catch(Exception e) { 
        }
    }


    Database getDatabase(){
    	return this;
    }

    /**
     * Finds a registered database by URL, ignoring case, or returns null. The first call also
     * creates the registry and prints a version banner unless the noBanner system property is set.
     */
    public static Database getDatabase(String url){
		// get lock for static methods
		try {
			// Locks a class object that every caller shares, so only one thread creates the
			// registry.
			synchronized (Class.forName("java.lang.Exception")){
				if (databases == null){
					databases = new Vector(5, 5);
					// print a banner if we are not silent
					if (System.getProperty("noBanner") == null){
						System.out.print("InstantDB - Version "
										 + Database.MAJOR_VERSION
										 + "." + Database.MINOR_VERSION);
						if (Database.BETA_VERSION > 0) {
							System.out.print("beta" + Database.BETA_VERSION);
						}
						System.out.println();
						System.out.println("Copyright (c) 1997-1999 Example Data Works Co.");
					}
				}
			}
		} catch(Exception e){
			System.out.println("Internal error - problem locking Database class " + e.toString());
			// If locking fails the method returns null, as if no database matched.
			return null;
		}
        synchronized (databases) {
        	int dbSize=databases.size();
            for (int i = 0; i < dbSize; i++) {
                Database db = (Database) databases.elementAt(i);
                if ( db.getURL().equalsIgnoreCase(url)) {
                    return db;
                }
            }
            return null;
        }
    }

    /**
     * Returns the first registered database with an open table of that name, ignoring case, or
     * null.
     */
    public static Database getDatabaseWithTable(String tableName){
		Table table = null;
        synchronized (databases){
        	int dbSize=databases.size();        
			for (int i = 0; i < dbSize; i++) {
                Database db = (Database) databases.elementAt(i);
				table = db.getTable(tableName);
				if (table != null){
					return db;
				}
            }
            return null;
        }
	}


	public String getFilename() {
		return fileName;
	}


	/**
	 * Hands out the most recently returned pool, last in first out, or a new one when the pool
	 * list is empty; pair each call with returnHashTablePool.
	 */
	HashTablePool getHashTablePool(){
		HashTablePool temp = null;
		synchronized (hashTablePools) {
			int size = hashTablePools.size()-1;
			// If none in pool then create
			if (size < 0){
				temp = new HashTablePool();
			// else get latest
			} else {
				temp = (HashTablePool)hashTablePools.elementAt(size);
				hashTablePools.removeElementAt(size);
			}
		}
		return temp;
	}


	int getIntProperty(String name, String defaultVal){
		// A missing property uses defaultVal; a non-numeric value throws NumberFormatException.
		return Integer.parseInt(properties.getProperty(name, defaultVal));
	}


    public Journal getJournal(){
    	return journal;
    }


	public int getOpenCount(){
		return openCount;
	}
    

	StringBuffer getStringBuffer(){
		StringBuffer temp = null;
		// Same last-in-first-out scheme as getHashTablePool; new buffers start with capacity 20.
		synchronized (stringBufferPool) {
			int size = stringBufferPool.size()-1;
			// If none in pool then create
			if (size < 0){
				temp = new StringBuffer(20);
			// else get latest
			} else {
				temp = (StringBuffer)stringBufferPool.elementAt(size);
				stringBufferPool.removeElementAt(size);
			}
		}
		return temp;
	}


	String getProperty(String name, String defaultVal){
		return properties.getProperty(name, defaultVal);
	}


    /** Finds an open table by its id
	 */
	synchronized Table getTable(int id) {
        // Linear scan; the first table whose id matches wins, else null.
        for (int i = 0; i < tables.size(); i++) {
            Table t = (Table)tables.elementAt(i);
            if (id == t.getTableID()) {
		        return t;
            }
        }
		return null;
	} 


	public synchronized Table getTable(String name) {
        for (int i = 0; i < tables.size(); i++) {
            Table t = (Table)tables.elementAt(i);
            // Names compare ignoring case, so the first registered match is returned.
            if (t.getTableName().equalsIgnoreCase(name)) {
		        return t;
            }
        }
		return null;
	} 


	/** Enumerates the list of open tables
	*/
	synchronized Table[] getTableArray() {
		// Built under the instance lock, so the array stays fixed while tables later changes.
		Table[] result = new Table[tables.size()];
        for (int i = 0; i < tables.size(); i++) {
	        result[i] = (Table)tables.elementAt(i);
        }
		return result;
	} 


	/** Return the number within the list of open tables of
	    the table specified.
	*/
	synchronized int indexOfTable(Table table) {
		for (int i = 0; i < tables.size(); i++) {
			Table t = (Table)tables.elementAt(i);
			// Compares identity, not equals.
			if (t == table) {
		        return i;
            }
        }
		return -1;
	} 


    /** Enumerate the list of open tables */
    public synchronized Vector getTables() {
        // Shallow copy: the Table objects are shared, but later adds or removes do not affect it.
        return (Vector)tables.clone();
    }


    synchronized String nextTempName(){
    	// Example: fileName "sales" with tmpCounter 3 gives "sales$tmp$3" and leaves the counter
    	// at 4; the lock keeps two callers from getting the same number.
    	return fileName + "$tmp$" + tmpCounter++;
    }
    
    
    public String getURL(){
    	return url;
    }


    /**
     * Reads the properties file and sets every setting, path, pool and shared object the open
     * database uses. The canonical file's name up to its first dot becomes fileName, the prefix of
     * catalog and temp table names; e.g. /data/sales.prp gives sales. Paths are resolved against
     * baseDir and created if missing, then tracing, flags, the shared parser, the table list and
     * the journal are set up.
     */
    void loadProperties(String filename){
      try {
		hashTablePools = new Vector(40, 20);
		vectorPool = new Vector(20, 10);
        stringBufferPool = new Vector(40, 20);

	    // load database properties
    	properties = new Properties();
		String fullPath = fixSeparators(filename);
		File f = new File(fullPath);
		File canonicalFile;
		try {
    		// Canonicalising gives a fixed parent directory for baseDir and a name free of . and
    		// .. parts.
    		String canonicalPath = f.getCanonicalPath();
    		canonicalFile = new File(canonicalPath);
    	} catch (IOException e){
    		throw new SQLException("IO problem opening properties file: " + 
    			fullPath + "\n" + e.toString());
    	}
        fileName = canonicalFile.getName();
		// Cuts at the first dot, so "a.b.prp" yields "a".
		int dot = fileName.indexOf('.');
        if (dot != -1) {
            fileName = fileName.substring(0, dot);
		}
		try {
    		// Closing fis at the end of this block releases the file; bis only wraps it.
    		try (FileInputStream fis = new FileInputStream(canonicalFile)) {
	        BufferedInputStream bis = new BufferedInputStream(fis);
    		properties.load(bis);
    		}
    	}catch (FileNotFoundException e){
    		throw new SQLException("FileNotFoundException reading properties from file: " 
    			+ fullPath + " " + e.toString());
    	}catch (IOException e){
    		throw new SQLException("IOException reading properties from file: " 
    			+ fullPath + " " + e.toString());
    	}catch (SecurityException e){
    		throw new SQLException("SecurityException reading properties from file: " 
    			+ fullPath + " " + e.toString());
    	}
        colsTableName = fileName + "$db$cols";
		tablesTableName = fileName + "$db$tables";
		indexesTableName = fileName + "$db$indexes";

        // These are the paths
        String traceFile = fixSeparators(getProperty("traceFile", null));
        boolean relativeProperties = false;
		// Any nonzero value resolves relative paths against the properties file's directory.
		if (getIntProperty("relativeToProperties", "0") != 0){
			relativeProperties = true;
		}
		baseDir = canonicalFile.getParent();
        // tablePath must be resolved first: the other three fall back to it when unset, through
        // resolvePath's null branch.
        tablePath = resolvePath("tablePath", ".", relativeProperties);
        indexPath = resolvePath("indexPath", null, relativeProperties);
        systemPath = resolvePath("systemPath", null, relativeProperties);
        tmpPath = resolvePath("tmpPath", null, relativeProperties);
        // Each directory is created with its parents if missing; a failure raises SQLException
        // with state XOPEN.
        ensureDirectory(tablePath);
        if (indexPath != null){
        	ensureDirectory(indexPath);
        }
        if (systemPath != null){
        	ensureDirectory(systemPath);
        }
        if (tmpPath != null){
        	ensureDirectory(tmpPath);
        }

        // Get the general properties
	    traceLevel = getIntProperty("traceLevel", "0");
        traceConsole = getIntProperty("traceConsole","0");
		Trace t = new Trace(this);
		t.init(traceFile, traceLevel);
		traceWriter = t.writer;
        exportSQL = getIntProperty("exportSQL", "0");
		int indexLoadInt = getIntProperty("indexLoad", "5");
        // The property is a whole percentage: the default 5 gives 0.05, and 80 gives 0.8.
        indexLoad = ((float)indexLoadInt)/100.0f;

        if (getIntProperty("resultsOnDisk", "0") != 0){
        	resultsOnDisk = true;
        }
        // readOnly overrides resultsOnDisk and forces results to stay off disk whatever that
        // property says.
        if (getIntProperty("readOnly", "0") != 0){
        	readOnly = true;
        	resultsOnDisk = false;
        }

		// default the date format
		dateFormat = getProperty("dateFormat", "yyyy-mm-dd"); 
        // Only the first character is kept; an empty value throws StringIndexOutOfBoundsException.
        currencySymbol = getProperty("currencySymbol", "$").charAt(0);
        currencyDecimal = getIntProperty("currencyDecimal", "2");

        // More general options
        // A read-only database keeps no journal.
        transLevel = readOnly ? 0 : getIntProperty("transLevel", "1");
        transImports = getIntProperty("transImports", "100");
        recoveryPolicy = getIntProperty("recoveryPolicy", "2");
		fastUpdate = (getIntProperty("fastUpdate", "0") != 0);
		strictLiterals = (getIntProperty("strictLiterals", "0") != 0);
		likeIgnoreCase = (getIntProperty("likeIgnoreCase", "0") != 0);
		milleniumBoundary = getIntProperty("milleniumBoundary", "0");
		altStringHashing = (getIntProperty("altStringHashing", "0") != 0);
		nowMeansTime = (getIntProperty("nowMeansTime", "0") != 0);
		searchDeletes = (getIntProperty("searchDeletes", "0") != 0);
		
		// Global access to the main lexical parser sqltoken:
      	try {
			// get lock for static methods
			synchronized (getClass()){
				if (sqlToken == null){
		      		sqlToken = new sqltoken(this);
		      		sqlToken.init();
		      	}
		  	}
	    } catch (Exception e){
	   		// A failure here is only printed and loading carries on.
	   		System.out.println("Internal error - problem locking Database class " + e.toString());
	    }

		// keywords the parser should ignore
		String keywordList = getProperty("ignoreKeywords", "");
		if (keywordList.length() > 0){
			// Keywords are split on commas or semicolons, so "TOP;LIMIT,FOO" adds three; spaces
			// around them stay part of the keyword.
			StringTokenizer st = new StringTokenizer(keywordList, ",;", false);
			while (st.hasMoreTokens()){
				String next = st.nextToken();
	    		sqlToken.addIgnoredKeyword(next);
			}
		}

    	// Both are created here, so each dbOpen that loads properties starts with an empty table
    	// list and a new journal.
    	tables = new Vector(20, 20);
    	// journal for this database
    	journal = new Journal(this);
      } catch (Throwable e) {
        // Any failure, including SQLException, is rethrown unchanged.
        throw rethrow(e);
      }
    }


    boolean isOpen(){
    	return open;
    }


    void flushSystemTables(Transaction t){
        // Saves the counts of all three catalog tables together, so indexesTable must be set.
        colsTable.saveCounts();
        tablesTable.saveCounts();
        indexesTable.saveCounts();
    }


    /**
     * Works on a copy of the table list and matches flush entries by identity. A table with no id
     * saves its own counts; an id below 1004 saves all three catalog tables instead; any other
     * saves its own.
     */
    void flushTables(Vector flush, Transaction t){
        Vector dbTables = getTables();
        for (int i = 0; i < dbTables.size(); i++) {
            Table table = (Table)dbTables.elementAt(i);
            for (int k = 0; k < flush.size(); k++) {
                if (table == flush.elementAt(k)) {            
					if (table.tableId == null){
                    	table.saveCounts();
                    } else	if (table.tableId.intValue() < 1004) {
                        flushSystemTables(t);
                    } else {
                    	table.saveCounts();
                    }
                }
            }
        }
	}


	void returnHashTablePool(HashTablePool temp){
		// reset runs before the null check, so a pool returned after the final close is reset and
		// then discarded.
		temp.reset();
		if (hashTablePools == null){
			return;
		}
		synchronized (hashTablePools) {
			hashTablePools.addElement(temp);
		}
	}


    public static void removeDatabase(Database db) {
        synchronized (databases) {
            databases.removeElement(db);
        }
    }


    /** 
		Removes a table from the list of open tables
	*/
	synchronized void removeTable(Table t) {
	    // The list is null after the final close, so removals after that are ignored.
	    if (tables == null){
    		return;
    	}
		int pos = indexOfTable(t);
		if (pos < 0) return;
		tables.removeElementAt(pos);
	}  


	void returnStringBuffer(StringBuffer temp){
		// Cleared before pooling so the next getStringBuffer caller gets an empty buffer; its
		// capacity is kept.
		temp.setLength(0);
		synchronized (stringBufferPool) {
			stringBufferPool.addElement(temp);
		}
	}


    /**
        Here we first resolve the user supplied path, taking a system
        property for a leading '$' or making it relative to the properties
        file directory if requested. Next we convert to a canonical path which
        should turn out to be the literal path an operating system will 
        obtain. This is then used in the numerous java I/O calls and in 
        the table path field.
    */
    String resolvePath(String param, String defaultPath, boolean relative) {
      try {
    	String path = getProperty(param, defaultPath);
        if (path != null) {
        	// A leading $ names a JVM system property whose value is the path, e.g. $user.home,
        	// and the relative flag does not apply to it; an empty property value throws
        	// StringIndexOutOfBoundsException here.
        	if (path.charAt(0) == '$'){
        		path = System.getProperty(path.substring(1));	
	        } else {
	        	if (relative){
		    		path = baseDir + File.separatorChar + path;
		    	}
        	}
            path = fixSeparators(path);
        } else {
            // With no property and no default, the already resolved tablePath is used; tablePath
            // itself always has the default ".", so it never reaches this branch.
            path = tablePath; // default
        }
        try {
	        File f = new File(path);
    	    // Canonical form removes . and .. parts, e.g. /db/./data/../t becomes /db/t.
    	    path = f.getCanonicalPath();
    	} catch (IOException e){
    		throw new SQLException("IO problem opening file: " + 
    			path + "\n" + e.toString());
    	}
    	return path;
      } catch (Throwable e) {
        throw rethrow(e);
      }
    }
 

    public void setTableEncryption(String tableName, TableEncrypt te) throws SQLException {
		// Looks the table up among open tables, ignoring case, and raises SQLException if it is
		// not open; the two trigger methods below do the same.
		Table table = getTable(tableName);
		if (table == null){
			throw new SQLException("Table not found: " + tableName + " - setting table encryption");
		}
		table.setTableEncryption(te);
	}


    public void addTrigger(String tableName, idbTrigger trigger) throws SQLException {
		Table table = getTable(tableName);
		if (table == null){
			throw new SQLException("Table not found: " + tableName + " - adding trigger");
		}
		table.addTrigger(trigger);
	}


    public void removeTrigger(String tableName, idbTrigger trigger) throws SQLException {
		Table table = getTable(tableName);
		if (table == null){
			throw new SQLException("Table not found: " + tableName + " - removing trigger");
		}
		table.removeTrigger(trigger);
	}


    /**
        Shutdown all open databases
    */
    void closeAll(boolean abort) {
      	// Holds the class lock shared with the parser setup in loadProperties. Databases are
      	// closed from the last to the first, so removeDatabase inside close does not shift entries
      	// still to visit; without abort each one's open tables are flushed first.
      	try {
		    synchronized (getClass()) {
		        Database db;
                shuttingDown = true;
		    	for (int i = databases.size()-1; i >= 0; i--) {
		    	    db = (Database)databases.elementAt(i);
                    // This ensures the db rows will be flushed to disk
                    if (!abort){
                		db.flushTables(db.tables, db.systemTransaction);
                	}
                    // Forcing the count to 1 makes this single close a full close, whatever the
                    // number of opens. close(false) checkpoints the journal, close(true) aborts.
                    db.openCount = 1;
                    db.close(abort);
		    	}
                shuttingDown = false;
	    	}
	  	} catch (Throwable e){
	    	throw rethrow(e);
	    }
    }
    
    
    String fixSeparators(String s){
        if (s == null){
            return null;
        }
        // switch to native path separator
        char separator = '\\'; // unix
        // Turns the separator that is not native into the native one: on a platform using '/'
        // every backslash becomes '/', and on one using backslash every '/' becomes a backslash;
        // e.g. data\tables gives data/tables on a '/' platform.
        char realSeparator = File.separatorChar;
        if (realSeparator == separator){
    	    separator = '/'; // windows
        }
        s = s.replace(separator, realSeparator);
        return s;
    }


	void logMemory(){
		Runtime r = Runtime.getRuntime();
		// Used memory is the heap taken so far minus its free part; it is printed only when
		// Trace.traceIt(128) is true.
		long used = r.totalMemory() - r.freeMemory();
		if (Trace.traceIt(128)) {
			Trace.traceOut("Total Memory=" + r.totalMemory() + " Free=" + r.freeMemory()
			               + " Used " + used);
		}
	}


	int parseCacheType(String type){
		// Any value but CACHE_ROWS, ignoring case, maps to CACHE_PERCENT; a null type throws
		// NullPointerException.
		if (type.equalsIgnoreCase("CACHE_ROWS")){
		 	   	return Database.CACHE_ROWS;
		} else {
			return Database.CACHE_PERCENT;
		}
	}


	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to the type parameter is erased, so the original Throwable is thrown as it is,
		// checked or not; the RuntimeException return type lets callers write throw rethrow(e) so
		// their method still ends in a throw.
		throw (T) thrown;
	}

}
