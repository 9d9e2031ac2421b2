/*
 * Keeps a local SQLite store for stock keeping: agents with logins, validity dates and wallets;
 * products and their stock movements; wallet top-up requests; and logs of sent messages, payments
 * and incoming UPI notices. DatabaseHelper builds the schema in onCreate, and through
 * ensureColumnsAndTables it adds columns and tables and seeds an admin row every time the database
 * opens, so every step there must be safe to repeat. Each method takes the helper's readable or
 * writable database, runs SQL with bound arguments or ContentValues, maps cursor rows into the
 * model classes and closes its cursor. A wallet balance is held in two places,
 * agents.wallet_balance and agent_wallet.balance, and the wallet write methods update both
 * together. Stock changes and bill checkouts lower or raise product quantity and append
 * transactions rows inside one database transaction, and those rows carry the sync flags that the
 * sync queries read.
 */
package com.selrinex.data.db

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.selrinex.data.model.Agent
import com.selrinex.data.model.CartItem
import com.selrinex.data.model.PaymentHistory
import com.selrinex.data.model.Product
import com.selrinex.data.model.SmsHistory
import com.selrinex.data.model.SmsLog
import com.selrinex.data.model.TransactionItem
import com.selrinex.data.model.UpiHistory
import com.selrinex.data.model.WalletTransaction
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * One helper owns the database file. Methods ask for writableDatabase or readableDatabase on every
 * call and never close it, which leaves the connection to SQLiteOpenHelper. Password hashing lives
 * in the companion so the seeding step and callers without an instance can use it.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "StockManager.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade, which only runs
         * ensureColumnsAndTables. No table is dropped or rebuilt, so a new column has to be added
         * there as an ALTER whose failure is ignored.
         */
        private const val DATABASE_VERSION = 3

        // Table: agents
        private const val TABLE_AGENTS = "agents"
        private const val AGENT_ID = "id"
        private const val AGENT_NAME = "name"
        /**
         * The mobile column is UNIQUE in the schema, and most agent methods use it as the key
         * instead of the id, including the password, auto-renew and wallet updates.
         */
        private const val AGENT_MOBILE = "mobile"
        /**
         * Holds the output of hashPassword, or any value without the prefix, which passwordMatches
         * compares as plain text.
         */
        private const val AGENT_PASSWORD = "password"
        private const val AGENT_ADDRESS = "address"
        private const val AGENT_RENT = "rent"
        private const val AGENT_CREATED_DATE = "created_date"
        private const val AGENT_EXPIRY_DATE = "expiry_date"
        private const val AGENT_IS_ACTIVE = "is_active"
        private const val AGENT_ROLE = "role"
        /**
         * Mirrors agent_wallet.balance for the same mobile. setAgentWalletBalance and
         * updateAgentWalletBalance write both places, while getAllAgents reads this column and
         * getAgentWalletBalance reads agent_wallet first.
         */
        private const val AGENT_WALLET_BALANCE = "wallet_balance"
        private const val AGENT_AUTO_RENEW = "auto_renew"

        // Table: products
        private const val TABLE_PRODUCTS = "products"
        private const val PRODUCT_ID = "id"
        private const val PRODUCT_NAME = "name"
        private const val PRODUCT_CATEGORY = "category"
        private const val PRODUCT_QUANTITY = "quantity"
        private const val PRODUCT_UNIT = "unit"
        private const val PRODUCT_PURCHASE_PRICE = "purchase_price"
        private const val PRODUCT_SELLING_PRICE = "selling_price"
        private const val PRODUCT_MIN_ALERT = "min_stock_alert"
        private const val PRODUCT_SUPPLIER = "supplier_name"
        /**
         * Products and transactions both record the owning agent's mobile in a column of this
         * name. An empty mobile argument to getAllProducts or getTransactions means all agents.
         */
        private const val PRODUCT_AGENT_MOBILE = "agent_mobile"
        private const val PRODUCT_SEARCH_TAGS = "search_tags"

        // Table: transactions
        private const val TABLE_TRANSACTIONS = "transactions"
        private const val TRANS_ID = "id"
        private const val TRANS_PRODUCT_ID = "product_id"
        /**
         * The product name is copied into each transaction row, so the history keeps it after the
         * product is renamed or deleted. product_id has no foreign key constraint.
         */
        private const val TRANS_PRODUCT_NAME = "product_name"
        private const val TRANS_TYPE = "type"
        /**
         * The stock methods store the requested amount here whatever the direction. The type
         * column, IN or OUT, carries the direction, and the total queries multiply this value by a
         * price.
         */
        private const val TRANS_QUANTITY_CHANGE = "quantity_change"
        private const val TRANS_TIMESTAMP = "timestamp"
        private const val TRANS_NOTE = "note"
        private const val TRANS_AGENT_MOBILE = "agent_mobile"

        // Table: sms_logs
        private const val TABLE_SMS_LOGS = "sms_logs"
        private const val SMS_ID = "id"
        private const val SMS_MOBILE = "recipient_mobile"
        private const val SMS_MSG = "message"
        private const val SMS_MODE = "send_mode"
        private const val SMS_STATUS = "status"
        private const val SMS_TIMESTAMP = "timestamp"

        // Table: wallet_transactions
        private const val TABLE_WALLET_TRANSACTIONS = "wallet_transactions"

        // Table: agent_wallet
        private const val TABLE_AGENT_WALLET = "agent_wallet"

        /**
         * Marks a stored password as hashed. The rest of the value is the Base64 salt, a '$', and
         * the Base64 key. Standard Base64 output never contains '$', so splitting on it gives
         * exactly those two parts.
         */
        private const val PASSWORD_HASH_PREFIX = "pbkdf2$"

        /**
         * Salted PBKDF2 form stored for a password. A value already in that form, and a blank one
         * (no password known), are returned as they are.
         */
        fun hashPassword(password: String): String {
            // Returning values that already carry the prefix unchanged makes the call idempotent,
            // so updateAgent can write back an Agent read from the table without hashing the hash
            // a second time. An empty password stays empty.
            if (password.isEmpty() || password.startsWith(PASSWORD_HASH_PREFIX)) return password
            // A fresh 16-byte salt on each call means the same password hashes to a different
            // string each time. Checking a password must therefore go through passwordMatches and
            // never through string equality.
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val b64 = Base64.getEncoder()
            // Layout example: a 16-byte salt encodes to 24 Base64 characters and the 32-byte key
            // to 44, giving the prefix, 24 characters, '$', then 44 characters.
            return PASSWORD_HASH_PREFIX + b64.encodeToString(salt) + "$" + b64.encodeToString(pbkdf2(password, salt))
        }

        /** Checks a typed password against the stored one; a row stored before hashing holds the plain text. */
        fun passwordMatches(password: String, stored: String): Boolean {
            if (!stored.startsWith(PASSWORD_HASH_PREFIX)) return password == stored
            // Expects exactly the layout hashPassword writes, with parts[0] as the salt and
            // parts[1] as the key. A prefixed value without a second '$' has no parts[1] and
            // throws instead of returning false.
            val parts = stored.removePrefix(PASSWORD_HASH_PREFIX).split("$")
            val b64 = Base64.getDecoder()
            // The stored salt is reused to derive a key from the typed password.
            // MessageDigest.isEqual then compares the two arrays in time that does not depend on
            // where they first differ.
            return MessageDigest.isEqual(pbkdf2(password, b64.decode(parts[0])), b64.decode(parts[1]))
        }

        /**
         * Uses PBKDF2 with HMAC-SHA256, 10000 iterations and a key length of 256 bits, so the
         * result is 32 bytes. Changing either number makes every stored hash stop matching,
         * because passwordMatches derives the key again with these same values.
         */
        private fun pbkdf2(password: String, salt: ByteArray): ByteArray =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10000, 256)).encoded
    }

    /**
     * Runs only for a new file. The three core tables already include several columns that
     * ensureColumnsAndTables would otherwise add, so on a fresh database those ALTER statements
     * fail and are ignored.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val createAgentsTable = """
            CREATE TABLE IF NOT EXISTS $TABLE_AGENTS (
                $AGENT_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $AGENT_NAME TEXT NOT NULL,
                $AGENT_MOBILE TEXT UNIQUE NOT NULL,
                $AGENT_PASSWORD TEXT NOT NULL,
                $AGENT_ADDRESS TEXT NOT NULL,
                $AGENT_RENT REAL NOT NULL DEFAULT 500.0,
                $AGENT_CREATED_DATE INTEGER NOT NULL,
                $AGENT_EXPIRY_DATE INTEGER NOT NULL,
                $AGENT_IS_ACTIVE INTEGER NOT NULL DEFAULT 1,
                $AGENT_ROLE TEXT NOT NULL DEFAULT 'AGENT',
                $AGENT_WALLET_BALANCE REAL NOT NULL DEFAULT 0.0,
                $AGENT_AUTO_RENEW INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent()

        // search_tags is declared here and is also added by ensureColumnsAndTables for tables
        // created without it. getAllProducts still checks its index in case it is missing.
        val createProductsTable = """
            CREATE TABLE IF NOT EXISTS $TABLE_PRODUCTS (
                $PRODUCT_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $PRODUCT_NAME TEXT NOT NULL,
                $PRODUCT_CATEGORY TEXT NOT NULL,
                $PRODUCT_QUANTITY INTEGER NOT NULL DEFAULT 0,
                $PRODUCT_UNIT TEXT NOT NULL DEFAULT 'Pcs',
                $PRODUCT_PURCHASE_PRICE REAL NOT NULL DEFAULT 0.0,
                $PRODUCT_SELLING_PRICE REAL NOT NULL DEFAULT 0.0,
                $PRODUCT_MIN_ALERT INTEGER NOT NULL DEFAULT 5,
                $PRODUCT_SUPPLIER TEXT NOT NULL DEFAULT '',
                $PRODUCT_AGENT_MOBILE TEXT NOT NULL DEFAULT '',
                $PRODUCT_SEARCH_TAGS TEXT NOT NULL DEFAULT ''
            )
        """.trimIndent()

        // The four message columns appear both here and as ALTER statements. is_synced and
        // last_synced_at are absent here and come only from ensureColumnsAndTables, which
        // insertTransaction and the sync queries depend on.
        val createTransactionsTable = """
            CREATE TABLE IF NOT EXISTS $TABLE_TRANSACTIONS (
                $TRANS_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $TRANS_PRODUCT_ID INTEGER NOT NULL,
                $TRANS_PRODUCT_NAME TEXT NOT NULL,
                $TRANS_TYPE TEXT NOT NULL,
                $TRANS_QUANTITY_CHANGE INTEGER NOT NULL,
                $TRANS_TIMESTAMP INTEGER NOT NULL,
                $TRANS_NOTE TEXT NOT NULL DEFAULT '',
                $TRANS_AGENT_MOBILE TEXT NOT NULL DEFAULT '',
                wa_response TEXT,
                sms_response TEXT,
                wa_status TEXT,
                sms_status TEXT
            )
        """.trimIndent()

        // The order among these three does not matter, because no table references another through
        // a constraint.
        db.execSQL(createAgentsTable)
        db.execSQL(createProductsTable)
        db.execSQL(createTransactionsTable)

        // Add the remaining columns and tables
        ensureColumnsAndTables(db)
    }

    /**
     * Ignores both version numbers, so an upgrade from any version runs the same repeatable schema
     * check. onOpen repeats that check afterwards in any case.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        ensureColumnsAndTables(db)
    }

    /**
     * Runs on every open, after onCreate or onUpgrade when either fires. The schema check and
     * admin seeding therefore happen each time the database is first opened.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        ensureColumnsAndTables(db)
    }

    /**
     * Must stay safe to run any number of times on any earlier schema. Each ALTER is wrapped
     * because SQLite rejects adding a column that already exists, the seed checks for the admin
     * first, and each CREATE uses IF NOT EXISTS. The CREATE statements are outside any try, so an
     * SQL error there propagates to whatever opened the database.
     */
    private fun ensureColumnsAndTables(db: SQLiteDatabase) {
        // 1. Gracefully check and add missing columns to existing tables
        try { db.execSQL("ALTER TABLE $TABLE_TRANSACTIONS ADD COLUMN wa_response TEXT") } catch (e: Exception) { /* already exists */ }
        try { db.execSQL("ALTER TABLE $TABLE_TRANSACTIONS ADD COLUMN sms_response TEXT") } catch (e: Exception) { /* already exists */ }
        try { db.execSQL("ALTER TABLE $TABLE_TRANSACTIONS ADD COLUMN wa_status TEXT") } catch (e: Exception) { /* already exists */ }
        try { db.execSQL("ALTER TABLE $TABLE_TRANSACTIONS ADD COLUMN sms_status TEXT") } catch (e: Exception) { /* already exists */ }
        
        // On a file whose agents table lacked these columns, existing rows receive the column
        // defaults, 0.0 and 0.
        try { db.execSQL("ALTER TABLE $TABLE_AGENTS ADD COLUMN wallet_balance REAL DEFAULT 0.0") } catch (e: Exception) { /* already exists */ }
        try { db.execSQL("ALTER TABLE $TABLE_AGENTS ADD COLUMN auto_renew INTEGER DEFAULT 0") } catch (e: Exception) { /* already exists */ }

        // Add is_synced columns to tables
        try { db.execSQL("ALTER TABLE $TABLE_AGENTS ADD COLUMN is_synced INTEGER DEFAULT 0") } catch (e: Exception) { /* already exists */ }
        // is_synced on agents must exist before the seeding step below, which writes that column
        // in the admin row. The sections in this method have to keep this order.
        try { db.execSQL("ALTER TABLE $TABLE_AGENTS ADD COLUMN last_synced_at INTEGER DEFAULT 0") } catch (e: Exception) { /* already exists */ }
        try { db.execSQL("ALTER TABLE $TABLE_PRODUCTS ADD COLUMN is_synced INTEGER DEFAULT 0") } catch (e: Exception) { /* already exists */ }
        try { db.execSQL("ALTER TABLE $TABLE_PRODUCTS ADD COLUMN search_tags TEXT DEFAULT ''") } catch (e: Exception) { /* already exists */ }
        try { db.execSQL("ALTER TABLE $TABLE_TRANSACTIONS ADD COLUMN is_synced INTEGER DEFAULT 0") } catch (e: Exception) { /* already exists */ }
        try { db.execSQL("ALTER TABLE $TABLE_TRANSACTIONS ADD COLUMN last_synced_at INTEGER DEFAULT 0") } catch (e: Exception) { /* already exists */ }
        
        // 2. Seed the default admin account if it is missing
        try {
            // The lookup uses the same literal mobile that is inserted below. It runs after
            // is_synced exists; without that column the insert would throw, and the catch would
            // print the error and skip the seed.
            val adminCursor = db.rawQuery("SELECT id FROM $TABLE_AGENTS WHERE $AGENT_MOBILE = '9000000001'", null)
            // Inserts only when no row holds this mobile, so an admin row that was edited later is
            // left alone. CONFLICT_IGNORE also stops the insert from failing if that unique mobile
            // is already present.
            if (!adminCursor.moveToFirst()) {
                val adminValues = ContentValues().apply {
                    put(AGENT_NAME, "Admin")
                    put(AGENT_MOBILE, "9000000001")
                    // Goes through hashPassword like every other password write, so the stored
                    // value is in the prefixed form.
                    put(AGENT_PASSWORD, hashPassword("ADMIN_PASSWORD"))
                    put(AGENT_ADDRESS, "Head Office")
                    put(AGENT_RENT, 0.0)
                    put(AGENT_CREATED_DATE, System.currentTimeMillis())
                    // Ten years in milliseconds: 10 × 365 × 24 × 60 × 60 × 1000 = 315,360,000,000.
                    // That is beyond Int's range, and the Long literals keep the product from
                    // overflowing.
                    put(AGENT_EXPIRY_DATE, System.currentTimeMillis() + 10L * 365L * 24L * 60L * 60L * 1000L)
                    put(AGENT_IS_ACTIVE, 1)
                    put(AGENT_ROLE, "ADMIN")
                    put(AGENT_WALLET_BALANCE, 999999.0)
                    put(AGENT_AUTO_RENEW, 0)
                    // Stored as synced (1), while the other agent inserts leave the column at its
                    // default of 0.
                    put("is_synced", 1)
                }
                db.insertWithOnConflict(TABLE_AGENTS, null, adminValues, SQLiteDatabase.CONFLICT_IGNORE)
            }
            adminCursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // 3. Create the tables added after the first schema
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_WALLET_TRANSACTIONS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                agent_mobile TEXT NOT NULL,
                amount REAL NOT NULL,
                utr_number TEXT UNIQUE NOT NULL,
                qr_type TEXT NOT NULL DEFAULT 'UPI',
                payment_mode TEXT NOT NULL DEFAULT 'UPI',
                status TEXT NOT NULL DEFAULT 'PENDING',
                timestamp INTEGER NOT NULL,
                admin_note TEXT NOT NULL DEFAULT ''
            )
        """.trimIndent())

        // Second balance store, keyed by mobile alone. getAgentWalletBalance reads it first and
        // falls back to agents.wallet_balance only when there is no row here. A row appears when a
        // wallet method writes, or when insertAgent sees a positive balance.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_AGENT_WALLET (
                mobile TEXT PRIMARY KEY,
                balance REAL NOT NULL DEFAULT 0.0
            )
        """.trimIndent())

        // Log of outgoing messages. Mode and status have defaults, but insertSmsLog always
        // supplies both.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_SMS_LOGS (
                $SMS_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $SMS_MOBILE TEXT NOT NULL,
                $SMS_MSG TEXT NOT NULL,
                $SMS_MODE TEXT NOT NULL DEFAULT 'BOTH',
                $SMS_STATUS TEXT NOT NULL DEFAULT 'SENT',
                $SMS_TIMESTAMP INTEGER NOT NULL
            )
        """.trimIndent())

        // payment_history, sms_history and upi_history take text ids from the caller instead of
        // autoincrement ids. Their camelCase column names are used word for word by the insert and
        // read methods. amount is an INTEGER here, unlike the REAL wallet amounts.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS payment_history (
                id TEXT PRIMARY KEY,
                agentName TEXT NOT NULL,
                amount INTEGER NOT NULL,
                type TEXT NOT NULL DEFAULT 'RECHARGE',
                status TEXT NOT NULL DEFAULT 'PENDING',
                upiRefId TEXT,
                date INTEGER NOT NULL,
                source TEXT NOT NULL DEFAULT 'MANUAL'
            )
        """.trimIndent())

        db.execSQL("""
            CREATE TABLE IF NOT EXISTS sms_history (
                id TEXT PRIMARY KEY,
                toNumber TEXT NOT NULL,
                message TEXT NOT NULL,
                apiUsed TEXT NOT NULL,
                apiUrl TEXT NOT NULL,
                response TEXT NOT NULL,
                status TEXT NOT NULL,
                date INTEGER NOT NULL
            )
        """.trimIndent())

        // isMatched holds 0 or 1, and matchedAgent may stay NULL until updateAgentWalletBalance's
        // counterpart for this table, updateUpiHistoryMatched, sets it.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS upi_history (
                id TEXT PRIMARY KEY,
                amount INTEGER NOT NULL,
                senderUpi TEXT,
                senderName TEXT,
                upiRefNo TEXT NOT NULL,
                smsBody TEXT NOT NULL,
                isMatched INTEGER NOT NULL DEFAULT 0,
                matchedAgent TEXT,
                date INTEGER NOT NULL
            )
        """.trimIndent())
    }

    // ======================= AGENT OPERATIONS =======================

    fun insertAgent(agent: Agent): Long {
        // Writes an agent keyed by its unique mobile. The id field is not written, so the table
        // assigns one. Because of CONFLICT_REPLACE, an agent whose mobile already exists has its
        // old row deleted and a new one inserted under a new id, so an id held from before stops
        // matching.
        val db = writableDatabase
        val values = ContentValues().apply {
            put(AGENT_NAME, agent.name)
            put(AGENT_MOBILE, agent.mobile)
            // Plain input is hashed here, and a value that already carries the prefix is stored
            // unchanged.
            put(AGENT_PASSWORD, hashPassword(agent.password))
            put(AGENT_ADDRESS, agent.address)
            put(AGENT_RENT, agent.rent)
            put(AGENT_CREATED_DATE, agent.createdDate)
            put(AGENT_EXPIRY_DATE, agent.expiryDate)
            put(AGENT_IS_ACTIVE, if (agent.isActive) 1 else 0)
            put(AGENT_ROLE, agent.role)
            put(AGENT_WALLET_BALANCE, agent.walletBalance)
            put(AGENT_AUTO_RENEW, if (agent.autoRenew) 1 else 0)
        }
        // Holds the new row id, or -1 if SQLite reports an error.
        val id = db.insertWithOnConflict(TABLE_AGENTS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        
        // Only a positive balance creates or overwrites the agent_wallet row. With zero, an
        // agent_wallet row already held for that mobile keeps its old value, and
        // getAgentWalletBalance will prefer it over the agents column.
        if (agent.walletBalance > 0) {
            val walletVal = ContentValues().apply {
                put("mobile", agent.mobile)
                put("balance", agent.walletBalance)
            }
            db.insertWithOnConflict(TABLE_AGENT_WALLET, null, walletVal, SQLiteDatabase.CONFLICT_REPLACE)
        }
        return id
    }

    /**
     * Lists agents newest first. wallet_balance is read from the agents column whenever that
     * column exists, and ensureColumnsAndTables adds it, so the agent_wallet table is consulted
     * only for a schema without it.
     */
    fun getAllAgents(): List<Agent> {
        val list = mutableListOf<Agent>()
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_AGENTS ORDER BY $AGENT_ID DESC", null)
        if (cursor.moveToFirst()) {
            do {
                // getColumnIndex returns -1 for a missing column instead of throwing, which is
                // what lets the two optional fields fall back. The indexes are looked up again on
                // each row.
                val walletBalIdx = cursor.getColumnIndex(AGENT_WALLET_BALANCE)
                val autoRenewIdx = cursor.getColumnIndex(AGENT_AUTO_RENEW)
                val agent = Agent(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow(AGENT_ID)),
                    name = cursor.getString(cursor.getColumnIndexOrThrow(AGENT_NAME)),
                    mobile = cursor.getString(cursor.getColumnIndexOrThrow(AGENT_MOBILE)),
                    password = cursor.getString(cursor.getColumnIndexOrThrow(AGENT_PASSWORD)),
                    address = cursor.getString(cursor.getColumnIndexOrThrow(AGENT_ADDRESS)),
                    rent = cursor.getDouble(cursor.getColumnIndexOrThrow(AGENT_RENT)),
                    createdDate = cursor.getLong(cursor.getColumnIndexOrThrow(AGENT_CREATED_DATE)),
                    expiryDate = cursor.getLong(cursor.getColumnIndexOrThrow(AGENT_EXPIRY_DATE)),
                    isActive = cursor.getInt(cursor.getColumnIndexOrThrow(AGENT_IS_ACTIVE)) == 1,
                    role = cursor.getString(cursor.getColumnIndexOrThrow(AGENT_ROLE)),
                    walletBalance = if (walletBalIdx != -1) cursor.getDouble(walletBalIdx) else getAgentWalletBalance(cursor.getString(cursor.getColumnIndexOrThrow(AGENT_MOBILE))),
                    autoRenew = autoRenewIdx != -1 && cursor.getInt(autoRenewIdx) == 1
                )
                list.add(agent)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    fun getAgentByMobile(mobile: String): Agent? {
        val db = readableDatabase
        // The mobile is bound as an argument, and because it is UNIQUE at most one row matches;
        // null is returned when none does. The password in the result is the stored form, so a
        // login check must go through passwordMatches.
        val cursor = db.rawQuery("SELECT * FROM $TABLE_AGENTS WHERE $AGENT_MOBILE = ?", arrayOf(mobile))
        var agent: Agent? = null
        if (cursor.moveToFirst()) {
            val walletBalIdx = cursor.getColumnIndex(AGENT_WALLET_BALANCE)
            val autoRenewIdx = cursor.getColumnIndex(AGENT_AUTO_RENEW)
            agent = Agent(
                id = cursor.getInt(cursor.getColumnIndexOrThrow(AGENT_ID)),
                name = cursor.getString(cursor.getColumnIndexOrThrow(AGENT_NAME)),
                mobile = cursor.getString(cursor.getColumnIndexOrThrow(AGENT_MOBILE)),
                password = cursor.getString(cursor.getColumnIndexOrThrow(AGENT_PASSWORD)),
                address = cursor.getString(cursor.getColumnIndexOrThrow(AGENT_ADDRESS)),
                rent = cursor.getDouble(cursor.getColumnIndexOrThrow(AGENT_RENT)),
                createdDate = cursor.getLong(cursor.getColumnIndexOrThrow(AGENT_CREATED_DATE)),
                expiryDate = cursor.getLong(cursor.getColumnIndexOrThrow(AGENT_EXPIRY_DATE)),
                isActive = cursor.getInt(cursor.getColumnIndexOrThrow(AGENT_IS_ACTIVE)) == 1,
                role = cursor.getString(cursor.getColumnIndexOrThrow(AGENT_ROLE)),
                walletBalance = if (walletBalIdx != -1) cursor.getDouble(walletBalIdx) else getAgentWalletBalance(mobile),
                autoRenew = autoRenewIdx != -1 && cursor.getInt(autoRenewIdx) == 1
            )
        }
        cursor.close()
        return agent
    }

    fun deleteAgent(agentId: Int): Boolean {
        val db = writableDatabase
        // Removes only the agents row. The agent_wallet row, products and transactions that carry
        // the same mobile stay as they are. Returns false when no row had that id.
        val res = db.delete(TABLE_AGENTS, "$AGENT_ID = ?", arrayOf(agentId.toString()))
        return res > 0
    }

    fun updateAgent(agent: Agent): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(AGENT_NAME, agent.name)
            put(AGENT_MOBILE, agent.mobile)
            // hashPassword leaves prefixed values alone, so passing back the password read by
            // getAgentByMobile keeps the stored hash, while a new plain password is hashed.
            put(AGENT_PASSWORD, hashPassword(agent.password))
            put(AGENT_ADDRESS, agent.address)
            put(AGENT_RENT, agent.rent)
            put(AGENT_CREATED_DATE, agent.createdDate)
            put(AGENT_EXPIRY_DATE, agent.expiryDate)
            put(AGENT_IS_ACTIVE, if (agent.isActive) 1 else 0)
            put(AGENT_ROLE, agent.role)
            put(AGENT_WALLET_BALANCE, agent.walletBalance)
            put(AGENT_AUTO_RENEW, if (agent.autoRenew) 1 else 0)
        }
        // getAgentWalletBalance reads agent_wallet first, so an existing row there takes the edit too.
        db.update(TABLE_AGENT_WALLET, ContentValues().apply { put("balance", agent.walletBalance) }, "mobile = ?", arrayOf(agent.mobile))

        // A positive id selects the row by id, which also lets the mobile itself change. Otherwise
        // the mobile is the key: an Agent with id 0 and mobile M updates only the row whose mobile
        // is M. The agent_wallet update above always matches the mobile in the object, which for a
        // change made through the id is the new mobile.
        return if (agent.id > 0) {
            val res = db.update(TABLE_AGENTS, values, "$AGENT_ID = ?", arrayOf(agent.id.toString()))
            res > 0
        } else {
            val res = db.update(TABLE_AGENTS, values, "$AGENT_MOBILE = ?", arrayOf(agent.mobile))
            res > 0
        }
    }

    /**
     * Adds days to whichever is later, now or the current expiry, so remaining time is kept and an
     * expired agent restarts from today. With the default of 30, an expiry 5 days ahead becomes 35
     * days from now, and an expiry 10 days past becomes 30 days from now. The agent is also set
     * active. For an unknown id, currentExpiry stays at now, the update touches no row and the
     * method returns false.
     */
    fun extendAgentValidity(agentId: Int, additionalDays: Int = 30): Boolean {
        val db = writableDatabase
        val cursor = db.rawQuery("SELECT $AGENT_EXPIRY_DATE FROM $TABLE_AGENTS WHERE $AGENT_ID = ?", arrayOf(agentId.toString()))
        var currentExpiry = System.currentTimeMillis()
        if (cursor.moveToFirst()) {
            currentExpiry = cursor.getLong(0)
        }
        cursor.close()

        val base = maxOf(System.currentTimeMillis(), currentExpiry)
        // 30 days is 30 × 86,400,000 = 2,592,000,000 ms. Converting to Long before multiplying
        // keeps large day counts from overflowing Int.
        val newExpiry = base + additionalDays.toLong() * 24L * 60L * 60L * 1000L

        val values = ContentValues().apply {
            put(AGENT_EXPIRY_DATE, newExpiry)
            put(AGENT_IS_ACTIVE, 1)
        }
        val res = db.update(TABLE_AGENTS, values, "$AGENT_ID = ?", arrayOf(agentId.toString()))
        return res > 0
    }

    fun updatePassword(mobile: String, newPass: String): Boolean {
        val db = writableDatabase
        // The new value is hashed unless it already has the prefix, and an empty one is stored
        // empty. Returns false when no agent has that mobile.
        val values = ContentValues().apply { put(AGENT_PASSWORD, hashPassword(newPass)) }
        val res = db.update(TABLE_AGENTS, values, "$AGENT_MOBILE = ?", arrayOf(mobile))
        return res > 0
    }

    fun setAutoRenew(mobile: String, enabled: Boolean): Boolean {
        val db = writableDatabase
        // Stores the flag as 0 or 1 by mobile. Nothing in this class acts on it beyond reading it
        // back into Agent.
        val values = ContentValues().apply { put(AGENT_AUTO_RENEW, if (enabled) 1 else 0) }
        val res = db.update(TABLE_AGENTS, values, "$AGENT_MOBILE = ?", arrayOf(mobile))
        return res > 0
    }

    // ======================= WALLET OPERATIONS =======================

    fun getAgentWalletBalance(mobile: String): Double {
        val db = readableDatabase
        // Lookup order: the agent_wallet row if one exists, then the agents column, then 0.0 for
        // an unknown mobile. getColumnIndex guards against an agents table that lacks the column.
        val cursor = db.rawQuery("SELECT balance FROM $TABLE_AGENT_WALLET WHERE mobile = ?", arrayOf(mobile))
        var balance = 0.0
        if (cursor.moveToFirst()) {
            balance = cursor.getDouble(0)
        } else {
            val agentCursor = db.rawQuery("SELECT $AGENT_WALLET_BALANCE FROM $TABLE_AGENTS WHERE $AGENT_MOBILE = ?", arrayOf(mobile))
            if (agentCursor.moveToFirst()) {
                val idx = agentCursor.getColumnIndex(AGENT_WALLET_BALANCE)
                if (idx != -1) balance = agentCursor.getDouble(idx)
            }
            agentCursor.close()
        }
        cursor.close()
        return balance
    }

    fun setAgentWalletBalance(mobile: String, newBalance: Double): Boolean {
        val db = writableDatabase
        // Negative targets are stored as 0. The agent_wallet row is upserted even when no agent
        // has this mobile, in which case the agents update changes nothing. The method returns
        // true in every case, so its result does not show whether the agent exists.
        val bal = maxOf(0.0, newBalance)
        
        val walletValues = ContentValues().apply {
            put("mobile", mobile)
            put("balance", bal)
        }
        db.insertWithOnConflict(TABLE_AGENT_WALLET, null, walletValues, SQLiteDatabase.CONFLICT_REPLACE)
        
        val agentValues = ContentValues().apply {
            put(AGENT_WALLET_BALANCE, bal)
        }
        db.update(TABLE_AGENTS, agentValues, "$AGENT_MOBILE = ?", arrayOf(mobile))
        return true
    }

    fun updateAgentWalletBalance(mobile: String, deltaAmount: Double): Boolean {
        val db = writableDatabase
        // This is a read-modify-write. The balance comes from getAgentWalletBalance, so the
        // agent_wallet value wins over the agents column, and the result is floored at zero.
        // Example: a balance of 100 with delta -150 stores 0, not -50; with delta 40 it stores 140
        // in both tables.
        val currentBal = getAgentWalletBalance(mobile)
        val newBalance = maxOf(0.0, currentBal + deltaAmount)
        
        val values = ContentValues().apply {
            put("mobile", mobile)
            put("balance", newBalance)
        }
        db.insertWithOnConflict(TABLE_AGENT_WALLET, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        
        val agentValues = ContentValues().apply {
            put(AGENT_WALLET_BALANCE, newBalance)
        }
        db.update(TABLE_AGENTS, agentValues, "$AGENT_MOBILE = ?", arrayOf(mobile))
        return true
    }

    fun insertWalletTransaction(trans: WalletTransaction): Long {
        val db = writableDatabase
        // A reference that was already approved keeps its row, so the same payment can't be credited twice.
        if (DatabaseUtils.queryNumEntries(db, TABLE_WALLET_TRANSACTIONS, "utr_number = ? AND status = ?", arrayOf(trans.utrNumber, "APPROVED")) > 0) return -1
        // utr_number is UNIQUE, so CONFLICT_REPLACE deletes a PENDING or REJECTED row with the
        // same reference and inserts this one under a new id with the status given. The -1 from
        // the approved check looks the same as the -1 an insert error returns.
        val values = ContentValues().apply {
            put("agent_mobile", trans.agentMobile)
            put("amount", trans.amount)
            put("utr_number", trans.utrNumber)
            put("qr_type", trans.qrType)
            put("payment_mode", trans.paymentMode)
            put("status", trans.status)
            put("timestamp", trans.timestamp)
            put("admin_note", trans.adminNote)
        }
        return db.insertWithOnConflict(TABLE_WALLET_TRANSACTIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getAllWalletTransactions(): List<WalletTransaction> {
        val list = mutableListOf<WalletTransaction>()
        val db = readableDatabase
        // Returns every request, newest id first. getPendingWalletTransactions maps rows the same
        // way with a status filter added.
        val cursor = db.rawQuery("SELECT * FROM $TABLE_WALLET_TRANSACTIONS ORDER BY id DESC", null)
        if (cursor.moveToFirst()) {
            do {
                val wt = WalletTransaction(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                    agentMobile = cursor.getString(cursor.getColumnIndexOrThrow("agent_mobile")),
                    amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount")),
                    utrNumber = cursor.getString(cursor.getColumnIndexOrThrow("utr_number")),
                    qrType = cursor.getString(cursor.getColumnIndexOrThrow("qr_type")),
                    paymentMode = cursor.getString(cursor.getColumnIndexOrThrow("payment_mode")),
                    status = cursor.getString(cursor.getColumnIndexOrThrow("status")),
                    timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
                    adminNote = cursor.getString(cursor.getColumnIndexOrThrow("admin_note"))
                )
                list.add(wt)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    fun getPendingWalletTransactions(): List<WalletTransaction> {
        val list = mutableListOf<WalletTransaction>()
        val db = readableDatabase
        // Matches the literal status PENDING only, so rows with any other status are left out.
        val cursor = db.rawQuery("SELECT * FROM $TABLE_WALLET_TRANSACTIONS WHERE status = 'PENDING' ORDER BY id DESC", null)
        if (cursor.moveToFirst()) {
            do {
                val wt = WalletTransaction(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                    agentMobile = cursor.getString(cursor.getColumnIndexOrThrow("agent_mobile")),
                    amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount")),
                    utrNumber = cursor.getString(cursor.getColumnIndexOrThrow("utr_number")),
                    qrType = cursor.getString(cursor.getColumnIndexOrThrow("qr_type")),
                    paymentMode = cursor.getString(cursor.getColumnIndexOrThrow("payment_mode")),
                    status = cursor.getString(cursor.getColumnIndexOrThrow("status")),
                    timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
                    adminNote = cursor.getString(cursor.getColumnIndexOrThrow("admin_note"))
                )
                list.add(wt)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    fun approveWalletTransaction(transId: Int): Boolean {
        val db = writableDatabase
        // Reads the request, then credits it at most once. An already approved request returns
        // true without touching the wallet, and an unknown id returns false. Any other status,
        // such as PENDING or REJECTED, is switched to APPROVED before the amount is added.
        val cursor = db.rawQuery("SELECT agent_mobile, amount, status FROM $TABLE_WALLET_TRANSACTIONS WHERE id = ?", arrayOf(transId.toString()))
        var success = false
        if (cursor.moveToFirst()) {
            val mobile = cursor.getString(0)
            val amount = cursor.getDouble(1)
            val currentStatus = cursor.getString(2)
            
            if (currentStatus != "APPROVED") {
                val values = ContentValues().apply {
                    put("status", "APPROVED")
                    put("admin_note", "Approved by Admin")
                }
                val res = db.update(TABLE_WALLET_TRANSACTIONS, values, "id = ?", arrayOf(transId.toString()))
                if (res > 0) {
                    // The credit runs only after the status row has changed, so a failed status
                    // update adds nothing. It goes through the same floored delta path as any
                    // other wallet change.
                    updateAgentWalletBalance(mobile, amount)
                    success = true
                }
            } else {
                success = true
            }
        }
        cursor.close()
        return success
    }

    fun rejectWalletTransaction(transId: Int, note: String = "Rejected by Admin"): Boolean {
        val db = writableDatabase
        // The given note, or the default one, replaces any earlier admin note.
        val values = ContentValues().apply {
            put("status", "REJECTED")
            put("admin_note", note)
        }
        // An approved request has already credited the wallet and stays approved.
        val res = db.update(TABLE_WALLET_TRANSACTIONS, values, "id = ? AND status != ?", arrayOf(transId.toString(), "APPROVED"))
        return res > 0
    }

    fun getTotalSaleAmount(): Double {
        val db = readableDatabase
        // The sales value is the sum over OUT rows of quantity times the product's current selling
        // price, not the price at the time of sale. Rows whose product no longer exists drop out
        // of the inner join. Example: OUT rows of 3 and 2 for a product now priced at 20 give 100.
        val query = "SELECT SUM(t.$TRANS_QUANTITY_CHANGE * p.$PRODUCT_SELLING_PRICE) " +
                "FROM $TABLE_TRANSACTIONS t " +
                "JOIN $TABLE_PRODUCTS p ON t.$TRANS_PRODUCT_ID = p.$PRODUCT_ID " +
                "WHERE t.$TRANS_TYPE = 'OUT'"
        val cursor = db.rawQuery(query, null)
        var total = 0.0
        if (cursor.moveToFirst()) {
            total = cursor.getDouble(0)
        }
        cursor.close()
        return total
    }

    fun getTotalPurchaseAmount(): Double {
        val db = readableDatabase
        // Uses the same join over IN rows with the current purchase price, so repricing a product
        // later also changes this total for past stock-ins.
        val query = "SELECT SUM(t.$TRANS_QUANTITY_CHANGE * p.$PRODUCT_PURCHASE_PRICE) " +
                "FROM $TABLE_TRANSACTIONS t " +
                "JOIN $TABLE_PRODUCTS p ON t.$TRANS_PRODUCT_ID = p.$PRODUCT_ID " +
                "WHERE t.$TRANS_TYPE = 'IN'"
        val cursor = db.rawQuery(query, null)
        var total = 0.0
        if (cursor.moveToFirst()) {
            total = cursor.getDouble(0)
        }
        cursor.close()
        return total
    }

    fun getTotalProfitAmount(): Double {
        // Takes the difference of the two totals, floored at zero: sales of 500 against purchases
        // of 800 report 0, not -300. Each total runs its own query.
        val sales = getTotalSaleAmount()
        val purchases = getTotalPurchaseAmount()
        return maxOf(0.0, sales - purchases)
    }

    fun getTotalApprovedWalletCollection(): Double {
        val db = readableDatabase
        // Sums amount over APPROVED requests of every agent. Pending and rejected rows are
        // excluded.
        val cursor = db.rawQuery("SELECT SUM(amount) FROM $TABLE_WALLET_TRANSACTIONS WHERE status = 'APPROVED'", null)
        var total = 0.0
        if (cursor.moveToFirst()) {
            total = cursor.getDouble(0)
        }
        cursor.close()
        return total
    }

    // ======================= PRODUCT OPERATIONS =======================

    fun insertProduct(product: Product): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            // An id above 0 is written explicitly, so with CONFLICT_REPLACE the call overwrites
            // the row with that id. An id of 0 or less lets the table assign a new one.
            if (product.id > 0) put(PRODUCT_ID, product.id)
            put(PRODUCT_NAME, product.name)
            put(PRODUCT_CATEGORY, product.category)
            put(PRODUCT_QUANTITY, product.quantity)
            put(PRODUCT_UNIT, product.unit)
            put(PRODUCT_PURCHASE_PRICE, product.purchasePrice)
            put(PRODUCT_SELLING_PRICE, product.sellingPrice)
            put(PRODUCT_MIN_ALERT, product.minStockAlert)
            put(PRODUCT_SUPPLIER, product.supplierName)
            put(PRODUCT_AGENT_MOBILE, product.agentMobile)
            put(PRODUCT_SEARCH_TAGS, product.searchTags)
        }
        // Holds the row id of the written row, or -1 on error.
        return db.insertWithOnConflict(TABLE_PRODUCTS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun updateProduct(product: Product): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(PRODUCT_NAME, product.name)
            put(PRODUCT_CATEGORY, product.category)
            put(PRODUCT_QUANTITY, product.quantity)
            put(PRODUCT_UNIT, product.unit)
            put(PRODUCT_PURCHASE_PRICE, product.purchasePrice)
            put(PRODUCT_SELLING_PRICE, product.sellingPrice)
            put(PRODUCT_MIN_ALERT, product.minStockAlert)
            put(PRODUCT_SUPPLIER, product.supplierName)
            put(PRODUCT_AGENT_MOBILE, product.agentMobile)
            put(PRODUCT_SEARCH_TAGS, product.searchTags)
        }
        // Overwrites every field of the row with this id, including quantity, without writing a
        // transactions row. Stock movements that need a record go through updateStockQuantity or
        // processBillCheckout.
        val res = db.update(TABLE_PRODUCTS, values, "$PRODUCT_ID = ?", arrayOf(product.id.toString()))
        return res > 0
    }

    fun deleteProduct(productId: Int): Boolean {
        val db = writableDatabase
        // Past transactions keep product_id pointing at the removed row, and the sale and purchase
        // totals then leave them out of their join.
        val res = db.delete(TABLE_PRODUCTS, "$PRODUCT_ID = ?", arrayOf(productId.toString()))
        return res > 0
    }

    fun getAllProducts(agentMobile: String): List<Product> {
        val list = mutableListOf<Product>()
        val db = readableDatabase
        // An empty agentMobile lists every agent's products. Otherwise only rows with that exact
        // mobile are listed, newest first.
        val query = if (agentMobile.isEmpty()) {
            "SELECT * FROM $TABLE_PRODUCTS ORDER BY $PRODUCT_ID DESC"
        } else {
            "SELECT * FROM $TABLE_PRODUCTS WHERE $PRODUCT_AGENT_MOBILE = ? ORDER BY $PRODUCT_ID DESC"
        }
        val args = if (agentMobile.isEmpty()) null else arrayOf(agentMobile)
        val cursor = db.rawQuery(query, args)

        if (cursor.moveToFirst()) {
            do {
                // search_tags may be absent or NULL, and both cases read as an empty string.
                val tagsIdx = cursor.getColumnIndex(PRODUCT_SEARCH_TAGS)
                val product = Product(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow(PRODUCT_ID)),
                    name = cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_NAME)),
                    category = cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_CATEGORY)),
                    quantity = cursor.getInt(cursor.getColumnIndexOrThrow(PRODUCT_QUANTITY)),
                    unit = cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_UNIT)),
                    purchasePrice = cursor.getDouble(cursor.getColumnIndexOrThrow(PRODUCT_PURCHASE_PRICE)),
                    sellingPrice = cursor.getDouble(cursor.getColumnIndexOrThrow(PRODUCT_SELLING_PRICE)),
                    minStockAlert = cursor.getInt(cursor.getColumnIndexOrThrow(PRODUCT_MIN_ALERT)),
                    supplierName = cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_SUPPLIER)),
                    agentMobile = cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_AGENT_MOBILE)),
                    searchTags = if (tagsIdx != -1) cursor.getString(tagsIdx) ?: "" else ""
                )
                list.add(product)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    fun updateStockQuantity(productId: Int, amount: Int, isStockIn: Boolean, note: String, agentMobile: String): Boolean {
        val db = writableDatabase
        // The read, the update and the log entry run in one database transaction, so the quantity
        // change and its transactions row are committed together or not at all.
        db.beginTransaction()
        try {
            val cursor = db.rawQuery("SELECT $PRODUCT_QUANTITY, $PRODUCT_NAME FROM $TABLE_PRODUCTS WHERE $PRODUCT_ID = ?", arrayOf(productId.toString()))
            if (cursor.moveToFirst()) {
                val currentQty = cursor.getInt(0)
                val productName = cursor.getString(1)
                cursor.close()

                // Stock-out is floored at zero, but the logged quantity_change is the requested
                // amount. Example: a quantity of 3 with 5 taken out stores 0 and logs OUT 5; a
                // quantity of 3 with 5 put in stores 8.
                val newQty = if (isStockIn) currentQty + amount else maxOf(0, currentQty - amount)
                
                val updateValues = ContentValues().apply { put(PRODUCT_QUANTITY, newQty) }
                db.update(TABLE_PRODUCTS, updateValues, "$PRODUCT_ID = ?", arrayOf(productId.toString()))

                val type = if (isStockIn) "IN" else "OUT"
                val transValues = ContentValues().apply {
                    put(TRANS_PRODUCT_ID, productId)
                    put(TRANS_PRODUCT_NAME, productName)
                    put(TRANS_TYPE, type)
                    put(TRANS_QUANTITY_CHANGE, amount)
                    put(TRANS_TIMESTAMP, System.currentTimeMillis())
                    put(TRANS_NOTE, note)
                    put(TRANS_AGENT_MOBILE, agentMobile)
                }
                db.insert(TABLE_TRANSACTIONS, null, transValues)

                // The transaction is marked successful before the return. The finally block still
                // runs after the return inside try, and endTransaction then commits.
                db.setTransactionSuccessful()
                return true
            } else {
                // For an unknown product id the transaction ends without being marked successful,
                // so nothing is written and the method returns false.
                cursor.close()
                return false
            }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Applies a whole cart in one database transaction. Each item lowers stock and logs an OUT row
     * with a shared bill note. Any exception rolls back every item and returns false. An empty
     * cart returns false before any transaction opens.
     */
    fun processBillCheckout(
        items: List<CartItem>,
        customerName: String,
        customerMobile: String,
        paymentMode: String,
        agentMobile: String
    ): Boolean {
        if (items.isEmpty()) return false
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Example note: a blank customerName with paymentMode CASH gives "Bill: Walk-in
            // (CASH)". A non-blank name takes the place of Walk-in.
            val billNote = "Bill: " +
                    (if (customerName.isNotBlank()) customerName else "Walk-in") +
                    " ($paymentMode)"
            for (cartItem in items) {
                val prod = cartItem.product
                val cursor = db.rawQuery("SELECT $PRODUCT_QUANTITY FROM $TABLE_PRODUCTS WHERE $PRODUCT_ID = ?", arrayOf(prod.id.toString()))
                // The quantity comes from the database at checkout time. The cart's copy is used
                // only when the product row is missing, and in that case the update below matches
                // no row while the OUT row is still logged.
                var currentQty = prod.quantity
                if (cursor.moveToFirst()) {
                    currentQty = cursor.getInt(0)
                }
                cursor.close()

                // Floored at zero as in updateStockQuantity, while the logged change keeps the
                // cart quantity. Two cart entries for the same product are applied in turn, and
                // the second reads the quantity the first one left.
                val newQty = maxOf(0, currentQty - cartItem.quantity)
                val updateValues = ContentValues().apply { put(PRODUCT_QUANTITY, newQty) }
                db.update(TABLE_PRODUCTS, updateValues, "$PRODUCT_ID = ?", arrayOf(prod.id.toString()))

                val transValues = ContentValues().apply {
                    put(TRANS_PRODUCT_ID, prod.id)
                    put(TRANS_PRODUCT_NAME, prod.name)
                    put(TRANS_TYPE, "OUT")
                    put(TRANS_QUANTITY_CHANGE, cartItem.quantity)
                    put(TRANS_TIMESTAMP, System.currentTimeMillis())
                    put(TRANS_NOTE, billNote)
                    put(TRANS_AGENT_MOBILE, agentMobile)
                }
                db.insert(TABLE_TRANSACTIONS, null, transValues)
            }
            db.setTransactionSuccessful()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            db.endTransaction()
        }
    }

    // ======================= TRANSACTION OPERATIONS =======================

    fun insertTransaction(item: TransactionItem): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            // An id above 0 is kept, so the row replaces any existing one with that id. Otherwise
            // the table assigns a new id.
            if (item.id > 0) put(TRANS_ID, item.id)
            put(TRANS_PRODUCT_ID, item.productId)
            put(TRANS_PRODUCT_NAME, item.productName)
            put(TRANS_TYPE, item.type)
            put(TRANS_QUANTITY_CHANGE, item.quantityChange)
            put(TRANS_TIMESTAMP, item.timestamp)
            put(TRANS_NOTE, item.note)
            put(TRANS_AGENT_MOBILE, item.agentMobile)
            put("is_synced", if (item.isSynced) 1 else 0)
            // A lastSyncedAt of zero or below is replaced by the current time, whether or not the
            // row is marked synced.
            put("last_synced_at", if (item.lastSyncedAt > 0) item.lastSyncedAt else System.currentTimeMillis())
        }
        return db.insertWithOnConflict(TABLE_TRANSACTIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getTransactions(agentMobile: String): List<TransactionItem> {
        val list = mutableListOf<TransactionItem>()
        val db = readableDatabase
        // Uses the same empty-means-all rule as getAllProducts, newest id first. The sync fields
        // fall back to false and 0 when their columns are absent.
        val query = if (agentMobile.isEmpty()) {
            "SELECT * FROM $TABLE_TRANSACTIONS ORDER BY $TRANS_ID DESC"
        } else {
            "SELECT * FROM $TABLE_TRANSACTIONS WHERE $TRANS_AGENT_MOBILE = ? ORDER BY $TRANS_ID DESC"
        }
        val args = if (agentMobile.isEmpty()) null else arrayOf(agentMobile)
        val cursor = db.rawQuery(query, args)

        if (cursor.moveToFirst()) {
            do {
                val isSyncedIdx = cursor.getColumnIndex("is_synced")
                val lastSyncedIdx = cursor.getColumnIndex("last_synced_at")
                val tItem = TransactionItem(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow(TRANS_ID)),
                    productId = cursor.getInt(cursor.getColumnIndexOrThrow(TRANS_PRODUCT_ID)),
                    productName = cursor.getString(cursor.getColumnIndexOrThrow(TRANS_PRODUCT_NAME)),
                    type = cursor.getString(cursor.getColumnIndexOrThrow(TRANS_TYPE)),
                    quantityChange = cursor.getInt(cursor.getColumnIndexOrThrow(TRANS_QUANTITY_CHANGE)),
                    timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(TRANS_TIMESTAMP)),
                    note = cursor.getString(cursor.getColumnIndexOrThrow(TRANS_NOTE)),
                    agentMobile = cursor.getString(cursor.getColumnIndexOrThrow(TRANS_AGENT_MOBILE)),
                    isSynced = if (isSyncedIdx != -1) cursor.getInt(isSyncedIdx) == 1 else false,
                    lastSyncedAt = if (lastSyncedIdx != -1) cursor.getLong(lastSyncedIdx) else 0L
                )
                list.add(tItem)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    fun getUnsyncedTransactions(agentMobile: String = ""): List<TransactionItem> {
        val list = mutableListOf<TransactionItem>()
        val db = readableDatabase
        // Returns rows oldest first by id, so callers get unsynced rows in the order they were
        // written. An empty agentMobile covers all agents.
        val query = if (agentMobile.isEmpty()) {
            "SELECT * FROM $TABLE_TRANSACTIONS WHERE is_synced = 0 ORDER BY $TRANS_ID ASC"
        } else {
            "SELECT * FROM $TABLE_TRANSACTIONS WHERE $TRANS_AGENT_MOBILE = ? AND is_synced = 0 ORDER BY $TRANS_ID ASC"
        }
        val args = if (agentMobile.isEmpty()) null else arrayOf(agentMobile)
        val cursor = db.rawQuery(query, args)

        if (cursor.moveToFirst()) {
            do {
                val isSyncedIdx = cursor.getColumnIndex("is_synced")
                val lastSyncedIdx = cursor.getColumnIndex("last_synced_at")
                val tItem = TransactionItem(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow(TRANS_ID)),
                    productId = cursor.getInt(cursor.getColumnIndexOrThrow(TRANS_PRODUCT_ID)),
                    productName = cursor.getString(cursor.getColumnIndexOrThrow(TRANS_PRODUCT_NAME)),
                    type = cursor.getString(cursor.getColumnIndexOrThrow(TRANS_TYPE)),
                    quantityChange = cursor.getInt(cursor.getColumnIndexOrThrow(TRANS_QUANTITY_CHANGE)),
                    timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(TRANS_TIMESTAMP)),
                    note = cursor.getString(cursor.getColumnIndexOrThrow(TRANS_NOTE)),
                    agentMobile = cursor.getString(cursor.getColumnIndexOrThrow(TRANS_AGENT_MOBILE)),
                    isSynced = if (isSyncedIdx != -1) cursor.getInt(isSyncedIdx) == 1 else false,
                    lastSyncedAt = if (lastSyncedIdx != -1) cursor.getLong(lastSyncedIdx) else 0L
                )
                list.add(tItem)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    fun markTransactionSynced(transId: Int, timestamp: Long = System.currentTimeMillis()): Boolean {
        val db = writableDatabase
        // Sets the flag and the time for one row, and getLastSyncedTimestamp reads the largest of
        // these times. Returns false for an unknown id.
        val values = ContentValues().apply {
            put("is_synced", 1)
            put("last_synced_at", timestamp)
        }
        val res = db.update(TABLE_TRANSACTIONS, values, "$TRANS_ID = ?", arrayOf(transId.toString()))
        return res > 0
    }

    fun getUnsyncedTransactionsCount(agentMobile: String = ""): Int {
        val db = readableDatabase
        // Counts the same rows that getUnsyncedTransactions returns for the same argument.
        val query = if (agentMobile.isEmpty()) {
            "SELECT COUNT(*) FROM $TABLE_TRANSACTIONS WHERE is_synced = 0"
        } else {
            "SELECT COUNT(*) FROM $TABLE_TRANSACTIONS WHERE $TRANS_AGENT_MOBILE = ? AND is_synced = 0"
        }
        val args = if (agentMobile.isEmpty()) null else arrayOf(agentMobile)
        val cursor = db.rawQuery(query, args)
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    fun getLastSyncedTimestamp(agentMobile: String = ""): Long {
        val db = readableDatabase
        // Takes the largest last_synced_at among synced rows. When there are none, MAX yields
        // NULL.
        val query = if (agentMobile.isEmpty()) {
            "SELECT MAX(last_synced_at) FROM $TABLE_TRANSACTIONS WHERE is_synced = 1"
        } else {
            "SELECT MAX(last_synced_at) FROM $TABLE_TRANSACTIONS WHERE $TRANS_AGENT_MOBILE = ? AND is_synced = 1"
        }
        val args = if (agentMobile.isEmpty()) null else arrayOf(agentMobile)
        val cursor = db.rawQuery(query, args)
        var ts = 0L
        if (cursor.moveToFirst()) {
            ts = cursor.getLong(0)
        }
        cursor.close()
        return ts
    }

    fun getTransactionsOlderThan(beforeTimestamp: Long): List<TransactionItem> {
        val list = mutableListOf<TransactionItem>()
        val db = readableDatabase
        // Matches rows strictly earlier than the given time, in no defined order. The timestamp is
        // bound as text, and SQLite applies the column's INTEGER affinity to it, so the comparison
        // is numeric. The sync columns are not read, so those fields keep the TransactionItem
        // constructor's defaults.
        val query = "SELECT * FROM $TABLE_TRANSACTIONS WHERE $TRANS_TIMESTAMP < ?"
        val cursor = db.rawQuery(query, arrayOf(beforeTimestamp.toString()))

        if (cursor.moveToFirst()) {
            do {
                val tItem = TransactionItem(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow(TRANS_ID)),
                    productId = cursor.getInt(cursor.getColumnIndexOrThrow(TRANS_PRODUCT_ID)),
                    productName = cursor.getString(cursor.getColumnIndexOrThrow(TRANS_PRODUCT_NAME)),
                    type = cursor.getString(cursor.getColumnIndexOrThrow(TRANS_TYPE)),
                    quantityChange = cursor.getInt(cursor.getColumnIndexOrThrow(TRANS_QUANTITY_CHANGE)),
                    timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(TRANS_TIMESTAMP)),
                    note = cursor.getString(cursor.getColumnIndexOrThrow(TRANS_NOTE)),
                    agentMobile = cursor.getString(cursor.getColumnIndexOrThrow(TRANS_AGENT_MOBILE))
                )
                list.add(tItem)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    fun deleteTransaction(id: Int): Boolean {
        val db = writableDatabase
        // Removes the log row only. The product quantity it changed is not restored.
        val res = db.delete(TABLE_TRANSACTIONS, "$TRANS_ID = ?", arrayOf(id.toString()))
        return res > 0
    }

    // ======================= SMS LOG OPERATIONS =======================

    fun insertSmsLog(log: SmsLog): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(SMS_MOBILE, log.recipientMobile)
            put(SMS_MSG, log.message)
            put(SMS_MODE, log.sendMode)
            put(SMS_STATUS, log.status)
            put(SMS_TIMESTAMP, log.timestamp)
        }
        // Plain insert that returns the row id, or -1 on a constraint or other error. The id
        // carried in the SmsLog is not written.
        return db.insert(TABLE_SMS_LOGS, null, values)
    }

    fun getAllSmsLogs(): List<SmsLog> {
        val list = mutableListOf<SmsLog>()
        val db = readableDatabase
        // Lists logs newest id first.
        val query = "SELECT * FROM $TABLE_SMS_LOGS ORDER BY $SMS_ID DESC"
        val cursor = db.rawQuery(query, null)

        if (cursor.moveToFirst()) {
            do {
                val log = SmsLog(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow(SMS_ID)),
                    recipientMobile = cursor.getString(cursor.getColumnIndexOrThrow(SMS_MOBILE)),
                    message = cursor.getString(cursor.getColumnIndexOrThrow(SMS_MSG)),
                    sendMode = cursor.getString(cursor.getColumnIndexOrThrow(SMS_MODE)),
                    status = cursor.getString(cursor.getColumnIndexOrThrow(SMS_STATUS)),
                    timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(SMS_TIMESTAMP))
                )
                list.add(log)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    fun deleteSmsLog(id: Int): Boolean {
        val db = writableDatabase
        val res = db.delete(TABLE_SMS_LOGS, "$SMS_ID = ?", arrayOf(id.toString()))
        return res > 0
    }

    fun clearAllSmsLogs(): Boolean {
        val db = writableDatabase
        // A delete with a null where clause removes every row and returns the number removed, so
        // res >= 0 holds even for an empty table.
        val res = db.delete(TABLE_SMS_LOGS, null, null)
        return res >= 0
    }

    // ======================= PAYMENT & SMS & UPI HISTORY OPERATIONS =======================

    fun insertPaymentHistory(item: PaymentHistory): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("id", item.id)
            put("agentName", item.agentName)
            put("amount", item.amount)
            put("type", item.type)
            put("status", item.status)
            put("upiRefId", item.upiRefId)
            put("date", item.date)
            put("source", item.source)
        }
        // The caller's text id is the primary key, so inserting an existing id replaces that
        // record in full.
        return db.insertWithOnConflict("payment_history", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getAllPaymentHistory(): List<PaymentHistory> {
        val list = mutableListOf<PaymentHistory>()
        val db = readableDatabase
        // Sorted by the date column, newest first, not by insertion order.
        val cursor = db.rawQuery("SELECT * FROM payment_history ORDER BY date DESC", null)
        if (cursor.moveToFirst()) {
            do {
                val item = PaymentHistory(
                    id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
                    agentName = cursor.getString(cursor.getColumnIndexOrThrow("agentName")),
                    amount = cursor.getInt(cursor.getColumnIndexOrThrow("amount")),
                    type = cursor.getString(cursor.getColumnIndexOrThrow("type")),
                    status = cursor.getString(cursor.getColumnIndexOrThrow("status")),
                    upiRefId = cursor.getString(cursor.getColumnIndexOrThrow("upiRefId")),
                    date = cursor.getLong(cursor.getColumnIndexOrThrow("date")),
                    source = cursor.getString(cursor.getColumnIndexOrThrow("source"))
                )
                list.add(item)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    fun updatePaymentHistoryStatus(id: String, status: String, source: String = "MANUAL"): Boolean {
        val db = writableDatabase
        // source is overwritten as well, so a caller that passes only the status sets it to
        // MANUAL.
        val values = ContentValues().apply {
            put("status", status)
            put("source", source)
        }
        val res = db.update("payment_history", values, "id = ?", arrayOf(id))
        return res > 0
    }

    fun insertSmsHistory(item: SmsHistory): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("id", item.id)
            put("toNumber", item.toNumber)
            put("message", item.message)
            put("apiUsed", item.apiUsed)
            put("apiUrl", item.apiUrl)
            put("response", item.response)
            put("status", item.status)
            put("date", item.date)
        }
        // Uses the same replace-by-id rule as payment history. None of these columns has a
        // default, so a null for any of them makes the insert fail and return -1.
        return db.insertWithOnConflict("sms_history", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getAllSmsHistory(): List<SmsHistory> {
        val list = mutableListOf<SmsHistory>()
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM sms_history ORDER BY date DESC", null)
        if (cursor.moveToFirst()) {
            do {
                val item = SmsHistory(
                    id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
                    toNumber = cursor.getString(cursor.getColumnIndexOrThrow("toNumber")),
                    message = cursor.getString(cursor.getColumnIndexOrThrow("message")),
                    apiUsed = cursor.getString(cursor.getColumnIndexOrThrow("apiUsed")),
                    apiUrl = cursor.getString(cursor.getColumnIndexOrThrow("apiUrl")),
                    response = cursor.getString(cursor.getColumnIndexOrThrow("response")),
                    status = cursor.getString(cursor.getColumnIndexOrThrow("status")),
                    date = cursor.getLong(cursor.getColumnIndexOrThrow("date"))
                )
                list.add(item)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    fun clearAllSmsHistory(): Boolean {
        val db = writableDatabase
        // The same whole-table delete as clearAllSmsLogs, so it returns true for an empty table
        // too.
        val res = db.delete("sms_history", null, null)
        return res >= 0
    }

    fun insertUpiHistory(item: UpiHistory): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("id", item.id)
            put("amount", item.amount)
            put("senderUpi", item.senderUpi)
            put("senderName", item.senderName)
            put("upiRefNo", item.upiRefNo)
            put("smsBody", item.smsBody)
            put("isMatched", if (item.isMatched) 1 else 0)
            put("matchedAgent", item.matchedAgent)
            put("date", item.date)
        }
        // Replaces by id. isMatched is stored as 0 or 1, and getAllUpiHistory reads it back as
        // true only for 1.
        return db.insertWithOnConflict("upi_history", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getAllUpiHistory(): List<UpiHistory> {
        val list = mutableListOf<UpiHistory>()
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM upi_history ORDER BY date DESC", null)
        if (cursor.moveToFirst()) {
            do {
                val item = UpiHistory(
                    id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
                    amount = cursor.getInt(cursor.getColumnIndexOrThrow("amount")),
                    senderUpi = cursor.getString(cursor.getColumnIndexOrThrow("senderUpi")),
                    senderName = cursor.getString(cursor.getColumnIndexOrThrow("senderName")),
                    upiRefNo = cursor.getString(cursor.getColumnIndexOrThrow("upiRefNo")),
                    smsBody = cursor.getString(cursor.getColumnIndexOrThrow("smsBody")),
                    isMatched = cursor.getInt(cursor.getColumnIndexOrThrow("isMatched")) == 1,
                    matchedAgent = cursor.getString(cursor.getColumnIndexOrThrow("matchedAgent")),
                    date = cursor.getLong(cursor.getColumnIndexOrThrow("date"))
                )
                list.add(item)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    fun updateUpiHistoryMatched(id: String, isMatched: Boolean, matchedAgent: String?): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("isMatched", if (isMatched) 1 else 0)
            // A null matchedAgent stores NULL, which together with isMatched false clears an
            // earlier match.
            put("matchedAgent", matchedAgent)
        }
        val res = db.update("upi_history", values, "id = ?", arrayOf(id))
        return res > 0
    }
}
