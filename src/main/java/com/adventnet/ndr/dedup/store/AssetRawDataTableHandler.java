/*
 * Manages a rotating series of raw asset flow tables on MSSQL or on a PostgreSQL columnar
 * foreign-table store. A metatable tracks them: each row holds a table's start and end time in
 * epoch milliseconds, and END_INDEX -1 marks the one open table. A lazily built singleton finds or
 * creates the open table, restores its row count and its insert or COPY statement, and seeds a UID
 * counter. Writers add to the row count and call rotateAssetRawTable once the cap is reached. The
 * UID is saved to NDR_SYSTEM_PROPERTIES so numbering resumes after a restart.
 */
package com.adventnet.ndr.dedup.store;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.ndr.streamtodb.mssql.MssqlJdbcIngestor;
import com.adventnet.ndr.streamtodb.pgsql.PostgresCopyIngestor;
import com.adventnet.netflow.cstore.CstoreUtil;
import com.adventnet.netflow.flow.util.NFAProperties;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AssetRawDataTableHandler
{
	private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.dedup");

	public static final String ASSET_RAW_METATABLE = "NDR_Asset_RawMetatable";
	public static final String ASSET_RAW_TABLEPREFIX = "NDR_Asset_Raw_";
	
	/**
	 * Row cap per table; 0 means not yet read, and getNDRAssetMaxRowsCount caches a positive value
	 * here on first use.
	 */
	private volatile long ndrAssetRawMaxRowCount = 0; // lazily loaded

	/**
	 * Name of the table whose metatable row has END_INDEX -1; stays null if no open row exists and
	 * creating one fails.
	 */
	private String current_ASSET_Raw_Table = null;
	private final AtomicLong current_ASSET_Raw_Table_RowCount = new AtomicLong(0);
	/**
	 * Insert or COPY statement for the current table; it is rebuilt each time the current table
	 * changes.
	 */
	private String current_ASSET_Raw_Table_CopySQL = null;

	/**
	 * Holds the last UID handed out, not the next one.
	 */
	private final AtomicLong uidCounter = new AtomicLong(0);

	private static final String NDR_SYSTEM_PROPERTIES = "NDR_SYSTEM_PROPERTIES";
	private static final String ASSET_RAW_UID_PROP = "ASSET_RAW_UID";

	/**
	 * Volatile so the double-checked read in getInstance sees a fully constructed handler.
	 */
	private static volatile AssetRawDataTableHandler instance = null;

	private AssetRawDataTableHandler() {
		// The order matters: the metatable must exist before the open table is looked up, and the
		// open table must be known before its highest UID can be read.
		initialize();
	}

	public static AssetRawDataTableHandler getInstance() {
		if (instance != null) {
			return instance;
		}
		synchronized (AssetRawDataTableHandler.class) {
			if (instance == null) {
				instance = new AssetRawDataTableHandler();
			}
		}
		return instance;
	}

	private void initialize() {
		initAssetRawMetaTable();
		initCurrentTableName();
		initUidCounter();
	}

	private void initUidCounter() {
		long maxUid = getAssetRawUIDFromNDRSystemProperties();
		long tableMaxUid = 0;
		if(current_ASSET_Raw_Table!=null) {
			// Only the current table is scanned; coalesce makes an empty table yield 0 instead of
			// null.
			ArrayList result = DBQueryUtil.getInstance().executeQueryForSingleColumn("select coalesce(max(UID), 0) from " + current_ASSET_Raw_Table, null);
			if(result!=null && !result.isEmpty()) {
				tableMaxUid = Long.parseLong(result.get(0).toString());
			}
		}
		// Numbering resumes above both sources, e.g. stored 500 and table max 720 give 720, so the
		// first nextUID returns 721.
		uidCounter.set(Math.max(maxUid, tableMaxUid));
		LOGGER.log(Level.INFO, "UID counter initialized to {0} from values {1} {2} or {3} {4}", new Object[]{uidCounter.get(), maxUid, NDR_SYSTEM_PROPERTIES, tableMaxUid, current_ASSET_Raw_Table});
	}

	public long nextUID() {
		// Atomic, so concurrent writers each get a distinct value.
		return uidCounter.incrementAndGet();
	}
	public long getCurrentUID() {
		return uidCounter.get();
	}

	private void initAssetRawMetaTable() {
		if (!CstoreUtil.getInstance().isCStoreTableExists(ASSET_RAW_METATABLE)) {
			boolean result = DBQueryUtil.getInstance().executeMultipleQuery(getCreateQueryForAssetRawMetaTable());
			LOGGER.log(Level.INFO, "is {0} created successfully : {1}", new Object[]{ASSET_RAW_METATABLE, result});
		} else {
			LOGGER.log(Level.INFO, "{0} already exists", ASSET_RAW_METATABLE);
		}
	}

	private List<String> getCreateQueryForAssetRawMetaTable(){
		List<String> queryList = new ArrayList<String>();
		if (ITOMDBParamUtil.getInstance().isMSSQL()) {
			// The IF OBJECT_ID guard makes the create conditional, but the columnstore index
			// statement that follows has no such guard.
			queryList.add("IF OBJECT_ID('" + ASSET_RAW_METATABLE + "', 'U') IS NULL CREATE TABLE " + ASSET_RAW_METATABLE + " ( START_INDEX bigint NOT NULL, END_INDEX bigint NOT NULL, LOOKUP_TABLENAME varchar(100) NOT NULL )");
			queryList.add("CREATE CLUSTERED COLUMNSTORE INDEX " + ASSET_RAW_METATABLE + "_CCI ON " + ASSET_RAW_METATABLE);
		} else {
			queryList.add("CREATE FOREIGN TABLE IF NOT EXISTS " + ASSET_RAW_METATABLE + " ( START_INDEX bigint NOT NULL, END_INDEX bigint NOT NULL, LOOKUP_TABLENAME varchar(100) NOT NULL )  SERVER CSTORE_SERVER");
		}
		return queryList;
	}

	private void initCurrentTableName() {
		if (current_ASSET_Raw_Table == null) {
			// If several rows are open, the first one returned is used.
			ArrayList tableList = DBQueryUtil.getInstance().executeQueryForSingleColumn("select LOOKUP_TABLENAME from " + ASSET_RAW_METATABLE + " where END_INDEX=-1", null);
			if (tableList != null && !tableList.isEmpty()) {
				current_ASSET_Raw_Table = (String) tableList.get(0);
				// The count comes from a full count(*), so a restart resumes the rotation
				// threshold where it left off.
				current_ASSET_Raw_Table_RowCount.set(getTableRowCount(current_ASSET_Raw_Table));
				current_ASSET_Raw_Table_CopySQL = buildDumpSql(current_ASSET_Raw_Table);
				LOGGER.log(Level.INFO, "{0} is initialized from {1} with row count {2}", new Object[]{current_ASSET_Raw_Table, ASSET_RAW_METATABLE,current_ASSET_Raw_Table_RowCount.get()});
			} else {
				// The name is the prefix plus a 14-digit second-resolution timestamp.
				String tableName = ASSET_RAW_TABLEPREFIX + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				if (createNewAssetRawTable(ASSET_RAW_METATABLE, tableName)){
					current_ASSET_Raw_Table = tableName;
					current_ASSET_Raw_Table_RowCount.set(0);
					current_ASSET_Raw_Table_CopySQL = buildDumpSql(current_ASSET_Raw_Table);
					LOGGER.log(Level.INFO, "{0} created successfully and initialized with rowcount 0", new Object[]{tableName});
				}else {
					// On failure the current table, row count and statement all stay null or 0.
					LOGGER.log(Level.INFO, "{0} creation failed", new Object[]{tableName});
				}
			}
		}
	}

	private String buildDumpSql(String tableName){
		if (ITOMDBParamUtil.getInstance().isMSSQL()) {
			// MSSQL gets an insert statement, while other databases get a COPY statement from the
			// Postgres ingestor.
			return MssqlJdbcIngestor.getInstance().buildInsertSql(tableName);
		} else {
			return PostgresCopyIngestor.getInstance().buildCopySql(tableName);
		}
	}
	private long getTableRowCount(String tableName){
		ArrayList result = DBQueryUtil.getInstance().executeQueryForSingleColumn("select count(*) from " + tableName, null);
		if (result!=null && !result.isEmpty()) {
			// A null or empty result counts as 0 rows.
			return Long.parseLong(result.get(0).toString());
		}
		return 0;
	}

	public String getCurrent_ASSET_Raw_Table() {
		return current_ASSET_Raw_Table;
	}
	public long getCurrent_ASSET_Raw_Table_RowCount() {
		return current_ASSET_Raw_Table_RowCount.get();
	}
	public long incrementCurrent_ASSET_Raw_Table_RowCount(long value) {
		// Returns the new total after adding the rows just written.
		return current_ASSET_Raw_Table_RowCount.addAndGet(value);
	}
	public boolean isRowCountExceededForCurrent_ASSET_Raw_Table() {
		// Rotation is due at the cap itself, e.g. cap 100,000,000 and count 100,000,000 gives
		// true.
		return current_ASSET_Raw_Table_RowCount.get() >= getNDRAssetMaxRowsCount();
	}
	public String getCurrent_ASSET_Raw_Table_CopySQL() {
		return current_ASSET_Raw_Table_CopySQL;
	}

	/**
	 * Synchronized so only one rotation runs at a time. The old table is closed first. If closing
	 * fails, nothing changes. If creation fails after closing, the previous table is reopened and the
	 * fields keep it.
	 * The log below always reports whichever table is current.
	 */
	public synchronized void rotateAssetRawTable() {
		// The old table is closed by stamping END_INDEX with the current time before a new one is
		// opened.
		if (!updateEndIndexForAssetRawTable(ASSET_RAW_METATABLE, current_ASSET_Raw_Table)) {
			return;
		}
		// Uses the same naming scheme as the first table created at startup.
		String tableName = ASSET_RAW_TABLEPREFIX + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		if (createNewAssetRawTable(ASSET_RAW_METATABLE, tableName)) {
			current_ASSET_Raw_Table = tableName;
			// The count resets so the cap check starts over for the new table.
			current_ASSET_Raw_Table_RowCount.set(0);
			current_ASSET_Raw_Table_CopySQL = buildDumpSql(current_ASSET_Raw_Table);
		} else {
			// Writes go on into the previous table, so it must stay the open one for a restart.
			LinkedList criteria = new LinkedList();
			// The still-current name is the table just closed, so this update sets its END_INDEX
			// back to -1.
			criteria.add(current_ASSET_Raw_Table);
			DBQueryUtil.getInstance().executeUpdate("update " + ASSET_RAW_METATABLE + " set END_INDEX=-1 where LOOKUP_TABLENAME=?", criteria);
		}
		LOGGER.log(Level.INFO, "New NDR_Asset_Raw_Table {0} created and set as current", current_ASSET_Raw_Table);
	}

	private boolean createNewAssetRawTable(String metaTableName, String tableName){
		// The statements create the data table first; the metatable row is added only if they
		// succeed.
		if(!DBQueryUtil.getInstance().executeMultipleQuery(getCreateQueryForAssetRawTable(tableName))){
			LOGGER.log(Level.INFO, "New NDR_Asset_Raw_Table {0} creation failed", tableName);
			return false;
		}
		LinkedList criteria = new LinkedList();
		// Becomes START_INDEX; the literal -1 in the insert marks the new table as open.
		criteria.add(System.currentTimeMillis());
		criteria.add(tableName);
		// A false return here means the table was created but has no metatable row.
		if(!DBQueryUtil.getInstance().executeUpdate("insert into " + metaTableName + " values (?,-1,?)", criteria)) {
			LOGGER.log(Level.INFO, "Insert into {0} failed for {1}", new Object[]{metaTableName, tableName});
			return false;
		}
		return true;
	}

	private boolean updateEndIndexForAssetRawTable(String metaTableName, String tableName){
		boolean isUpdated;
		LinkedList criteria = new LinkedList();
		criteria.add(System.currentTimeMillis());
		criteria.add(tableName);
		// Closes the table by giving it an end time; its row is then no longer found by the
		// END_INDEX=-1 lookup.
		isUpdated = DBQueryUtil.getInstance().executeUpdate("update " + metaTableName + " set END_INDEX=? where LOOKUP_TABLENAME=?", criteria);

		if (!isUpdated) {
			LOGGER.log(Level.INFO, "END_INDEX update failed for NDR_Asset_Raw_Table {0}", tableName);
		} else {
			LOGGER.log(Level.INFO, "END_INDEX updated for NDR_Asset_Raw_Table {0}", tableName);
		}
		return isUpdated;
	}

	
	private List<String> getCreateQueryForAssetRawTable(String tableName){
		List<String> queryList = new ArrayList<String>();
		if (ITOMDBParamUtil.getInstance().isMSSQL()) {
			queryList.add("IF OBJECT_ID('" + tableName + "', 'U') IS NULL CREATE TABLE " + tableName + " ( UID bigint NOT NULL DEFAULT 0, SRC_ADDR_ID varchar(50) NOT NULL DEFAULT '0.0.0.0', DST_ADDR_ID varchar(50) NOT NULL DEFAULT '0.0.0.0', SRC_ASSET_ID bigint NOT NULL DEFAULT -1, DST_ASSET_ID bigint NOT NULL DEFAULT -1, APP_ID int NOT NULL DEFAULT 0, PROT_ID int NOT NULL DEFAULT 0, PORT int NOT NULL DEFAULT 0, DST_PORT int NOT NULL DEFAULT 0, OCTETS bigint NOT NULL DEFAULT 0, PACKETS bigint NOT NULL DEFAULT 0, FLOW_START_TIME datetime NOT NULL, FLOW_END_TIME datetime NOT NULL, COLLECTION_TIME datetime NOT NULL, SRC_AS int NOT NULL DEFAULT -1, DST_AS int NOT NULL DEFAULT -1, TOS int NOT NULL DEFAULT -1, TCP_FLAGS int NOT NULL DEFAULT -1, NBAR_APP_ID bigint NOT NULL DEFAULT 0, SRC_MAC_ADDR varchar(45) DEFAULT 'NA--', DST_MAC_ADDR varchar(45) DEFAULT 'NA--', SRC_MALICIOUS int NOT NULL DEFAULT 0, DST_MALICIOUS int NOT NULL DEFAULT 0, FLOW_KEY bigint NOT NULL DEFAULT 0 )");
			queryList.add("CREATE CLUSTERED COLUMNSTORE INDEX " + tableName + "_CCI ON " + tableName);
		} else {
			queryList.add("CREATE FOREIGN TABLE IF NOT EXISTS " + tableName + " ( UID bigint NOT NULL DEFAULT '0', SRC_ADDR_ID inet NOT NULL DEFAULT '0.0.0.0'::inet, DST_ADDR_ID inet NOT NULL DEFAULT '0.0.0.0'::inet, SRC_ASSET_ID bigint NOT NULL DEFAULT '-1', DST_ASSET_ID bigint NOT NULL DEFAULT '-1', APP_ID int NOT NULL DEFAULT '0', PROT_ID int NOT NULL DEFAULT '0', PORT int NOT NULL DEFAULT '0', DST_PORT int NOT NULL DEFAULT '0', OCTETS bigint NOT NULL DEFAULT '0', PACKETS bigint NOT NULL DEFAULT '0', FLOW_START_TIME timestamp NOT NULL, FLOW_END_TIME timestamp NOT NULL, COLLECTION_TIME timestamp NOT NULL, SRC_AS int NOT NULL default '-1', DST_AS int NOT NULL default '-1', TOS int NOT NULL default '-1', TCP_FLAGS int NOT NULL default '-1', NBAR_APP_ID bigint NOT NULL default '0', SRC_MAC_ADDR VARCHAR(45) default 'NA--', DST_MAC_ADDR VARCHAR(45) default 'NA--' )  SERVER CSTORE_SERVER");
		}
		return queryList;
	}

	public long getNDRAssetMaxRowsCount() {
		if (ndrAssetRawMaxRowCount > 0) {
			return ndrAssetRawMaxRowCount;
		}
		// Default cap used when the property is missing, not positive or not a number.
		long maxRowCount = 100_000_000;
		try {
			String propValue = NFAProperties.getInstance().getProperty("CstoreNDRAssetRawSplit");
			if(propValue != null) {
				long parsed = Long.parseLong(propValue);
				// Zero or negative values are ignored, e.g. "0" keeps the default while "5000"
				// gives 5000.
				if(parsed > 0) {
					maxRowCount = parsed;
				}
			}
		} catch (NumberFormatException e) {
			LOGGER.log(Level.WARNING, "Invalid value for property {0}, using default {1}", new Object[]{"CstoreNDRAssetRawSplit", maxRowCount});
		}
		// The result is always positive, so it is cached and later changes to the property are not
		// seen.
		ndrAssetRawMaxRowCount = maxRowCount;
		return ndrAssetRawMaxRowCount;
	}
	

	public String getFromNDRSystemProperties(String parameter, String defaultValue) throws DataAccessException {
		String paramValue = defaultValue;
		SelectQueryImpl sq = new SelectQueryImpl(new Table(NDR_SYSTEM_PROPERTIES));
		sq.addSelectColumn(new Column(NDR_SYSTEM_PROPERTIES, "*"));
		// Selects rows by the PARAMETER column for the given name.
		Criteria crit = new Criteria(new Column(NDR_SYSTEM_PROPERTIES, "PARAMETER"), parameter, 0);
		sq.setCriteria(crit);
		DataObject dObject = DataAccess.get(sq);
		Iterator<Row> itr = dObject.getRows(NDR_SYSTEM_PROPERTIES);
		// Only the first matching row is read; with no match the default is returned.
		if (itr.hasNext()) {
			paramValue = (String)(itr.next().get("PARAMVALUE"));
		}
		return paramValue;
	}

	public void addOrUpdateInNDRSystemProperties(String parameter, String paramValue) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table(NDR_SYSTEM_PROPERTIES));
		sq.addSelectColumn(new Column(NDR_SYSTEM_PROPERTIES, "*"));
		Criteria crit = new Criteria(new Column(NDR_SYSTEM_PROPERTIES, "PARAMETER"), parameter, 0);
		sq.setCriteria(crit);
		DataObject dObj = DataAccess.get(sq);
		// Adds a new row when the parameter is absent; otherwise updates the existing first row.
		if (dObj.size(NDR_SYSTEM_PROPERTIES) < 1) {
			LOGGER.log(Level.INFO, "Adding the param {0} with value {1} to table {2}", new Object[]{parameter, paramValue, NDR_SYSTEM_PROPERTIES});
			Row row = new Row(NDR_SYSTEM_PROPERTIES);
			row.set("PARAMETER", parameter);
			row.set("PARAMVALUE", paramValue);
			dObj.addRow(row);
		} else {
			LOGGER.log(Level.INFO, "Updating the param {0} with value {1} to table {2}", new Object[]{parameter, paramValue, NDR_SYSTEM_PROPERTIES});
			Row row = dObj.getFirstRow(NDR_SYSTEM_PROPERTIES);
			// An unchanged value returns early, so no database write is made.
			if (row.getString("PARAMVALUE").equals(paramValue)) {
				return; 
			}
			row.set("PARAMVALUE", paramValue);
			dObj.updateRow(row);
		}
		// Persists the added or changed row.
		DataAccess.update(dObj);
	}

	public long getAssetRawUIDFromNDRSystemProperties() {
		try {
			// A missing property reads as "0".
			String uid = getFromNDRSystemProperties(ASSET_RAW_UID_PROP, "0");
			return Long.parseLong(uid);
		} catch (NumberFormatException e) {
			LOGGER.log(Level.WARNING, "Invalid value for {0} in {1}", new Object[]{ASSET_RAW_UID_PROP, NDR_SYSTEM_PROPERTIES});
		} catch (DataAccessException e) {
			LOGGER.log(Level.WARNING, "Exception while getting vaule from NDR_SYSTEM_PROPERTIES table", e);
		}
		// Both parse and database failures fall back to 0, so initUidCounter then relies on the
		// table's maximum UID.
		return 0;
	}

	public void updateAssetRawUIDInNDRSystemProperties() {
		try {
			// Stores the last UID issued, which initUidCounter later compares with the table
			// maximum to resume numbering.
			addOrUpdateInNDRSystemProperties(ASSET_RAW_UID_PROP, String.valueOf(getCurrentUID()));
		} catch (DataAccessException e) {
			// The error is logged and not rethrown, so a failed save leaves the stored UID at its
			// older value.
			LOGGER.log(Level.WARNING, "DataAccessException in updateAssetRawUIDInNDRSystemProperties: ", e);
		}
	}
	
}
