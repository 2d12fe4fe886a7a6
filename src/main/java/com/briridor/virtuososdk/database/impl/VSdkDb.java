/*
 * Keeps the SDK's single SQLite database behind static state: it creates and migrates the schema
 * and, in the version 32 step, re-encrypts stored fragment files. init builds a VSdkDb, whose
 * DatabaseHelper opens the database through SchemaOpenHelper right away, so onCreate or onUpgrade
 * runs inside init and moves the schema one version at a time up to 33. Callers get the one shared
 * connection from getReadableDatabase or getWritableDatabase. Each get takes a static
 * ReentrantLock that releaseDatabase must give back. A Handler timer closes the connection ten
 * minutes after the last access, but only once a close has been requested. DbCipher keeps a seed
 * and a salt in the registry table and uses them to move encrypted files from a key made by
 * Sha1Digest to a PBKDF2 key.
 */
package com.briridor.virtuososdk.database.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.database.impl.provider.Utility;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every field that matters here is static: the instance, the client authority, the connection and
 * the lock. So all callers in the process share one helper, one open connection and one lock,
 * however many references to this class they hold.
 */
public class VSdkDb {

	private static String logTag = VSdkDb.class.getName();
	/**
	 * Set only by init and cleared by release. getInstance and getHelper return null while it is
	 * unset.
	 */
	private static VSdkDb instance = null;
	/**
	 * Read by the version 4 migration step, which copies it into the clientAuthority column of
	 * every existing file row. It must therefore be set before the helper opens the database.
	 */
	private static String clientAuthority = null;
	
	
	//create a single instance of the database that all queries can execute against
	private static SQLiteDatabase database = null;
	/**
	 * Shared by getReadableDatabase, getWritableDatabase and closeDatabase. Because it is
	 * reentrant, one thread may take it several times, but it must call releaseDatabase once per
	 * get before any other thread can get the database or close it.
	 */
	private static Lock lock = new ReentrantLock();

	/**
	 * These table names are used by the CREATE statements, by every migration step and by queries
	 * alike. An existing database keeps the tables under the names it was created with.
	 */
	public static final String FEED_TABLE_NAME = "feed";
	public static final String FILE_TABLE_NAME = "file";
	public static final String FRAGMENT_TABLE_NAME = "fragment";
	public static final String REGISTRY_TABLE_NAME = "registry";
	public static final String EVENT_TABLE_NAME = "event";
	public static final String PROVIDER_TABLE_NAME = "providers";
	public static final String SETTINGS_TABLE_NAME = "settings";
	public static final String BACKPLANE_TABLE_NAME = "backplane";
	public static final String ROOT_MANIFEST_TABLE_NAME = "manifest";

	/**
	 * Built in the constructor. Building it already opens the database, so schema creation or
	 * upgrade happens during init and not on first use.
	 */
	private DatabaseHelper helper = null;
	
	/**
	 * The authority is stored before the helper is built for a reason. The helper opens the
	 * database at once, and the version 4 upgrade step reads clientAuthority while that open runs.
	 */
	private VSdkDb(Context context, String authority) {
		VSdkDb.clientAuthority = authority;
		helper = new DatabaseHelper(context);
	}
	
	/**
	 * Synchronized, so concurrent first calls build only one instance. Later calls keep the first
	 * context and authority and ignore their arguments.
	 */
	public synchronized static void init(Context context, String authority) {
		if(CommonUtil.Log.iLogLevel > 2)
		{
			CommonUtil.Log.d(logTag, "initialising the db.");
		}
		if(instance == null) {
			if(CommonUtil.Log.iLogLevel > 2)
			{
				CommonUtil.Log.d(logTag, "creating the db instance.");
			}
			instance = new VSdkDb(context, authority);
		}
	}
	
	/**
	 * Must only follow init, since the instance is dereferenced without a check. It closes through
	 * the open helper directly rather than through closeDatabase, so it does not wait on the
	 * shared lock. Clearing the instance lets a later init build a fresh helper.
	 */
	public static void release() {
		if(CommonUtil.Log.iLogLevel > 2)
		{
			CommonUtil.Log.d(logTag, "releasing the db instance.");
		}
		instance.helper.schemaHelper.close();
		instance = null;
	}
	
	public static VSdkDb getInstance() {
		return instance;
	}
	
	/**
	 * Returns null before init and after release, so callers must check the result before use.
	 */
	public static DatabaseHelper getHelper() {
		return instance != null ? instance.helper : null;
	}

	/**
	 * Writes every row of the file table to the debug log as tab-separated text, with a header
	 * line of column names. Null or empty values print as "null".
	 */
	public void dumpDbToLog() {
		Cursor cursor = null;
		try {
			cursor = helper.getReadableDatabase().query(FILE_TABLE_NAME, null, null, null, null, null, null);
			// The lock is given back as soon as the query returns, so the rows below are read from
			// the cursor without holding it.
			helper.releaseDatabase();
			
			if(cursor != null)  {
				StringBuilder sb = new StringBuilder();
				for(String columnName : cursor.getColumnNames()) {
					sb.append(columnName).append("\t");
				}
				sb.append("\r\n");
				
				while(cursor.moveToNext()) {
					for(int i = 0; i < cursor.getColumnCount(); ++i) {
						String data = cursor.getString(i);
						sb.append((!TextUtils.isEmpty(data) ? data : "null")).append("\t");
					}
					sb.append("\r\n");
				}	
				
				// Only the log call depends on the log level; the string above is built at every
				// level.
				if(CommonUtil.Log.iLogLevel > 2)
				{
					CommonUtil.Log.d(logTag, sb.toString());
				}
			}
 		} finally {
 			// Closes the cursor even when the query or the logging throws.
 			if(cursor != null && !cursor.isClosed()) {
 				cursor.close();
 			}
 		}
	}
	
	/**
	 * Owns the schema helper and the idle-close timer, and hands out the shared static connection
	 * under the shared lock. Every call to getReadableDatabase or getWritableDatabase must be
	 * paired with one releaseDatabase.
	 */
	static public class DatabaseHelper {
		
		/**
		 * Creates, upgrades and closes the database file. openDatabase always asks it for a
		 * writable database, so readers and writers get the same connection.
		 */
		private SchemaOpenHelper schemaHelper = null;
		
		//reset on every database interaction.
		//when no interactions have occurred for a period of 10 minutes
		//the database is closed if a close was requested
		private Handler handler = new Handler();
		/**
		 * Runs ten minutes after the last reset of the timer. If a close was requested it closes
		 * the database; otherwise it posts itself again for another ten minutes, so the timer
		 * keeps running for as long as the helper lives.
		 */
		private Runnable closeRunnable = new Runnable() {
			@Override
			public void run() {
				if (closeRequested) {
					closeDatabase();
				} else {
					handler.postDelayed(closeRunnable, 10 * 60 * 1000);
				}
			}
		};

		/**
		 * Set by setCloseRequested and cleared by every resetCloseTimer. Any database access after
		 * a request therefore cancels that request until it is made again.
		 */
		private boolean closeRequested = false;
		
		/**
		 * Arms the idle timer, then opens the database at once. Opening may run onCreate or
		 * onUpgrade synchronously on the calling thread. The Handler field is built with no Looper
		 * argument, so the thread that builds this helper must have a Looper, and the close
		 * runnable runs on that thread.
		 */
		DatabaseHelper (Context context) {
			this.schemaHelper = new SchemaOpenHelper(context);
			resetCloseTimer();
			openDatabase();
		}
		
		/**
		 * Takes the shared lock and keeps it on return, so the caller must call releaseDatabase
		 * when done. Each call also restarts the ten-minute idle timer. It reopens the connection
		 * if the timer or release closed it. It returns the same writable connection as
		 * getWritableDatabase.
		 */
		public SQLiteDatabase getReadableDatabase() {
			lock.lock();
			resetCloseTimer();
			if(VSdkDb.database == null || !VSdkDb.database.isOpen()) {
				openDatabase();
			}
			return VSdkDb.database;
		}
		
		/**
		 * Same steps as getReadableDatabase: the lock is held on return, the timer is restarted
		 * and the connection is reopened if it was closed.
		 */
		public SQLiteDatabase getWritableDatabase() {
			lock.lock();
			resetCloseTimer();
			if(VSdkDb.database == null || !VSdkDb.database.isOpen()) {
				openDatabase();
			}
			return VSdkDb.database;
		}
		
		/**
		 * Undoes one earlier get. ReentrantLock throws IllegalMonitorStateException when the
		 * calling thread does not hold the lock, for example on a second release or a release from
		 * another thread. That exception is logged and swallowed.
		 */
		public void releaseDatabase() {
		    try {
                lock.unlock();
            } catch (Exception e) {
		        if (CommonUtil.Log.iLogLevel > 0) {
		            CommonUtil.Log.e(logTag, "exception while unlocking database", e);
                }
            }
		}
		
		/**
		 * Removes every pending callback and message on this handler, including the close
		 * runnable, and then posts it again. The close therefore fires ten minutes after the most
		 * recent access. Synchronized on the helper together with openDatabase.
		 */
		private synchronized void resetCloseTimer() {
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(closeRunnable, 10 * 60 * 1000);
			closeRequested = false;
		}
		
		/**
		 * Opens only when no connection exists yet or the last one was closed. The open helper's
		 * getWritableDatabase may create or upgrade the schema on first open.
		 */
		private synchronized void openDatabase() {
			if(VSdkDb.database == null || !VSdkDb.database.isOpen()) {
			    database = this.schemaHelper.getWritableDatabase();
			    if(CommonUtil.Log.iLogLevel > 2)
			    {
			    	CommonUtil.Log.d(logTag, "Database opened");
			    }
			}
		}
		
		/**
		 * Only records that a close is wanted. The close happens when the idle timer next fires,
		 * and any get before then clears the record again.
		 */
		public void setCloseRequested(boolean closeRequested) {
			this.closeRequested = closeRequested;
		}
		
		/**
		 * Waits for the shared lock, so it cannot close the connection while another thread holds
		 * it between a get and releaseDatabase. After the close the static connection reports not
		 * open, so the next get reopens it.
		 */
		public void closeDatabase() {
		    try {
		        lock.lock();
                schemaHelper.close();

                if (CommonUtil.Log.iLogLevel > 2) {
                    CommonUtil.Log.d(logTag, "Database closed");
                }
                lock.unlock();
            } catch (Exception e) {
                if (CommonUtil.Log.iLogLevel > 0) {
                    CommonUtil.Log.e(logTag, "exception while closing database", e);
                }
            }
		}

		/**
		 * Key handling for the re-encryption step. decryptInsecure uses a key made by Sha1Digest
		 * from the password bytes alone; encrypt and decrypt use a PBKDF2 key from the password
		 * and the stored salt. The seed and salt live in the registry table, so every call with
		 * the same database gets the same keys.
		 */
		private static class DbCipher {

			/**
			 * Upper-case hex digits, indexed by a nibble value from 0 to 15.
			 */
			private final static  char[] hexDigits = "0123456789ABCDEF".toCharArray();

			private final static byte[] zeroBytes = { 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0 };

			/**
			 * Encrypts the data using a derivation of password supplied
			 * @param password a plain text password
			 * @param data the clear text data
			 * @param salt random salt data that is persisted in the database
			 * @return encrypted version of the data
			 */
			static byte[] encrypt(String password, byte[] data, byte[] salt) throws GeneralSecurityException {
				CommonUtil.Log.d(logTag, "encrypt");
				// The PBKDF2 key length follows the salt length, so a 32-byte salt gives a 32-byte
				// AES key.
				byte[] hashed = pbkdf2(password.toCharArray(), salt);
				return aesEncrypt(hashed, data);
			}
			
			/**
			 * Decrypts the data using a derivation of the password supplied
			 * @param password a plain text password
			 * @param data the encrypted data
			 * @param salt random salt data that is persisted in the database
			 * @return the decrypted data
			 */
			static byte[] decrypt(String password, byte[] data, byte[] salt) throws GeneralSecurityException {
				// Needs the same password and salt that encrypt was given, because both go through
				// pbkdf2 and any difference in either gives a different key.
				byte[] hashed = pbkdf2(password.toCharArray(), salt);
				return aesDecryptCopy(hashed, data);
			}
			
			/**
			 * Decrypt using the fallback keys.
			 * @see #deriveKey(byte[])
			 * @param password the deprecated password to try
			 * @param data the data to decrypt
			 * @return the decrypted data
			 */
			static byte[] decryptInsecure(String password, byte[] data) throws GeneralSecurityException {
				CommonUtil.Log.d(logTag, "decryptInsecure");
				// The key is the first keyLength bytes of Sha1Digest output seeded with the
				// password bytes. No salt is involved, so the same password always gives the same
				// key.
				byte[] hashed = deriveKey(password.getBytes());
				return aesDecrypt(hashed, data);
			}

			//Return hex string representation of a byte[], used for debug logging
			private static String toHex(final byte[] buffer) {
				final char[] chars = new char[2 * buffer.length];

				for (int i = 0; i < buffer.length; ++i) {
					chars[2 * i] = hexDigits[(buffer[i] & 0xF0) >>> 4];
					chars[2 * i + 1] = hexDigits[(buffer[i] & 0x0F)];
				}

				return new String(chars);
			}
			
			/**
			 * Takes a file and re-encrypts the contents. This performs
			 * the steps of decrypting the file with the key from deriveKey
			 * and then encrypting it again with the PBKDF2 derived key.
			 * @param oldpass the pass phrase.
			 * @param file the file to re-encrypt.
			 * @param salt the random salt data that is persisted in the database
			 * @return the reencrypted size
			 */
			static long reencryptFile(String oldpass, File file, byte[] salt) {
				
				// Reads the whole file into one array sized from its length. A short read is only
				// logged, and the array bytes past the read count stay zero.
				int fileSize = (int)file.length();
				byte[] inFile = new byte[fileSize];
				
				long size = 0;

				//set up the streams
				FileOutputStream fos = null;
				BufferedInputStream bis = null;
				try {
					bis = new BufferedInputStream(new FileInputStream(file));
					int read = bis.read(inFile);
					CommonUtil.Log.d(logTag, "read " + read + " from file of " + fileSize);
					if (fileSize != read) {
						CommonUtil.Log.e(logTag, "did not read file fully");
					}
					try {
						bis.close();
					} catch (Exception e) {
						CommonUtil.Log.d(logTag, "caught exception closing bis after reading of file");
					}
					// The stream is closed and nulled before any writing, so the finally block
					// does not close it a second time.
					bis = null;

					CommonUtil.Log.d(logTag, "For File: " + file.getName());

					// Decrypts with the Sha1Digest key and encrypts the same plain bytes with the
					// PBKDF2 key from the same seed and salt. If either step throws, the file is
					// untouched and the method returns 0.
					byte[] decrypted = decryptInsecure(oldpass, inFile);
					byte[] encrypted = encrypt(oldpass, decrypted, salt);

					// The new content goes to a temporary file that then replaces the original. If
					// an exception happens from here until size is set, the method returns 0.
					File tmp = new File(file.getAbsolutePath() + ".tmp");
					// The new content goes to a sibling ".tmp" file first, so the original is only
					// replaced once the whole encrypted output has been written.
					fos = new FileOutputStream(tmp);
					fos.write(encrypted);
					fos.flush();
					try {
						fos.close();
						fos = null;
					} catch (Exception e) {
						CommonUtil.Log.d(logTag, "caught exception closing fos after writing of file");
					}
					// fos is still non-null when its close threw. So a failed close or a failed
					// rename both delete the temporary file and throw, which leaves the original
					// in place and returns 0.
					if (fos != null || !tmp.renameTo(file)) {
						tmp.delete();
						throw new IOException("could not replace " + file.getName());
					}

					// The size is recorded before verification, so a failed read-back or a
					// mismatch below still returns the new size.
					size = file.length();

					// read the file back and check it decrypts to the same data
					File rdFile = new File(file.getAbsolutePath());
					bis = new BufferedInputStream(new FileInputStream(rdFile));
					int rdFileLength = (int)rdFile.length();
					byte[] rdData = new byte[rdFileLength];
					if (rdFileLength != bis.read(rdData)) {
						CommonUtil.Log.e(logTag, "did not read file fully 2");
					}
					try {
						bis.close();
					} catch (Exception e) {
						CommonUtil.Log.d(logTag, "caught exception closing bis after reading of file");
					}
					bis = null;

					// Decrypts the bytes actually written, using the new key, and compares their
					// hex form with the plain bytes from before. A difference is only logged.
					byte[] reDecrypted = decrypt(oldpass, rdData, salt);

					String oldData = DbCipher.toHex(decrypted);
					String newData = DbCipher.toHex(reDecrypted);
					if (!oldData.equals(newData)) {
						CommonUtil.Log.e(logTag, "re-encrypt results in different data \r\n" +
								"old: " + oldData + "\r\n" +
								"new: " + newData);
					}

					CommonUtil.Log.d(logTag, "reencrypted file is: " + size);
				} catch (Exception e) {
					CommonUtil.Log.e(logTag, "caught exception [" + e.getClass().getSimpleName() + "]performing rencrypt: " + e.getMessage());
				} finally {
					if (null != bis) {
						try {
							bis.close();
						} catch (Exception e) {
							CommonUtil.Log.d(logTag, "caught exception closing bis in reencrypt");
						}
					}

					if (null != fos) {
						try {
							fos.close();
						} catch (Exception e) {
							CommonUtil.Log.d(logTag, "caught exception closing fos in reencrypt");
						}
					}
				}


				// Callers treat a result above 0 as a completed replacement.
				return size;
			}
			
			/**
			 * Returns or creates the pass phrase
			 * When the pass phrase is required its retrieved or created and placed into the database
			 */
			static String getSeed(SQLiteDatabase db) {
				// Reads the seed from the registry row named "simpleWidgetLineLength". Failures
				// are logged, and the method then returns null, or a new seed that was not stored.
				String seed = null;
				Cursor c = null;
				try {
					c = db.query(REGISTRY_TABLE_NAME, new String[] {"name", "value"}, "name=?", new String[] {"simpleWidgetLineLength"}, null, null, null);
					if(c != null && c.moveToFirst()) {
						seed = c.getString(c.getColumnIndex("value"));
					}
					else {
						CommonUtil.Log.e(logTag, "Could not retrieve seed Generating new");
						// A missing row gets a new seed: the high 64 bits of a random UUID written
						// in decimal, which may start with a minus sign.
						seed = Long.toString(UUID.randomUUID().getMostSignificantBits());
						ContentValues cv = new ContentValues();
						cv.put("name", "simpleWidgetLineLength");
						cv.put("value", seed);
						// db.insert reports failure by returning -1 rather than throwing, so a
						// seed that could not be stored is still returned.
						db.insert(REGISTRY_TABLE_NAME, null, cv);
					}
				}
				catch(Throwable t) {
					CommonUtil.Log.e(logTag, "Failed to retrieve seed" + t.getMessage());
				}
				finally {
					if(c != null && !c.isClosed()) {
						c.close();
					}
				}
				return seed;
			}
			
			/**
			 * Probes the AES key generator at 256, then 192, then 128 bits, and returns the first
			 * size it accepts in bytes: 32, 24 or 16. If 128 bits also fails, that exception
			 * propagates. The generator is only initialised; no key is made from it.
			 */
			private static int keyLength() throws NoSuchAlgorithmException {
				//determine the size of the key
				SecureRandom sr = new SecureRandom();
				KeyGenerator kg = KeyGenerator.getInstance("AES");
				int size;
				try {
					// A rejected size throws here, which moves the probe on to the next smaller
					// size.
					kg.init(256, sr);
					size = 32;
				} catch (Exception e) {
					try {
						kg.init(192, sr);
						size = 24;
					} catch (Exception e1) {
						kg.init(128, sr);
						size = 16;
					}
				}
				return size;
			}
			
			private static byte[] deriveKey(byte[] data) throws NoSuchAlgorithmException {
				// For example, with 256-bit support the key is the first 32 bytes of generator
				// output. SecretKeySpec only wraps the bytes, and getEncoded hands them back.
				int keyLength = keyLength();
				byte[] digest =  Sha1Digest.digest(data, keyLength);
				SecretKeySpec key = new SecretKeySpec(digest, "AES");
				return key.getEncoded();
			}
			
			private static String generateSalt() throws NoSuchAlgorithmException {
				int length = keyLength();
				// One salt byte per key byte, so the salt length also fixes the PBKDF2 key length
				// later.
				byte[] salt = new byte[length];
				SecureRandom random = new SecureRandom();
				random.nextBytes(salt);

				CommonUtil.Log.d(logTag, "salt length: " + salt.length);
				CommonUtil.Log.d(logTag, "salt Content Hex: " + toHex(salt));

				// Stored as text. 32 random bytes encode to 43 Base64 characters without padding.
				return Base64.encodeToString(salt, Base64.NO_PADDING);
			}
			
			private static byte[] getSalt(SQLiteDatabase db) {
				String salt = null;
				Cursor c = null;
				try {
					// Same lookup-or-create pattern as getSeed, but under the registry name
					// "simpleWidgetTextLength". The value is stored as Base64 text.
					c = db.query(REGISTRY_TABLE_NAME, new String[] {"name", "value"}, "name=?", new String[] {"simpleWidgetTextLength"}, null, null, null);
					if(c != null && c.moveToFirst()) {
						salt = c.getString(c.getColumnIndex("value"));
					}
					else {
						CommonUtil.Log.d(logTag, "Generating salt");
						salt = generateSalt();
						ContentValues cv = new ContentValues();
						cv.put("name", "simpleWidgetTextLength");
						cv.put("value", salt);
						db.insert(REGISTRY_TABLE_NAME, null, cv);
					}
				}
				catch(Throwable t) {
					CommonUtil.Log.e(logTag, "Failed to retrieve salt: " + t.getMessage());
				}
				finally {
					if(c != null && !c.isClosed()) {
						c.close();
					}
				}

				// Decoded with the same NO_PADDING flag used when the salt was written.
				return Base64.decode(salt, Base64.NO_PADDING);
			}
			
			/**
			 * Derives a key with PBKDF2 using 1000 iterations; the key length in bits is
			 * the salt length times 8.
			 *
			 * @param password the pass phrase
			 * @param salt the random salt
			 * @return the derived key
			 */
			private static byte[] pbkdf2(final char[] password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
				// The requested key length is the salt length in bits. A 32-byte salt asks for 256
				// bits and yields a 32-byte AES key; a 16-byte salt would yield a 16-byte key.
				PBEKeySpec pbeKeySpec = new PBEKeySpec(password, salt, 1000, salt.length * 8);
				SecretKeyFactory keyFactory = keyFactory();
				try {
					return keyFactory.generateSecret(pbeKeySpec).getEncoded();
				}
				catch(InvalidKeySpecException e) {
					CommonUtil.Log.e(logTag, "InvalidKeySpecException: " + e.getMessage());
					throw e;
				}
			}

			/**
			 * Tries the algorithm names in order and returns the first one the installed providers
			 * offer. Only when all of them are missing does it rethrow the last
			 * NoSuchAlgorithmException.
			 */
			private static SecretKeyFactory keyFactory()
					throws NoSuchAlgorithmException {
				SecretKeyFactory secretKeyFactory;
				try {
					secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
					CommonUtil.Log.d(logTag, "PBKDF2WithHmacSHA1");
				} catch (NoSuchAlgorithmException e) {
					try {
						secretKeyFactory = SecretKeyFactory.getInstance("PBEWITHHMACSHA1");
						CommonUtil.Log.d(logTag, "PBEWITHHMACSHA1");
					} catch (NoSuchAlgorithmException ex) {
						try {
							secretKeyFactory = SecretKeyFactory.getInstance("PBEWITHHMACSHA");
							CommonUtil.Log.d(logTag, "PBEWITHHMACSHA");
						} catch (NoSuchAlgorithmException exc) {
							CommonUtil.Log.e(logTag, "Exhausted algorithm attempts");
							throw exc;
						}
					}
				}
				return secretKeyFactory;
			}

			/**
			 * The "password" argument is the raw key, and its length must be 16, 24 or 32 bytes or
			 * init throws. The bare "AES" name leaves mode and padding to the provider, so
			 * encryption and decryption must use this same transformation string.
			 */
			private static byte[] aesEncrypt(byte[] password, byte[] in) throws GeneralSecurityException {
				Cipher cipher;
				SecretKeySpec skeySpec = new SecretKeySpec(password, "AES");
				cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				byte[] out = cipher.doFinal(in);
				return out;
			}
			
			/**
			 * Inverse of aesEncrypt with the same transformation. decryptInsecure uses it with the
			 * Sha1Digest key.
			 */
			private static byte[] aesDecrypt(byte[] password, byte[] in) throws GeneralSecurityException {
				Cipher cipher;

				SecretKeySpec skeySpec;
				skeySpec = new SecretKeySpec(password, "AES");
				cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);

				byte[] out = cipher.doFinal(in);
				return out;
			}

			/**
			 * Same steps as aesDecrypt. decrypt uses it with the PBKDF2 key.
			 */
			private static byte[] aesDecryptCopy(byte[] password, byte[] in) throws GeneralSecurityException {
				Cipher cipher;

				SecretKeySpec skeySpec;
				skeySpec = new SecretKeySpec(password, "AES");
				cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);

				byte[] out = cipher.doFinal(in);
				return out;
			}
			
			/**
			 * SHA-1 based generator: the seed is hashed and the output is
			 * produced from the hash state and a running counter.
			 */
			static class Sha1Digest {
				/**
				 * Keeps the low two bits of the block byte count: the number of bytes already in
				 * the current partial word, from 0 to 3.
				 */
				private final static int ENGINE_OP_MASK = 0x03;

				/**
				 * LEFT_SHIFTS, RIGHT_SHIFTS and RIGHT_SHIFTS_ALT are indexed by remBits in finish.
				 * They split the 64-bit counter across words when it has to start partway into a
				 * word.
				 */
				private final static int[] LEFT_SHIFTS = { 0, 8, 16, 24 };

				private final static int[] RIGHT_SHIFTS = { 0, 40, 48, 56 };

				private final static int[] RIGHT_SHIFTS_ALT = { 0, 24, 16, 8 };

				/**
				 * For each remBits value, keeps only the low bytes of the word that are still
				 * free. Index 1 is 16777215, which keeps the low three bytes.
				 */
				private final static int[] TRUE_MASK = { -1, 16777215, 65535, 255 };

				/**
				 * A single set bit at the top of byte 0, 1, 2 or 3 of a word. This is the padding
				 * bit placed right after a counter that ends remBits bytes into its last word.
				 */
				private final static int[] ENGINE_OP_MASK_BIT = { Integer.MIN_VALUE,
						8388608, 32768, 128 };

				// words 0-79 message schedule, 81 bytes in the current block, 82-86 hash state
				private int[] dataBufferInt = new int[87];

				/**
				 * Total bytes fed in by update. finish turns it into the bit length written at the
				 * end of the block.
				 */
				private long byteCount;

				// saved hash state and scratch words
				private int[] copies;

				/**
				 * Read position in dataBuffer. A value of 20 means no output bytes are left, so
				 * the next request runs a new output round.
				 */
				private int bufOffset;

				/**
				 * The 20 bytes of the most recent output round: the hash state written big-endian.
				 */
				private byte[] dataBuffer;

				/**
				 * Counter written into the block for each output round. It starts at 0 and rises
				 * by one per round, so no two rounds hash the same block.
				 */
				private long messageSize;

				/**
				 * 0 before any seed, 1 after setSeed, 2 once output has been produced. finish
				 * throws while it is 0, and setSeed restores the saved state when it is 2.
				 */
				private int engineState = 0;

				private Sha1Digest() {
					byteCount = 0;
					copies = new int[37];
					dataBuffer = new byte[20];
					bufOffset = 20;
					messageSize = 0;
					engineState = 0;
					// Loads the starting hash words into slots 82 to 86, where transform keeps the
					// running state.
					dataBufferInt[82] = 1732584193;
					dataBufferInt[83] = -271733879;
					dataBufferInt[84] = -1732584194;
					dataBufferInt[85] = 271733878;
					dataBufferInt[86] = -1009589776;
				}

				/**
				 * Updates this objects current digest with the new data.
				 *
				 * @param value
				 *            The byte array to append to the existing digest.
				 */
				private void update(byte[] value) {
					// processBytes takes the index of the last byte rather than a length, hence
					// value.length - 1. setSeed only calls this for a non-empty seed.
					processBytes(dataBufferInt, value, 0, value.length - 1);
					byteCount += value.length;
				}

				/**
				 * A new generator per call, so the same data and length always give the same
				 * bytes. With keyLength 32 it runs two output rounds: all 20 bytes of the first
				 * and the first 12 of the second.
				 */
				static byte[] digest(byte[]data, int keyLength) {
					Sha1Digest sha = new Sha1Digest();
					sha.setSeed(data);
					byte[]clearKey = new byte[keyLength];
					sha.finish(clearKey);
					return clearKey;
				}

				/**
				 * Feeds the seed into the digest state.
				 *
				 * @param seed the seed bytes
				 */
				private void setSeed(byte[] seed) {
					if (seed == null) {
						throw new NullPointerException("seed == null");
					}
					// finish changes the block words while producing output. Copying the saved
					// hash words back lets more seed material carry on from the state before any
					// output.
					if (engineState == 2) {
						System.arraycopy(copies, 0, dataBufferInt, 82, 5);
					}
					engineState = 1;
					if (seed.length != 0) {
						update(seed);
					}
				}

				/**
				 * Fills the whole array. On the first call after seeding it pads the pending block
				 * once. Each loop round then writes the round counter and padding bit, compresses
				 * the block and serves up to 20 new bytes. Bytes a round does not hand out carry
				 * over to the next call through bufOffset.
				 */
				synchronized void finish(byte[] bytes) {
					int i;
					long bitCount;
					if (bytes == null) {
						throw new NullPointerException("bytes == null");
					}
					// Word where the counter starts: 0 for an empty block, otherwise (count + 7)
					// >> 2 for count bytes in the block. A 20-byte seed gives (20 + 7) >> 2 = 6.
					int bitEnd = dataBufferInt[81] == 0 ? 0 : (dataBufferInt[81] + 7 >> 2);
					if (engineState == 0) {
						throw new IllegalStateException("No seed supplied!");
					}
					if (engineState == 1) {
						// Saves the hash words so setSeed can restore them. Then it zeroes words
						// from bitEnd + 3 up to 17, so only the counter, padding bit and length
						// fill the rest of the block.
						System.arraycopy(dataBufferInt, 82, copies, 0, 5);
						i = bitEnd + 3;
						while (i < 18) {
							dataBufferInt[i] = 0;
							i++;
						}
						// Message bits plus 64 bits for the counter; a 20-byte seed gives 20 * 8 +
						// 64 = 224. The value goes in words 14 and 15 when the block holds fewer
						// than 48 bytes, and otherwise into copies 19 and 20, at the end of a
						// second block.
						bitCount = (byteCount << 3) + 64;
						if (dataBufferInt[81] < 48) {
							dataBufferInt[14] = (int) (bitCount >>> 32);
							dataBufferInt[15] = (int) (bitCount & -1);
						} else {
							copies[19] = (int) (bitCount >>> 32);
							copies[20] = (int) (bitCount & -1);
						}
						// Marks dataBuffer as empty, so the first request runs a fresh round.
						bufOffset = 20;
					}
					engineState = 2;
					if (bytes.length != 0) {
						int bitStart = 0;
						// First hands out bytes left over from the previous round. On the first
						// call bufOffset is 20, so nothing is copied.
						int dataLen = (20 - bufOffset) < (bytes.length - 0) ? (20 - bufOffset)
								: (bytes.length - 0);
						if (dataLen > 0) {
							System.arraycopy(dataBuffer, bufOffset, bytes, 0, dataLen);
							bitStart = 0 + dataLen;
							bufOffset += dataLen;
						}
						if (bitStart >= bytes.length) {
							return;
						}
						// Bytes already in the last partial word. At 0 the counter starts on a
						// word boundary.
						int remBits = dataBufferInt[81] & 3;
						while (true) {
							if (remBits == 0) {
								// Counter high word, then low word, then the padding bit at the
								// top of the following word.
								dataBufferInt[bitEnd] = (int) (messageSize >>> 32);
								dataBufferInt[bitEnd + 1] = (int) (messageSize & -1);
								dataBufferInt[bitEnd + 2] = ENGINE_OP_MASK_BIT[0];
							} else {
								int[] iArr = dataBufferInt;
								// The counter crosses a word boundary here. Its top bytes fill the
								// free low part of the partial word, its middle four bytes go in
								// the next word, and its last bytes plus the padding bit go in the
								// word after. With remBits 1, three counter bytes land in word
								// bitEnd and the padding bit is 8388608.
								iArr[bitEnd] = iArr[bitEnd]
										| ((int) ((messageSize >>> RIGHT_SHIFTS[remBits]) & TRUE_MASK[remBits]));
								dataBufferInt[bitEnd + 1] = (int) ((messageSize >>> LEFT_SHIFTS[remBits]) & -1);
								dataBufferInt[bitEnd + 2] = (int) ((messageSize << RIGHT_SHIFTS_ALT[remBits]) | ENGINE_OP_MASK_BIT[remBits]);
							}
							// When the block holds more than 48 bytes, the counter and padding
							// reach past word 15. Words 16 and 17 are saved as the start of a
							// second block kept in copies 5 to 20, whose end already holds the bit
							// length.
							if (dataBufferInt[81] > 48) {
								copies[5] = dataBufferInt[16];
								copies[6] = dataBufferInt[17];
							}
							transform(dataBufferInt);
							if (dataBufferInt[81] > 48) {
								// Keeps the first block in copies 21 to 36, compresses the second
								// block, and then restores the first block. transform only writes
								// words 16 and up, so the restore is what puts words 0 to 15 back
								// for the next round.
								System.arraycopy(dataBufferInt, 0, copies, 21, 16);
								System.arraycopy(copies, 5, dataBufferInt, 0, 16);
								transform(dataBufferInt);
								System.arraycopy(copies, 21, dataBufferInt, 0, 16);
							}
							// Each round gets the next counter value. The hash words are not
							// reset, so every round builds on the state left by the one before.
							messageSize++;
							int bufOff = 0;
							// Writes the five state words big-endian into the 20-byte output
							// buffer.
							for (int i2 = 0; i2 < 5; i2++) {
								int result = dataBufferInt[i2 + 82];
								int bufOff2 = bufOff + 1;
								dataBuffer[bufOff] = (byte) (result >>> 24);
								int bufOff3 = bufOff2 + 1;
								dataBuffer[bufOff2] = (byte) (result >>> 16);
								int bufOff4 = bufOff3 + 1;
								dataBuffer[bufOff3] = (byte) (result >>> 8);
								bufOff = bufOff4 + 1;
								dataBuffer[bufOff4] = (byte) result;
							}
							bufOffset = 0;
							// Takes up to 20 bytes from this round. Whatever is not taken stays in
							// dataBuffer from bufOffset onward for a later finish call.
							dataLen = 20 < (bytes.length - bitStart) ? 20 : (bytes.length - bitStart);
							if (dataLen > 0) {
								System.arraycopy(dataBuffer, 0, bytes, bitStart, dataLen);
								bitStart += dataLen;
								bufOffset += dataLen;
							}
							if (bitStart >= bytes.length) {
								return;
							}
						}
					}
				}

				/**
				 * The SHA-1 compression function over words 0-15 of the block,
				 * updating the hash state in words 82-86.
				 *
				 * @param block
				 */
				private static void transform(int[] block) {
					// SHA-1 working variables
					int a = block[82];
					int b = block[83];
					int c = block[84];
					int d = block[85];
					int e = block[86];
					// Expands words 0 to 15 into the 80-word schedule. Each new word is the XOR of
					// four earlier words, rotated left by one bit.
					for (int i = 16; i < 80; i++) {
						int t = block[i - 3] ^ block[i - 8] ^ block[i - 14] ^ block[i - 16];
						block[i] = (t >>> 31) | (t << 1);
					}
					// Four rounds of 20 steps follow, each with its own mixing function and added
					// constant. In every step a is rotated left by 5 and b left by 30.
					for (int i = 0; i < 20; i++) {
						int t = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + (e + block[i] + 1518500249);
						e = d;
						d = c;
						c = (b >>> 2) | (b << 30);
						b = a;
						a = t;
					}
					for (int i = 20; i < 40; i++) {
						int t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + (e + block[i] + 1859775393);
						e = d;
						d = c;
						c = (b >>> 2) | (b << 30);
						b = a;
						a = t;
					}
					for (int i = 40; i < 60; i++) {
						int t = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + (e + block[i] - 1894007588);
						e = d;
						d = c;
						c = (b >>> 2) | (b << 30);
						b = a;
						a = t;
					}
					for (int i = 60; i < 80; i++) {
						int t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + (e + block[i] - 899497514);
						e = d;
						d = c;
						c = (b >>> 2) | (b << 30);
						b = a;
						a = t;
					}
					// Adds the working values into the stored words, so slots 82 to 86 carry the
					// running hash across blocks and output rounds.
					block[82] += a;
					block[83] += b;
					block[84] += c;
					block[85] += d;
					block[86] += e;
				}

				/**
				 * Check if there is still input in the buffer, then updates the digest
				 * with the input from the given offset to the given last index.
				 *
				 * @param array
				 *            The byte input to update the digest.
				 * @param offset
				 *            The offset in the array to start.
				 * @param len
				 *            The index of the last byte to process.
				 */
				private static void processBytes(int[] engineState, byte[] array,
												int offset, int len) {
					// Word 81 holds the number of bytes in the current 64-byte block. Its higher
					// bits pick the word to fill and its low two bits give the bytes already in
					// that word. The count is advanced first, modulo 64. Example: 6 bytes into an
					// empty block set the count to 6, fill word 0 with bytes 0 to 3, and put bytes
					// 4 and 5 in the top half of word 1.
					int buffBytes = engineState[81] >> 2;
					int buffBits = engineState[81] & ENGINE_OP_MASK;
					engineState[81] = (engineState[81] + len - offset + 1) & 63;

					// Process any bits in the buffer
					if (buffBits != 0) {
						while (offset <= len) {
							if (buffBits >= 4) {
								break;
							}

							// Fills the partial word from its high byte down. With one byte
							// already there, the next byte goes in at shift (3 - 1) << 3 = 16.
							engineState[buffBytes] |= (array[offset] & 0xFF) << ((3
									- buffBits++) << 3);
							offset++;
						}

						// A completed word moves the index on, and a sixteenth full word triggers
						// a compression. If the input ran out first, the partial word waits for
						// later bytes.
						if (buffBits == 4) {
							buffBytes++;
							if (buffBytes == 16) {
								transform(engineState);
								buffBytes = 0;
							}
						} else if (offset > len) {
							return;
						}
					}

					// Process as much input as we can right on
					int blocks = (len - offset + 1) >> 2;
					for (int i = 0; i < blocks; i++) {
						engineState[buffBytes] = ((array[offset] & 0xFF) << 24)
								| ((array[offset + 1] & 0xFF) << 16)
								| ((array[offset + 2] & 0xFF) << 8) | (array[offset + 3] & 0xFF);
						offset += 4;
						buffBytes++;
						if (buffBytes >= 16) {
							transform(engineState);
							buffBytes = 0;
						}
					}

					// Add any remaining bytes
					int remaining = len - offset + 1;
					if (remaining != 0) {

						int tail = (array[offset] & 0xFF) << 24;
						if (remaining != 1) {

							tail |= (array[offset + 1] & 0xFF) << 16;
							if (remaining != 2) {

								tail |= (array[offset + 2] & 0xFF) << 8;
							}
						}
						engineState[buffBytes] = tail;
					}
				}
			}

		}
		
		/**
		 * Opens the database file at schema version 33, with a ManifestParser as the cursor
		 * factory. Both creation and upgrade go through migrate.
		 */
		private static class SchemaOpenHelper extends SQLiteOpenHelper {
			
			SchemaOpenHelper(Context context) {
				super(context, "virtuososdk.db", new ManifestParser(), 33);
			}
			
			@Override
			public void onCreate(SQLiteDatabase db) {
				// A new database takes the full rebuild path from version 0, which also creates
				// the salt and the seed.
				migrate(db, 0, 33);
			}
			
			@Override 
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				if(CommonUtil.Log.iLogLevel > 2)
				{
					CommonUtil.Log.d(logTag, "Upgrading database from version " + oldVersion + " to " + newVersion);
				}
				// SQLiteOpenHelper runs this inside its own transaction, so a step that throws
				// aborts the open.
				migrate(db, oldVersion, newVersion);
			}
			
			/**
			 * Migrates the schema from the old version one step at a time until the new version is reached.
			 * @param db the SQLite database handle
			 * @param oldVersion the database version to migrate
			 * @param newVersion the database version to migrate to
			 * @return the version reached
			 */
			int migrate(SQLiteDatabase db, int oldVersion, int newVersion) {

				// Version 9999 on either side wipes the file and registry tables and starts fresh.
				if ((newVersion == 9999) || (oldVersion == 9999)) {
					db.execSQL("DROP TABLE IF EXISTS " + FILE_TABLE_NAME);
					db.execSQL("DROP TABLE IF EXISTS " + REGISTRY_TABLE_NAME);
					
					// recreate the tables
					onCreate(db);
					return newVersion;
				}

				// If old version is greater than the new version then something has gone wrong
				if (oldVersion > newVersion) {
					// Throwing here aborts the open before any step runs.
					throw new RuntimeException("Invalid Upgrade - Old version cannot be greater than the new version");
				}

				// If the versions match, then no migration is needed.
				if (oldVersion == newVersion) return oldVersion;
				
				// Each case runs one or more steps and sets oldVersion to the version reached; the
				// recursive call at the end then continues from there. From 20, for example, each
				// call moves one version: 20 to 21, then 21 to 22, and so on. From 26 on, the
				// cases fall through to 33 in a single call.
				switch (oldVersion) {
				case 0:
				case 1:
				case 2:	// Recreate all tables from scratch.
						
					// Each table is dropped before it is created, so the rebuild works over
					// whatever tables an earlier version left behind. createSettingsTable and
					// createBackplaneTable drop their own tables.
					db.execSQL("DROP TABLE IF EXISTS " + FILE_TABLE_NAME);
					createFileTable(db);
					
					db.execSQL("DROP TABLE IF EXISTS " + REGISTRY_TABLE_NAME);
					createRegistryTable(db);
					
					db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE_NAME);
					createEventTable(db);
					
					db.execSQL("DROP TABLE IF EXISTS " + FEED_TABLE_NAME);
					createFeedTable(db);
					
					db.execSQL("DROP TABLE IF EXISTS "+FRAGMENT_TABLE_NAME);
					createFragmentTable(db);
					
					db.execSQL("DROP TABLE IF EXISTS "+ROOT_MANIFEST_TABLE_NAME);
					createManifestTable(db);

					db.execSQL("DROP TABLE IF EXISTS "+PROVIDER_TABLE_NAME);
					createSettingsTable(db);
					
					createBackplaneTable(db);
					createIndexes(db);
					
					// Create the salt and seed.
					DbCipher.getSalt(db);
					DbCipher.getSeed(db);
				
					oldVersion = 33;
					break;
				case 3:
					db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD addedToQueue BOOLEAN DEFAULT 0");
					db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD contentType INTEGER");
					db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD parentUuid TEXT");
					db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD completeTime INTEGER");
					

					Cursor cursor = null;
					try {
						ContentValues cv = new ContentValues();
						// Every existing file row is given contentType 1.
						cv.put("contentType", 1);
						db.update(FILE_TABLE_NAME, cv, null, null);
					}
					finally {
						if(cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
					}
						
					db.execSQL("DROP TABLE IF EXISTS "+FRAGMENT_TABLE_NAME);
					createFragmentTable(db);
					
					oldVersion = 4;
					break;
				case 4:
					db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD clientAuthority TEXT");
					
					ContentValues v = new ContentValues();
					// The value comes from the static field set in the constructor. It is written
					// into every existing file row.
					v.put("clientAuthority", clientAuthority);
					db.update(FILE_TABLE_NAME, v, null, null);
					
					oldVersion = 5;
					break;
					case 5:
						oldVersion = 6;
						break;
					case 6:
						// The event table is dropped here and created again by case 10.
						db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE_NAME);
						oldVersion = 7;
						break;
					case 7:
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD hlsFragmentCompletedCount INTEGER DEFAULT 0");
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD hlsFragmentCount INTEGER DEFAULT 0");
						oldVersion = 8;
						break;
					case 8:
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD contentState INTEGER DEFAULT 0");
						oldVersion = 9;
						break;
					case 9:
						db.execSQL("ALTER TABLE "+FRAGMENT_TABLE_NAME+" ADD contentLength INTEGER DEFAULT -1");
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD contentLength INTEGER DEFAULT -1");
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD hlsRetryCount INTEGER DEFAULT 0");
						oldVersion = 10;
						break;
					case 10:
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD bitrate INTEGER DEFAULT 0");
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD targetDuration INTEGER DEFAULT 0");
						db.execSQL("ALTER TABLE "+FRAGMENT_TABLE_NAME+" ADD duration INTEGER DEFAULT 0");
						db.execSQL("ALTER TABLE "+FRAGMENT_TABLE_NAME+" ADD enc_method TEXT");
						db.execSQL("ALTER TABLE "+FRAGMENT_TABLE_NAME+" ADD enc_fragment BOOLEAN DEFAULT 0");
						db.execSQL("ALTER TABLE "+FRAGMENT_TABLE_NAME+" ADD enc_data TEXT");
						createEventTable(db);
						
						oldVersion = 11;
						break;
					case 11:
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD firstPlayTime INTEGER DEFAULT 0");
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD startWindow INTEGER DEFAULT 0");
						// The default 9223372036854775807 is Long.MAX_VALUE.
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD endWindow INTEGER DEFAULT 9223372036854775807");
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD eap INTEGER DEFAULT -1");
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD ead INTEGER DEFAULT -1");
						oldVersion = 12;
						break;
					case 12:
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD httpStatusCode INTEGER DEFAULT 0");
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD customHeaders TEXT");
						db.execSQL("ALTER TABLE "+FRAGMENT_TABLE_NAME+" ADD httpStatusCode INTEGER DEFAULT 0");
						db.execSQL("ALTER TABLE "+FRAGMENT_TABLE_NAME+" ADD customHeaders TEXT");
						oldVersion = 13;
						break;
					case 13: // no schema change
						oldVersion = 14;
						break;
					case 14: // no schema change
						oldVersion = 15;
						break;
					case 15: // no schema change
						oldVersion = 16;
						break;
					case 16:
						db.execSQL("DROP TABLE IF EXISTS catalog");
						db.execSQL("DROP TABLE IF EXISTS catalogType");
						db.execSQL("DROP TABLE IF EXISTS network");
						oldVersion = 17;
						break;
					case 17 : // no schema change
						oldVersion = 18;
						break;

					case 18 : // no schema change
						oldVersion = 19;
						break;
					case 19 :
						if(CommonUtil.Log.iLogLevel > 1)
						{
							CommonUtil.Log.i(logTag, "creating feed table on upgrade");
						}
						// The feed table is created with its full current column set. That is why
						// cases 30 and 31 check for the feed columns before adding them.
						createFeedTable(db);
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD feedUuid TEXT");
						oldVersion = 20;
						break;

					case 20 :
						if(CommonUtil.Log.iLogLevel > 1)
						{
							CommonUtil.Log.i(logTag, "modifying file table");
						}
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD subscribed INTEGER DEFAULT 0");
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD subscription_creation_time INTEGER DEFAULT 0");
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD autoCreated INTEGER DEFAULT 0");

						db.execSQL("ALTER TABLE "+FRAGMENT_TABLE_NAME+" ADD isRaw BOOLEAN DEFAULT 0");
						db.execSQL("ALTER TABLE "+FRAGMENT_TABLE_NAME+" ADD rawTag TEXT");
						db.execSQL("ALTER TABLE "+FRAGMENT_TABLE_NAME+" ADD rawData TEXT");

						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD hlsdownloadEncryptionKeys BOOLEAN DEFAULT 1");
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD playlistType TEXT");
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD hlsVersion TEXT");
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD hlsCodecs TEXT");

						oldVersion = 21;
						break;
					case 21 :
						// Copies known registry entries into the settings and backplane tables.
						// Failures inside are logged, and the step still counts as done.
						migrateRegistryToSettings(db);
						oldVersion = 22;
						break;

					case 22:
						db.execSQL("DROP TABLE IF EXISTS " + PROVIDER_TABLE_NAME);
                        db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD removed INTEGER DEFAULT 0");

						// Move the queue stored in the registry into the file table
						migrateQueue(db);

						// IF NOT EXISTS lets this run on databases that already have some of these
						// indexes.
						createIndexes(db);
						oldVersion = 23;
						break;

					case 23:
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD audio_bitrate INTEGER");
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD manifest_string TEXT");
						oldVersion = 24;
						break;

					case 24:
						db.execSQL("ALTER TABLE "+FRAGMENT_TABLE_NAME+" ADD fileType INTEGER");
						db.execSQL("ALTER TABLE "+FRAGMENT_TABLE_NAME+" ADD fileSubtype TEXT");
						db.execSQL("ALTER TABLE "+FRAGMENT_TABLE_NAME+" ADD mimeType TEXT");

						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD hlsVideoFragmentCount INTEGER DEFAULT 0");
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD hlsVideoFragmentCompletedCount INTEGER DEFAULT 0");

						// The manifest table first appears here for databases being upgraded.
						createManifestTable(db);

						oldVersion = 25;
						break;
					case 25:
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD width INTEGER DEFAULT -1");
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD height INTEGER DEFAULT -1");
						ContentValues wh = new ContentValues();
						wh.put("width", -1);
						wh.put("height", -1);
						// Existing rows are set to -1 explicitly, matching the column defaults.
						db.update(FILE_TABLE_NAME, wh, null, null);
						oldVersion = 26;
						break;

					// From here the cases fall through with no break, so one call applies every
					// remaining step up to 33. Several steps check hasColumn first, because an
					// earlier step may have created the table with that column already, and ALTER
					// TABLE ADD fails on a duplicate. The backplane table built in case 21, for
					// example, already has backplaneMpd.
					case 26:
					case 27:
						if (!hasColumn(db, BACKPLANE_TABLE_NAME, "backplaneMpd")) {
							db.execSQL("ALTER TABLE " + BACKPLANE_TABLE_NAME + " ADD backplaneMpd INTEGER DEFAULT 100");
						}
					case 28:
						db.execSQL("ALTER TABLE "+FRAGMENT_TABLE_NAME+" ADD rawAttribs TEXT");
						db.execSQL("ALTER TABLE "+FRAGMENT_TABLE_NAME+" ADD rawId INTEGER DEFAULT 0");
						db.execSQL("ALTER TABLE "+FRAGMENT_TABLE_NAME+" ADD rawParent INTEGER DEFAULT 0");
					case 29:
						db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD subContentType INTEGER DEFAULT -1");
						// Copies contentType into the new column for content types 1 and 4.
						setSubContentTypes(db);
					case 30:
						if (!hasColumn(db, FEED_TABLE_NAME, "feedType")) {
							db.execSQL("ALTER TABLE "+FEED_TABLE_NAME+" ADD feedType TEXT");
						}
					case 31:
						if (!hasColumn(db, FEED_TABLE_NAME, "deleteItemsAfter")) {
							db.execSQL("ALTER TABLE "+FEED_TABLE_NAME+" ADD deleteItemsAfter INTEGER DEFAULT 1");
						}
						if (!hasColumn(db, FEED_TABLE_NAME, "downloadSequentially")) {
							db.execSQL("ALTER TABLE "+FEED_TABLE_NAME+" ADD downloadSequentially INTEGER DEFAULT 1");
						}
						// Sets both new feed flags to 1 on every existing feed row.
						setFeedDefaults(db);
					case 32:
						// Logs the registry names before re-encryption, with the values masked.
						dumpRegistry(db);
						// Runs after the seed and salt steps above and uses both; its failures are
						// logged and do not stop the move to 33.
						reencryptInsecureKeys(db);
						oldVersion = 33;
						break;
					default:
						break;
				}

				// For versions 0 to 32 each call moves at least one step forward; the recursion
				// ends once oldVersion equals newVersion.
				return migrate(db, oldVersion, newVersion);
			}
			
			/**
			 * The current layout of the fragment table, including the columns the ALTER steps add.
			 * A rebuilt database and an upgraded one therefore end with the same fragment columns.
			 */
			private void createFragmentTable(SQLiteDatabase db) {
				if(CommonUtil.Log.iLogLevel > 2)
				{
					CommonUtil.Log.d(logTag, "Creating fragment table");
				}
				db.execSQL("CREATE TABLE " + FRAGMENT_TABLE_NAME + " ("
						 + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				         + "parentUuid TEXT,"
				         + "assetUrl TEXT,"
				         + "expectedSize INTEGER," 
				         + "currentSize INTEGER,"
				         + "filePath TEXT,"
				         + "errorType INTEGER,"
				         + "creationTime INTEGER,"
				         + "modifyTime INTEGER,"
				         + "completeTime INTEGER,"
				         + "duration INTEGER DEFAULT 0,"
				         + "enc_fragment BOOLEAN DEFAULT 0,"
				         + "enc_method TEXT,"
				         + "enc_data TEXT,"
				         + "httpStatusCode INTEGER DEFAULT 0,"
				         + "customHeaders TEXT,"
				         + "pending BOOLEAN DEFAULT 1,"
				         + "contentLength INTEGER DEFAULT -1,"
						 + "isRaw BOOLEAN DEFAULT 0,"
						 + "rawTag TEXT,"
						 + "rawData TEXT,"
						 + "fileType INTEGER DEFAULT 0,"
						 + "mimeType TEXT,"
						 + "fileSubtype TEXT,"
						 + "rawAttribs TEXT,"
						 + "rawId INTEGER DEFAULT 0,"
				         + "rawParent INTEGER DEFAULT 0);");
			}
		
			
			/**
			 * Manifest lines, keyed by uuid, with language, type and sub-folder.
			 */
			private void createManifestTable(SQLiteDatabase db) {
				if(CommonUtil.Log.iLogLevel > 2)
				{
					CommonUtil.Log.d(logTag, "Creating root Manifest table");
				}
				db.execSQL("CREATE TABLE " + ROOT_MANIFEST_TABLE_NAME + " ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "uuid TEXT,"
						+ "line TEXT,"
						+ "lang TEXT,"
						+ "type INTEGER,"
						+ "sub_folder TEXT);");
			}
			
			/**
			 * uuid is UNIQUE, so inserting a duplicate uuid fails. New rows start at queuePosition
			 * Integer.MAX_VALUE, the same value migrateQueue gives files outside the pending
			 * queue.
			 */
			void createFileTable(SQLiteDatabase db) {
				if(CommonUtil.Log.iLogLevel > 2)
				{
					CommonUtil.Log.d(logTag, "Creating file table");
				}
				db.execSQL("CREATE TABLE " + FILE_TABLE_NAME + " ("
				         + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				         + "uuid TEXT UNIQUE,"
				         + "parentUuid TEXT,"
						 + "feedUuid TEXT,"
				         + "assetUrl TEXT,"
						 + "description TEXT,"
				         + "expectedSize INTEGER DEFAULT -1,"
						 + "contentLength INTEGER DEFAULT -1,"
				         + "currentSize INTEGER,"
				         + "filePath TEXT,"
				         + "errorType INTEGER,"
				         + "assetId TEXT,"
				         + "mimeType TEXT,"
				         + "errorCount INTEGER,"
				         + "creationTime INTEGER,"
				         + "modifyTime INTEGER,"
				         + "completeTime INTEGER,"
				         + "pending BOOLEAN DEFAULT 1,"
				         + "addedToQueue BOOLEAN DEFAULT 0,"
				         + "clientAuthority TEXT,"
						 + "hlsFragmentCompletedCount INTEGER DEFAULT 0,"
						 + "hlsVideoFragmentCompletedCount INTEGER DEFAULT 0,"
						 + "hlsFragmentCount INTEGER DEFAULT 0,"
						 + "hlsVideoFragmentCount INTEGER DEFAULT 0,"
						 + "bitrate INTEGER DEFAULT 0,"
						 + "audio_bitrate INTEGER DEFAULT 0,"
						 + "targetDuration INTEGER DEFAULT 0,"
						 + "manifest_string TEXT,"
						 + "hlsdownloadEncryptionKeys BOOLEAN DEFAULT 1,"
						 + "hlsVersion TEXT,"
						 + "playlistType TEXT,"
						 + "hlsCodecs TEXT,"
						 + "contentType INTEGER,"
						 + "subContentType INTEGER DEFAULT -1,"
						 + "width INTEGER DEFAULT -1,"
						 + "height INTEGER DEFAULT -1,"
				         + "contentState INTEGER DEFAULT 0,"
				         + "firstPlayTime INTEGER DEFAULT 0,"
				         + "startWindow INTEGER DEFAULT 0,"
				         + "endWindow INTEGER DEFAULT 9223372036854775807,"
				         + "eap INTEGER DEFAULT -1,"
				         + "ead INTEGER DEFAULT -1,"
				         + "httpStatusCode INTEGER DEFAULT 0,"
				         + "customHeaders TEXT,"
				         + "hlsRetryCount INTEGER DEFAULT 0,"
						 + "subscribed BOOLEAN DEFAULT 0,"
						 + "subscription_creation_time INTEGER DEFAULT 0,"
						 + "removed INTEGER DEFAULT 0,"
						+ "queuePosition INTEGER DEFAULT " + Integer.MAX_VALUE + ","
						 + "autoCreated BOOLEAN DEFAULT 0 );");
			}
			
			/**
			 * name is UNIQUE, so inserting a name that already exists fails. getSeed and getSalt
			 * only insert after finding no row with that name.
			 */
			void createRegistryTable(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + REGISTRY_TABLE_NAME + " ("
				         + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				         + "name TEXT UNIQUE,"
				         + "value TEXT );");
			}

			/**
			 * Drops the table first, so both the rebuild path and migrateRegistryToSettings can
			 * call it whether or not the table exists.
			 */
			void createSettingsTable(SQLiteDatabase db) {
				db.execSQL("DROP TABLE IF EXISTS "+SETTINGS_TABLE_NAME);

				db.execSQL("CREATE TABLE " + SETTINGS_TABLE_NAME + " ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "batteryThreshold INTEGER,"
						+ "cellQuota INTEGER,"
						+ "cellQuotaStart INTEGER,"
						+ "destinationPath TEXT,"
						+ "httpHeaders TEXT,"
						+ "headroom INTEGER,"
						+ "httpConnTimeout INTEGER,"
						+ "httpSocketTimeout INTEGER,"
						+ "maxStorage INTEGER,"
						+ "progressUpdatePercent INTEGER,"
						+ "progressUpdateSegment INTEGER,"
						+ "progressUpdateTime INTEGER,"
						+ "subsCanDelete BOOLEAN DEFAULT 0,"
						+ "subsMaxBitrate INTEGER,"
						+ "subsMaxEpisodes INTEGER,"
						+ "throttleDownload INTEGER DEFAULT 1 );");
			}

			/**
			 * Drops the table first, for the same reason as createSettingsTable.
			 */
			void createBackplaneTable(SQLiteDatabase db) {
				db.execSQL("DROP TABLE IF EXISTS "+BACKPLANE_TABLE_NAME);
				db.execSQL("CREATE TABLE " + BACKPLANE_TABLE_NAME + " ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "backplaneMdd INTEGER,"
						+ "backplaneMoff INTEGER,"
						+ "backplaneEap INTEGER,"
						+ "backplaneEad INTEGER,"
						+ "backplaneUsedMdd INTEGER,"
						+ "download_enabled BOOLEAN DEFAULT 0,"
						+ "backplaneDevice TEXT,"
						+ "backplaneExternalDevice TEXT,"
						+ "backplaneUser TEXT,"
						+ "backplaneNickname TEXT,"
						+ "propertyRegId TEXT,"
						+ "registration_status INTEGER,"
						+ "last_authentication INTEGER,"
						+ "publicKey TEXT,"
						+ "privateKey TEXT,"
						+ "backplaneUrl TEXT,"
						+ "propertySenderId TEXT,"
						+ "disabled BOOLEAN DEFAULT 0,"
						+ "propertyAppVersion INTEGER DEFAULT -1,"
						+ "backplaneMpd INTEGER DEFAULT 100);");
			}

			/**
			 * No drop here; case 0 drops the event table first, and case 10 runs after case 6 has
			 * dropped it.
			 */
			void createEventTable(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + EVENT_TABLE_NAME + " ("
				         + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				         + "timeStamp INTEGER DEFAULT 0,"
				         + "eventName TEXT,"
				         + "assetId TEXT,"
				         + "stringData TEXT,"
				         + "numericData INTEGER,"
				         + "hasNumericData INTEGER,"
				         + "bearer TEXT,"
				         + "provider TEXT,"
				         + "custom INTEGER);");
			}

			/**
			 * The column name udpateTime is used exactly as written here, so queries must use the
			 * same spelling.
			 */
			void createFeedTable(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + FEED_TABLE_NAME + " ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "feedUuid TEXT,"
						+ "feedType TEXT,"
						+ "creationTime INTEGER DEFAULT 0,"
						+ "udpateTime INTEGER DEFAULT 0,"
						+ "deleteItemsAfter INTEGER DEFAULT 1,"
						+ "downloadSequentially INTEGER DEFAULT 1,"
						+ "bitRate INTEGER DEFAULT -1,"
						+ "deleteItems INTEGER DEFAULT -1,"
						+ "maxItems INTEGER DEFAULT -1,"
						+ "pendingItems INTEGER DEFAULT 0);");
			}

			/**
			 * Indexes on the file table columns used for lookups and ordering, a unique index on
			 * registry names, and lookups of fragments and feeds by their parent or feed id.
			 */
			void createIndexes(SQLiteDatabase db) {
				db.execSQL("CREATE INDEX IF NOT EXISTS "+"FileTable_FeedUuid_idx"+" ON "+FILE_TABLE_NAME+"(feedUuid);");
				db.execSQL("CREATE INDEX IF NOT EXISTS "+"FileTable_Uuid_idx"+" ON "+FILE_TABLE_NAME+"(uuid);");
				db.execSQL("CREATE INDEX IF NOT EXISTS "+"FileTable_AssetId_idx"+" ON "+FILE_TABLE_NAME+"(assetId);");
				db.execSQL("CREATE INDEX IF NOT EXISTS "+"FileTable_creation_idx"+" ON "+FILE_TABLE_NAME+"(creationTime);");
				db.execSQL("CREATE INDEX IF NOT EXISTS "+"FileTable_modification_idx"+" ON "+FILE_TABLE_NAME+"(modifyTime);");
				db.execSQL("CREATE INDEX IF NOT EXISTS "+"FileTable_completed_idx"+" ON "+FILE_TABLE_NAME+"(completeTime);");
				//--- Registry table
				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "+"RegistryTable_name_idx"+" ON "+REGISTRY_TABLE_NAME+"(name);");
				//--- Fragment table
				db.execSQL("CREATE INDEX IF NOT EXISTS "+"FragmentTable_parentUuid_idx"+" ON "+FRAGMENT_TABLE_NAME+"(parentUuid);");
				//--- Feed Table
				db.execSQL("CREATE INDEX IF NOT EXISTS "+"FeedTable_FeedUuid_idx"+" ON "+FEED_TABLE_NAME+"(feedUuid);");
			}

			/**
			 * Builds fresh settings and backplane tables from registry rows, fills defaults for
			 * any value not found, and inserts one row into each table. The backplane row is
			 * inserted only when pairing data is present.
			 */
			void migrateRegistryToSettings(SQLiteDatabase db) {
				createSettingsTable(db);
				createBackplaneTable(db);
				// These names are bound to the name=? placeholders in order. The branches below
				// also compare against them by index, so reordering this array changes which
				// column each value lands in.
				String settings[] = {
						"client_configuration_socket_to",
						"client_configuration_segment_rate",
						"default_configuration_segment_rate",
						"client_configuration_conn_to",
						"client_configuration_headers",

						"destination_path",
						"max_storage",
						"headroom",
						"cell_data_quota",
						"battery_threshold",

						"headroom_override",
						"max_storage_override",
						"cell_data_quota_override",
						"battery_threshold_override",
						"destination_path_override",
						"cell_quota_start_date",

						"throttle_download",

						"backplaneMdd",
						"backplaneMoff",
						"backplaneEap",
						"backplaneEad",
						"download_enabled",
						"backplaneUsedMdd",
						"backplaneDevice",
						"backplaneExternalDevice",
						"backplaneUser",
						"backplaneNickname",
						"propertyRegId",
						"registration_status",
						"last_authentication",
						"publicKey",
						"privateKey",
						"backplaneUrl",
						"disabled",
						"propertyAppVersion",
						"propertySenderId",

						"sdkfeatureflags",
				};

				ContentValues cv = new ContentValues();
				ContentValues bv = new ContentValues();
				Cursor cursor = null;

				try {
					// Returns only the registry rows whose name is in the list.
					cursor = db.query(REGISTRY_TABLE_NAME,
							new String[] {"name", "value"},
							"name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? " +
									"OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? " +
									"OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? " +
									"OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? " +
									"OR name=? OR name=? OR name=? " +
									"OR name=?",
							settings, null, null, null);

					if (cursor != null) {
						cursor.moveToFirst();
						while (cursor.isAfterLast() == false) {
							// Each row is matched by name, ignoring case, against one entry of the
							// array. A value that fails to parse is logged and skipped, so its
							// default is used later.
							if (cursor.getString(0).equalsIgnoreCase(settings[0])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "CLIENT_CONFIGURED_SOCKET_TIMEOUT: " + cursor.getString(1));
									}
									cv.put("httpSocketTimeout", Integer.parseInt(cursor.getString(1)));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "CLIENT_CONFIGURED_SOCKET_TIMEOUT");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[1])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "CLIENT_CONFIGURED_SEGMENT_RATE: " + cursor.getString(1));
									}
									cv.put("progressUpdateSegment", Integer.parseInt(cursor.getString(1)));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "CLIENT_CONFIGURED_SEGMENT_RATE");
									}
								}
							} else if (!cv.containsKey("progressUpdateSegment") && cursor.getString(0).equalsIgnoreCase(settings[2])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "DEFAULT_CONFIGURED_SEGMENT_RATE: " + cursor.getString(1));
									}
									cv.put("progressUpdateSegment", Integer.parseInt(cursor.getString(1)));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "DEFAULT_CONFIGURED_SEGMENT_RATE");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[3])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "CLIENT_CONFIGURED_CONNECTION_TIMEOUT: " + cursor.getString(1));
									}
									cv.put("httpConnTimeout", Integer.parseInt(cursor.getString(1)));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "CLIENT_CONFIGURED_CONNECTION_TIMEOUT");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[4])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "CLIENT_CONFIGURED_HEADERS: " + cursor.getString(1));
									}
									cv.put("httpHeaders", cursor.getString(1));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "CLIENT_CONFIGURED_HEADERS");
									}
								}
							} else if (!cv.containsKey("destinationPath") && cursor.getString(0).equalsIgnoreCase(settings[5])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "EXTRA_DESTINATION_PATH: " + cursor.getString(1));
									}
									cv.put("destinationPath", cursor.getString(1));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "EXTRA_DESTINATION_PATH");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[14])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "EXTRA_OVERRIDDEN_DESTINATION_PATH: " + cursor.getString(1));
									}
									cv.put("destinationPath", cursor.getString(1));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "EXTRA_OVERRIDDEN_DESTINATION_PATH");
									}
								}
							} else if (!cv.containsKey("maxStorage") && cursor.getString(0).equalsIgnoreCase(settings[6])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "EXTRA_MAX_STORAGE: " + cursor.getString(1));
									}
									cv.put("maxStorage", CommonUtil.toMbytes(Double.parseDouble(cursor.getString(1))));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "EXTRA_MAX_STORAGE");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[11])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "EXTRA_OVERRIDDEN_MAX_STORAGE: " + cursor.getString(1));
									}
									cv.put("maxStorage", (long) CommonUtil.toMbytes(Double.parseDouble(cursor.getString(1))));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "EXTRA_OVERRIDDEN_MAX_STORAGE");
									}
								}
							} else if (!cv.containsKey("headroom") && cursor.getString(0).equalsIgnoreCase(settings[7])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "EXTRA_HEADROOM: " + cursor.getString(1));
									}
									cv.put("headroom", (long) CommonUtil.toMbytes(Double.parseDouble(cursor.getString(1))));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "EXTRA_HEADROOM");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[10])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "EXTRA_OVERRIDDEN_HEADROOM: " + cursor.getString(1));
									}
									cv.put("headroom", (long) CommonUtil.toMbytes(Double.parseDouble(cursor.getString(1))));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "EXTRA_OVERRIDDEN_HEADROOM");
									}
								}
							} else if (!cv.containsKey("cellQuota") && cursor.getString(0).equalsIgnoreCase(settings[8])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "EXTRA_CELL_QUOTA: " + cursor.getString(1));
									}
									cv.put("cellQuota", (long) CommonUtil.toMbytes(Double.parseDouble(cursor.getString(1))));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "EXTRA_CELL_QUOTA");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[12])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "EXTRA_OVERRIDDEN_CELL_QUOTA: " + cursor.getString(1));
									}
									cv.put("cellQuota", (long) CommonUtil.toMbytes(Double.parseDouble(cursor.getString(1))));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "EXTRA_OVERRIDDEN_CELL_QUOTA");
									}
								}
							} else if (!cv.containsKey("batteryThreshold") && cursor.getString(0).equalsIgnoreCase(settings[9])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "EXTRA_BATTERY_THRESHOLD: " + cursor.getString(1));
									}
									// Stored as a whole percentage: "0.5" becomes 50.
									cv.put("batteryThreshold", (int) (Double.parseDouble(cursor.getString(1)) * 100));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "EXTRA_BATTERY_THRESHOLD");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[13])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "EXTRA_OVERRIDDEN_BATTERY_THRESHOLD: " + cursor.getString(1));
									}
									cv.put("batteryThreshold", (int) (Double.parseDouble(cursor.getString(1)) * 100));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "EXTRA_OVERRIDDEN_BATTERY_THRESHOLD");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[15])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "CELL_QUOTA_START: " + cursor.getString(1));
									}
									// Parsed as a long, with no conversion.
									cv.put("cellQuotaStart", Long.parseLong(cursor.getString(1)));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "CELL_QUOTA_START");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[16])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "THROTTLE_DOWNLOAD: " + cursor.getString(1));
									}
									cv.put("throttleDownload", Integer.parseInt(cursor.getString(1)));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "THROTTLE_DOWNLOAD");
									}
								}
							}

							//backplane
							else if (cursor.getString(0).equalsIgnoreCase(settings[17])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "MDD: " + cursor.getString(1));
									}
									bv.put("backplaneMdd", Long.parseLong(cursor.getString(1)));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "MDD");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[18])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "MOFF: " + cursor.getString(1));
									}
									bv.put("backplaneMoff", Long.parseLong(cursor.getString(1)));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "MOFF");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[19])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "EAP: " + cursor.getString(1));
									}
									bv.put("backplaneEap", Long.parseLong(cursor.getString(1)));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "EAP");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[20])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "EAD: " + cursor.getString(1));
									}
									bv.put("backplaneEad", Long.parseLong(cursor.getString(1)));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "EAD");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[21])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "DEVICE_IS_DOWNLOAD_ENABLED: " + cursor.getString(1));
									}
									// True only for the text "1"; any other number gives false.
									bv.put("download_enabled", Integer.parseInt(cursor.getString(1)) == 1);
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "DEVICE_IS_DOWNLOAD_ENABLED");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[22])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "USED_DOWNLOAD_ENABLED_DEVICE_QUOTA: " + cursor.getString(1));
									}
									bv.put("backplaneUsedMdd", Integer.parseInt(cursor.getString(1)));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "USED_DOWNLOAD_ENABLED_DEVICE_QUOTA");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[23])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "DEVICE_ID: " + cursor.getString(1));
									}
									bv.put("backplaneDevice", cursor.getString(1));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "DEVICE_ID");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[24])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "DEVICE_ID_EXTERNAL: " + cursor.getString(1));
									}
									bv.put("backplaneExternalDevice", cursor.getString(1));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "DEVICE_ID_EXTERNAL");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[25])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "DEVICE_USER_ID: " + cursor.getString(1));
									}
									bv.put("backplaneUser", cursor.getString(1));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "DEVICE_USER_ID");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[27])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "DEVICE_NOTIFICATION_TOKEN: " + cursor.getString(1));
									}
									bv.put("propertyRegId", cursor.getString(1));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "DEVICE_NOTIFICATION_TOKEN");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[26])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "DEVICE_NICKAME: " + cursor.getString(1));
									}
									bv.put("backplaneNickname", cursor.getString(1));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "DEVICE_NICKAME");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[28])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "AUTHENTICATION_STATUS: " + cursor.getString(1));
									}
									bv.put("registration_status", Integer.parseInt(cursor.getString(1)));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "AUTHENTICATION_STATUS");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[29])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "LAST_AUTHENTICATION: " + cursor.getString(1));
									}
									bv.put("last_authentication", Long.parseLong(cursor.getString(1)));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "LAST_AUTHENTICATION");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[30])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "PUBLIC_KEY: " + cursor.getString(1));
									}
									bv.put("publicKey", cursor.getString(1));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "PUBLIC_KEY");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[31])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "PRIVATE_KEY: [hidden]");
									}
									bv.put("privateKey", cursor.getString(1));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "PRIVATE_KEY");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[32])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "BASE_URL: " + cursor.getString(1));
									}
									bv.put("backplaneUrl", cursor.getString(1));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "BASE_URL");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[34])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "APPLICATION_VERSION: " + cursor.getString(1));
									}
									bv.put("propertyAppVersion", Integer.parseInt(cursor.getString(1)));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "APPLICATION_VERSION");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[35])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "GCM_SENDER_ID: " + cursor.getString(1));
									}
									bv.put("propertySenderId", cursor.getString(1));
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "GCM_SENDER_ID");
									}
								}
							} else if (cursor.getString(0).equalsIgnoreCase(settings[36])) {
								try {
									if (CommonUtil.Log.iLogLevel > 2) {
										CommonUtil.Log.d(logTag, "SDK_FEATURE_FLAGS to BACKPLANE_DISABLED: " + cursor.getString(1));
									}
									// Only the low bit of the flag value is kept: "3" gives true
									// and "2" gives false.
									bv.put("disabled", (Integer.parseInt(cursor.getString(1)) & 1) == 1);
								} catch (Exception e) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.e(logTag, "SDK_FEATURE_FLAGS to BACKPLANE_DISABLED");
									}
								}
							}

							cursor.moveToNext();
						}
					}

					// Each setting missing after the scan gets a default. The quota start defaults
					// to the current time in whole seconds.
					if (!cv.containsKey("cellQuotaStart")) {
						if (CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, "CELL_QUOTA_START: setting default");
						}
						cv.put("cellQuotaStart", new Date().getTime() / 1000);
					}

					if (!cv.containsKey("maxStorage")) {
						if (CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, "MAX_STORAGE: setting default");
						}
						cv.put("maxStorage", 100L);
					}

					if (!cv.containsKey("batteryThreshold")) {
						if (CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, "BATTERY_THRESHOLD: setting default");
						}
						cv.put("batteryThreshold", 100);
					}

					if (!cv.containsKey("cellQuota")) {
						if (CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, "CELL_DATA_QUOTA: setting default");
						}
						cv.put("cellQuota", 0L);
					}

					if (!cv.containsKey("destinationPath")) {
						if (CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, "DESTINATION_PATH: setting default");
						}
						cv.put("destinationPath", "/");
					}

					if (!cv.containsKey("headroom")) {
						if (CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, "HEADROOM: setting default");
						}
						cv.put("headroom", 100L);
					}

					if (!cv.containsKey("progressUpdateSegment")) {
						if (CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, "PROGRESS_UPDATE_SEGMENT: setting default");
						}
						cv.put("progressUpdateSegment", 10);
					}

					if (!cv.containsKey("progressUpdateTime")) {
						if (CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, "PROGRESS_UPDATE_TIME: setting default");
						}
						cv.put("progressUpdateTime", 5 * 1000L);
					}

					if (!cv.containsKey("progressUpdatePercent")) {
						if (CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, "PROGRESS_UPDATE_PERCENT: setting default");
						}
						cv.put("progressUpdatePercent", 1);
					}

					if (!cv.containsKey("httpSocketTimeout")) {
						if (CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, "HTTP_SOCKET_TIMEOUT: setting default");
						}
						cv.put("httpSocketTimeout", 30 * 1000);
					}

					if (!cv.containsKey("httpConnTimeout")) {
						if (CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, "HTTP_CONNECTION_TIMEOUT: setting default");
						}
						cv.put("httpConnTimeout", 60 * 1000);
					}

					if (!cv.containsKey("subsCanDelete")) {
						if (CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, "SUBSCRIPTIONS_CAN_AUTO_DELETE: setting default");
						}
						cv.put("subsCanDelete", 1);
					}

					if (!cv.containsKey("subsMaxEpisodes")) {
						if (CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, "SUBSCRIPTIONS_MAX_EPISODES: setting default");
						}
						cv.put("subsMaxEpisodes", Integer.MAX_VALUE);
					}

					if (!cv.containsKey("subsMaxBitrate")) {
						if (CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, "SUBSCRIPTIONS_MAX_BITRATE: setting default");
						}
						cv.put("subsMaxBitrate", -1);
					}

					if (!cv.containsKey("throttleDownload")) {
						if (CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, "THROTTLE_DOWNLOAD: setting default");
						}
						cv.put("throttleDownload", 1);
					}

					if (CommonUtil.Log.iLogLevel > 2) {
						CommonUtil.Log.d(logTag, "Settings migration: " + cv);
					}

					// httpHeaders is the null-column hint for an empty insert. A failed insert
					// returns -1 and is only logged.
					if (db.insert(SETTINGS_TABLE_NAME, "httpHeaders", cv) == -1) {
						if (CommonUtil.Log.iLogLevel > 0) {
							CommonUtil.Log.e(logTag, "Problem inserting while migrating registry to settings");
						}
					}

					// A backplane row is written only when all four of these values were found;
					// otherwise no backplane row is created.
					boolean paired = bv.containsKey("publicKey") && bv.containsKey("privateKey") &&
							bv.containsKey("backplaneUser") && bv.containsKey("backplaneDevice");

					if (paired) {
						String device = bv.getAsString("backplaneDevice");

						if (!bv.containsKey("backplaneMdd")) {
							bv.put("backplaneMdd", 0);
						}

						if (!bv.containsKey("backplaneMoff")) {
							bv.put("backplaneMoff", 0L);
						}

						if (!bv.containsKey("backplaneEap")) {
							bv.put("backplaneEap", Long.MAX_VALUE);
						}

						if (!bv.containsKey("backplaneEad")) {
							bv.put("backplaneEad", Long.MAX_VALUE);
						}

						if (!bv.containsKey("download_enabled")) {
							bv.put("download_enabled", 0);
						}

						if (!bv.containsKey("backplaneUsedMdd")) {
							bv.put("backplaneUsedMdd", 0);
						}

						if (!bv.containsKey("backplaneNickname")) {
							// Without a stored nickname, the device value is used as the nickname.
							bv.put("backplaneNickname", device);
						}

						if (!bv.containsKey("backplaneExternalDevice")) {
							bv.putNull("backplaneExternalDevice");
						}

						if (!bv.containsKey("propertyRegId")) {
							bv.putNull("propertyRegId");
						}

						if (!bv.containsKey("registration_status")) {
							bv.put("registration_status", 0);
						}

						if (!bv.containsKey("last_authentication")) {
							bv.put("last_authentication", -1L);
						}

						if (!bv.containsKey("backplaneUrl")) {
							bv.putNull("backplaneUrl");
						}

						if (!bv.containsKey("disabled")) {
							bv.put("disabled", 0);
						}

						if (!bv.containsKey("propertyAppVersion")) {
							bv.put("propertyAppVersion", -1);
						}

						if (!bv.containsKey("propertySenderId")) {
							bv.putNull("propertySenderId");
						}

						// A failed insert returns -1 and is only logged.
						if (db.insert(BACKPLANE_TABLE_NAME, "propertyRegId", bv) == -1) {
							if (CommonUtil.Log.iLogLevel > 0) {
								CommonUtil.Log.e(logTag, "Problem inserting while migrating registry to backplane");
							}
						}
					} else {
						if (CommonUtil.Log.iLogLevel > 0) {
							CommonUtil.Log.w(logTag, "Not migrating backplane");
						}
					}
				} catch (Exception e) {
					if (CommonUtil.Log.iLogLevel > 0) {
						CommonUtil.Log.e(logTag, "Problem migrating registry", e);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			/**
			 * With no where clause, every feed row is updated. The empty argument array binds
			 * nothing.
			 */
			void setFeedDefaults(SQLiteDatabase db) {
				ContentValues cv = new ContentValues();
				cv.put("deleteItemsAfter", 1);
				cv.put("downloadSequentially", 1);
				db.update(FEED_TABLE_NAME, cv, null, new String[0]);
			}

			/**
			 * Rows with contentType 4 get subContentType 4 and rows with 1 get 1. All other rows
			 * keep the column default of -1.
			 */
			void setSubContentTypes(SQLiteDatabase db) {
				ContentValues cv = new ContentValues();
				cv.put("subContentType", 4);
				db.update(FILE_TABLE_NAME, cv, "contentType=?", new String[] {"4"});

				cv = new ContentValues();
				cv.put("subContentType", 1);
				db.update(FILE_TABLE_NAME, cv, "contentType=?", new String[] {"1"});
			}

			/**
			 * LIMIT 0 returns no rows but still reports the column names, so the check reads only
			 * the table layout. The cursor is closed on every path.
			 */
			private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
				Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
				try {
					return c.getColumnIndex(column) != -1;
				} finally {
					c.close();
				}
			}

			/**
			 * Logs the registry column names, then each row. The value column is printed as
			 * "[hidden]".
			 */
			void dumpRegistry(SQLiteDatabase db) {
				Cursor c = null;
				try {
					if(CommonUtil.Log.iLogLevel > 2) {
						CommonUtil.Log.d(logTag, "REGISTRY dump");
					}
					c = db.query(REGISTRY_TABLE_NAME, null, null, null, null, null, null);
					if(c != null)  {
						StringBuilder sb = new StringBuilder();
						for(String columnName : c.getColumnNames()) {
							sb.append(columnName).append("\t");
						}
						if(CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, sb.toString());
						}

						while(c.moveToNext()) {
							sb = new StringBuilder();
							for(int i = 0; i < c.getColumnCount(); ++i) {
								String data = "value".equals(c.getColumnName(i)) ? "[hidden]" : c.getString(i);
								sb.append((!TextUtils.isEmpty(data) ? data : "null")).append("\t");
							}

							if(CommonUtil.Log.iLogLevel > 2) {
								CommonUtil.Log.d(logTag, sb.toString());
							}
						}
					}

				} catch(Exception e) {
					CommonUtil.Log.e(logTag, "problem dumping registry.");
				} finally {
					if(c != null && !c.isClosed()) {
						c.close();
					}
				}
			}

			/**
			 * For every fragment marked enc_fragment=1: a pending fragment has its file deleted; a
			 * completed fragment has its file re-encrypted from the Sha1Digest key to the PBKDF2
			 * key, with currentSize updated when the size changes. Then every pending encrypted
			 * fragment gets currentSize 0.
			 */
			void reencryptInsecureKeys(SQLiteDatabase db) {
				CommonUtil.Log.d(logTag, "reencryptInsecureKeys");
				String seed = DbCipher.getSeed(db);
				byte[] salt = DbCipher.getSalt(db);

				CommonUtil.Log.d(logTag, "reencryptInsecureKeys salt length is: " + salt.length);
				// Without a seed no key can be made, so nothing is re-encrypted and only an error
				// is logged.
				if(!TextUtils.isEmpty(seed)) {
					Cursor c = null;

					try {
						// Only encrypted fragments are read, along with their paths and pending
						// flags.
						c = db.query(FRAGMENT_TABLE_NAME, new String[] {"_id",  "filePath", "pending"}, "enc_fragment=1", null, null, null, null);

						int pendingCount = 0;
						int fileCount = 0;

						if(c != null && c.moveToFirst()) {
							int pathColumn = c.getColumnIndex("filePath");
							int pendColumn = c.getColumnIndex("pending");
							int idColumn = c.getColumnIndex("_id");

							do {
								String path = c.getString(pathColumn);
								boolean pending = c.getInt(pendColumn) == 1;
								if(pending) {
									pendingCount++;
								}


								if (!TextUtils.isEmpty(path)) {
									File f = new File(path);
									if (f.exists()) {
										// A pending fragment's partial file is deleted rather than
										// re-encrypted; its currentSize is reset after the loop.
										if(pending) {
											f.delete();
											fileCount++;
										}
										else {
											long existingSize = f.length();
											// A result of 0 means the file was not replaced and
											// its row is left as it was.
											long sz = DbCipher.reencryptFile(seed, f, salt);

											if(sz > 0) {
												CommonUtil.Log.d(logTag, "reencrypted.");

												// The database row is touched only when the
												// encrypted size differs from the old file size.
												if(existingSize != sz) {
													CommonUtil.Log.d(logTag, "updating size.");
													ContentValues cv = new ContentValues();
													cv.put("currentSize", sz);

													// The id is a number read from the cursor, so it is
													// appended to the where clause directly.
													if(db.update(FRAGMENT_TABLE_NAME, cv, "_id=" + c.getLong(idColumn), null) > 0) {
														CommonUtil.Log.d(logTag, "updated okay.");
													}
													else {
														CommonUtil.Log.w(logTag, "updated not okay.");
													}
												}
											}
											else {
												CommonUtil.Log.e(logTag, "reencrypt failed for " + path);
											}
										}

									}
								} else {
									CommonUtil.Log.w(logTag, "encryption file " + path + " not found");
								}

							} while(c.moveToNext());
						} else {
							CommonUtil.Log.w(logTag, "Did not retreive any encrypted segments.");
						}

						// Resetting segments pending encryption.
						ContentValues cv = new ContentValues();
						// Rows whose files were deleted above restart from zero bytes.
						cv.put("currentSize", 0);
						int encCount = db.update(FRAGMENT_TABLE_NAME, cv, "pending=1 AND enc_fragment=1", null);

						CommonUtil.Log.d(logTag, "reset " + encCount + " pending encryptions : tracked [ presets: " + pendingCount + ", presets_file: " + fileCount);

					} catch (Throwable e) {
						CommonUtil.Log.e(logTag, "reencryption failed with Exception " + e.getClass().getSimpleName() + " : " + e.getMessage());
					} finally {
						if(c != null && !c.isClosed()) {
							c.close();
						}
					}
				}
				else {
					CommonUtil.Log.e(logTag, "cannot perform reencryption. No access to vs");
				}
			}
			
			/**
			 * Adds a 'queuePosition' column to the 'file' table, sets every file to
			 * Integer.MAX_VALUE and then assigns positions from the 'pendingQueue'
			 * entry of the registry.
			 * @param db
			 */
			void migrateQueue(SQLiteDatabase db) {
				// Adds the queuePosition column, logs the registry, sets every file to
				// Integer.MAX_VALUE, then numbers the files listed in the registry entry
				// "pendingQueue" by their place in that list. Finally it logs the whole file
				// table.
				Cursor c = null;
				CommonUtil.Log.i(logTag, "queue migration");

				//add queue_position column
				db.execSQL("ALTER TABLE "+FILE_TABLE_NAME+" ADD queuePosition INTEGER DEFAULT " + Integer.MAX_VALUE);

				try {
					if(CommonUtil.Log.iLogLevel > 2) {
						CommonUtil.Log.d(logTag, "REGISTRY dump");
					}
					// Logs each registry row in full, values included.
					c = db.query(REGISTRY_TABLE_NAME, null, null, null, null, null, null);
					if(c != null)  {
						StringBuilder sb = new StringBuilder();
						for(String columnName : c.getColumnNames()) {
							sb.append(columnName).append("\t");
						}
						if(CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, sb.toString());
						}

						while(c.moveToNext()) {
							sb = new StringBuilder();
							for(int i = 0; i < c.getColumnCount(); ++i) {
								String data = c.getString(i);
								sb.append((!TextUtils.isEmpty(data) ? data : "null")).append("\t");
							}

							if(CommonUtil.Log.iLogLevel > 2) {
								CommonUtil.Log.d(logTag, sb.toString());
							}
						}
					}
				} finally {
					if(c != null && !c.isClosed()) {
						c.close();
					}
				}

				try {
					//create temporary pre-order queue
					ContentValues cv = new ContentValues();
					cv.put("queuePosition", Integer.MAX_VALUE);
					// Every file is reset first, so a file missing from the stored queue ends at
					// Integer.MAX_VALUE.
					db.update(FILE_TABLE_NAME, cv, null, null);

					// get registry table
					c = db.query(REGISTRY_TABLE_NAME, new String[]{"name", "value"}, "name=? OR name=? ",
							new String[]{"pendingQueue", "pendingQueueActive"}, null, null, null);
					List<String> queue = null;

					// Reads both queue entries; only "pendingQueue" sets the order.
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
						while (c.isAfterLast() == false) {
							String name = c.getString(0);
							String value = c.getString(1);
							CommonUtil.Log.i(logTag, name + " " + value);

							if ("pendingQueue".equals(name)) {
								// Utility.csvToList turns the stored text into the list of uuids
								// that defines the order.
								queue = Utility.csvToList(value);
							}
							if ("pendingQueueActive".equals(name)) {
								if (!TextUtils.isEmpty(value)) {

								}
							}
							c.moveToNext();
						}
						c.close();
					}

					//fix up the queue
					if (queue != null) {
						try {
							// One transaction, so either every queue position is written or none
							// is.
							db.beginTransaction();
							for (int i = 0; i < queue.size(); i++) {
								String uuid = queue.get(i);
								if (!TextUtils.isEmpty(uuid)) {
									cv = new ContentValues();
									// The position is the list index: for a list of uuids a, b and
									// c, a gets 0, b gets 1 and c gets 2. Empty entries are
									// skipped, but they still use up an index.
									cv.put("queuePosition", i);
									db.update(FILE_TABLE_NAME, cv, "uuid=?", new String[]{uuid});
								}
							}
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
					}
				} finally {
					if(c != null && !c.isClosed()) {
						c.close();
					}
				}

				try {
					// Logs every row of the file table after the queue has been rebuilt.
					c = db.query(FILE_TABLE_NAME, null, null, null, null, null, null);
					if(c != null)  {
						StringBuilder sb = new StringBuilder();
						for(String columnName : c.getColumnNames()) {
							sb.append(columnName).append("\t");
						}
						if(CommonUtil.Log.iLogLevel > 2) {
							CommonUtil.Log.d(logTag, sb.toString());
						}

						while(c.moveToNext()) {
							sb = new StringBuilder();
							for(int i = 0; i < c.getColumnCount(); ++i) {
								String data = c.getString(i);
								sb.append((!TextUtils.isEmpty(data) ? data : "null")).append("\t");
							}

							if(CommonUtil.Log.iLogLevel > 2) {
								CommonUtil.Log.d(logTag, sb.toString());
							}
						}
					}
				} finally {
					if(c != null && !c.isClosed()) {
						c.close();
					}
				}
			}
		}
	}
}
