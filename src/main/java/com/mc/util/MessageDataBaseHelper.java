/*
 * Stores received messages in a local SQLite table, one row per message, each tagged with the
 * current StaticMember.userId. doRecord inserts a row, getAllData reads back only the rows whose
 * uid matches that id, and deleteData removes rows matching id, title and uid. doClear and
 * onUpgrade drop and recreate the table, discarding every stored message. Each public method opens
 * its own database handle and closes it before returning.
 */
package com.mc.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mc.monitor.bean.MessageBean;

import java.util.ArrayList;
import java.util.List;

public class MessageDataBaseHelper extends SQLiteOpenHelper {
	private static final String TABLE_LOCAL = "message";
	private static final String COLUMN_UID = "uid";
	private static final String COLUMN_ID = "message_Id";
	private static final String COLUMN_TITLE = "title";
	private static final String COLUMN_CONTENT = "content";
	private static final String COLUMN_TIME = "time";
	private Context context;

	public MessageDataBaseHelper(Context context) {
		super(context, "message.db", null, 1);
		this.context = context;
	}

	private void createTable(SQLiteDatabase db) {
		// ID is an automatic integer primary key, separate from message_Id, which is stored as
		// TEXT; rows with the same message_Id can therefore coexist.
		String table1 = "CREATE TABLE IF NOT EXISTS " + TABLE_LOCAL + " (ID INTEGER PRIMARY KEY, "
				+ COLUMN_ID + " TEXT, "
				+COLUMN_TITLE + " TEXT,"
				+COLUMN_CONTENT+" TEXT, "
				+ COLUMN_TIME + " TEXT,"
				+COLUMN_UID + " INTEGER);";
        
		try {
			db.execSQL(table1);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS  " + TABLE_LOCAL);
		createTable(db);
	}
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
	/**
	 * Dropping the whole table removes messages for every uid, not only the current user's.
	 */
	public void doClear() {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS  " + TABLE_LOCAL);
		createTable(db);
		db.close();
	}
	public void doRecord(MessageBean message) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID,message.getId());
		values.put(COLUMN_TITLE, message.getTitle());
		values.put(COLUMN_CONTENT, message.getContent());
		values.put(COLUMN_TIME, message.getTime());
		// A row belongs to whatever StaticMember.userId holds at insert time; changing that value
		// hides earlier rows from getAllData.
		values.put(COLUMN_UID, StaticMember.userId);
		db.insert(TABLE_LOCAL, null, values);
		db.close();
	}
	public List<MessageBean> getAllData(){
		List<MessageBean> list = new ArrayList<MessageBean>();
		SQLiteDatabase db = getReadableDatabase();
		String where = COLUMN_UID +"=?";
		Cursor cursor = db.query(TABLE_LOCAL, 
				new String[]{COLUMN_ID,COLUMN_TITLE,COLUMN_CONTENT,COLUMN_TIME,
				COLUMN_UID}
			, where, new String[]{StaticMember.userId+""}, null, null, null);
		if(cursor.moveToFirst()){
			do{
				MessageBean message = new MessageBean();
				// The message_Id text is parsed back to an int, so a stored non-numeric id makes
				// this throw NumberFormatException.
				message.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_ID))));
				message.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
				message.setContent(cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT)));
				message.setTime(cursor.getString(cursor.getColumnIndex(COLUMN_TIME)));
				list.add(message);
			}while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}
	public void deleteData(MessageBean message){
		SQLiteDatabase db = getWritableDatabase();
		String where = COLUMN_ID +"=? and "+COLUMN_TITLE+"=? and "+COLUMN_UID+"=?";
		db.delete(TABLE_LOCAL, where, new String[]{message.getId()+"",message.getTitle(),StaticMember.userId+""});
		db.close();
	}
}
