/*
 * Keeps one periodic DataFortPickupTask per DataFort ID on a single java.util.Timer and mirrors
 * each task as a row in the tasks table. The constructor loads saved rows and schedules them a
 * minute apart. addConfigDBPickupTask replaces any task with the same ID in memory, in the
 * database and on the timer. The SQL helpers pass IDs through escapeSql and wrap
 * non-BrilevelException failures in BrilevelException.
 */
package com.brilevel.ltkm;

import com.brilevel.db.DatabaseManager;
import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.unitobjects.DataFortPickupTask;
import com.brilevel.util.BrilevelStringUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Timer;
import java.util.logging.Level;

import javax.swing.JOptionPane;

public class CronManager{
	//Constants
	public static long MINUTE_DELAY= 1000*60;
	public static long HOUR_DELAY= 1000*60*60;
	public static long DAY_DELAY= 1000*60*60*24;
	public static long WEEK_DELAY= 1000*60*60*24*7;
	/**
	 * 1000L forces long arithmetic: four weeks is 2,419,200,000 ms, past Integer.MAX_VALUE,
	 * whereas WEEK_DELAY's 604,800,000 still fits an int.
	 */
	public static long MONTH_DELAY= 1000L*60*60*24*7*4;
	
	//Tasks keyed by DataFort ID
	protected Hashtable theConfigDBPickups;
	private LTKMSystem parent;
	/**
	 * new Timer() uses one non-daemon thread, so tasks run one at a time and keep the JVM alive.
	 */
	private Timer theTimer;

	public CronManager(LTKMSystem sys){
		parent=sys;
		theConfigDBPickups= new Hashtable();
		theTimer= new Timer();
		try{
			// A load failure is logged and shown as a warning, and the manager is still created
			// with whatever was scheduled before the error.
			startSavedTasks();
		}
		catch(Exception e){
			sys.getAuditor().log(Level.WARNING,"Error initilalizing configuration database pickups.",e);
			JOptionPane.showMessageDialog(null,"Error initilalizing configuration database pickups.",LTKMUI.TITLE_STRING,JOptionPane.WARNING_MESSAGE);
		}
	}

	public void startSavedTasks() throws BrilevelException{
		DataFortPickupTask[] tasks=getAllTasksFromDB();
		if(tasks==null) return;
		for(int i=0; i<tasks.length; i++){
			//stagger the tasks
			theConfigDBPickups.put(tasks[i].getDataFortID(),tasks[i]);
			// Task i first runs after i minutes, e.g. i=2 after 120,000 ms, then every
			// getInterval() ms; Timer rejects a non-positive period with IllegalArgumentException.
			theTimer.schedule(tasks[i],i*MINUTE_DELAY,tasks[i].getInterval());
		}

	}

	public void addConfigDBPickupTask(DataFortPickupTask task) throws BrilevelException{
		DataFortPickupTask oldTask=(DataFortPickupTask)theConfigDBPickups.get(task.getDataFortID());
		// Cancelling the previous task for this ID keeps one task per DataFort; scheduling an
		// already scheduled or cancelled task object makes Timer throw IllegalStateException.
		if(null!=oldTask){oldTask.cancel();}
		//Save task to memory
		theConfigDBPickups.put(task.getDataFortID(),task);
		//Save task to database
		updateTaskInDB(task);
		theTimer.schedule(task,0,task.getInterval());
	}

	/**
	 * An unknown ID only runs the database delete.
	 */
	public void removeConfigDBPickupTask(String dfid) throws BrilevelException{
		DataFortPickupTask oldTask=(DataFortPickupTask)theConfigDBPickups.get(dfid);
		if(null!=oldTask){oldTask.cancel();}
		removeTaskFromDB(dfid);
	}

	protected DataFortPickupTask[] getAllTasksFromDB() throws BrilevelException{
		int index=0;
		Statement stmt=null;
		ResultSet rs=null;
		try{
			stmt=parent.getDBManager().executeQuery("SELECT * FROM tasks");
			rs= stmt.getResultSet();
			// last() and getRow() count the rows to size the array, which needs a scrollable
			// result set, and beforeFirst rewinds for the loop; an empty table yields a
			// zero-length array.
			rs.last();
			DataFortPickupTask[] ret= new DataFortPickupTask[rs.getRow()];

			rs.beforeFirst();
			while(rs.next()){	
				// Columns by position: 1 DataFort ID, 2 interval in ms, 3 location.
				ret[index++]=new DataFortPickupTask(rs.getString(1),rs.getLong(2),rs.getString(3),this.parent);
			}
			return ret;
		}
		catch(BrilevelException f){
			throw f;
		}
		catch(Exception f){
			throw new BrilevelException(f);
		}
		finally{
			try{rs.close(); stmt.close();}catch(Exception f){}
		}
	}
	
	protected void updateTaskInDB(DataFortPickupTask task) throws BrilevelException{
		DatabaseManager dbm=parent.getDBManager();
		try{
			dbm.startTransaction();
			dbm.executeUpdate("DELETE FROM tasks WHERE datafortid='"+escapeSql(task.getDataFortID())+"'");
			// Delete then insert in one transaction acts as an upsert; on failure rollback keeps
			// the previous row.
			dbm.executeUpdate("INSERT INTO tasks VALUES ('"+escapeSql(task.getDataFortID())+"',"+Long.toString(task.getInterval())+",'"+BrilevelStringUtils.cleanString(task.getLocation())+"')");
			dbm.endTransaction();
		}
		catch(BrilevelException e){
			dbm.rollback();
			throw e;
		}
		catch(Throwable e){
			dbm.rollback();
			throw new BrilevelException(e);
		}
	}
	
	protected long getUpdateTime(String dfid) throws BrilevelException{
		Statement stmt=null;
		ResultSet rs=null;
		try{
			stmt=parent.getDBManager().executeQuery("SELECT * FROM tasks WHERE datafortid='"+escapeSql(dfid)+"'");
			rs= stmt.getResultSet();
			rs.last();
			// No matching row returns 0 instead of throwing; only the first match is read.
			if(rs.getRow()==0) return 0;
			rs.beforeFirst();
			rs.next();
			return rs.getLong(2);
		}
		catch(BrilevelException f){
			throw f;
		}
		catch(Exception f){
			throw new BrilevelException(f);
		}
		finally{
			try{rs.close(); stmt.close();}catch(Exception f){}
		}
	}

	protected String getUpdatePlace(String dfid) throws BrilevelException{
		Statement stmt=null;
		ResultSet rs=null;
		try{
			stmt=parent.getDBManager().executeQuery("SELECT * FROM tasks WHERE datafortid='"+escapeSql(dfid)+"'");
			rs= stmt.getResultSet();
			rs.last();
			// No matching row returns null; only the first match is read.
			if(rs.getRow()==0) return null;
			rs.beforeFirst();
			rs.next();
			return rs.getString(3);
		}
		catch(BrilevelException f){
			throw f;
		}
		catch(Exception f){
			throw new BrilevelException(f);
		}
		finally{
			try{rs.close(); stmt.close();}catch(Exception f){}
		}
	}

	protected void removeTaskFromDB(String dfid) throws BrilevelException{
		DatabaseManager dbm=parent.getDBManager();
		try{
			dbm.startTransaction();
			dbm.executeUpdate("DELETE FROM tasks WHERE datafortid='"+escapeSql(dfid)+"'");
			dbm.endTransaction();
		}
		catch(BrilevelException e){
			dbm.rollback();
			throw e;
		}
		catch(Throwable e){
			dbm.rollback();
			throw new BrilevelException(e);
		}
	}

	//Doubles single quotes so a value cannot end the SQL string literal
	private static String escapeSql(String value){
		if(value==null) return null;
		// For example it's becomes it''s; a null stays null and is concatenated into the SQL as
		// the text null.
		return value.replace("'","''");
	}

	/**
	 * testtask5 reuses ID 1, so adding it cancels testtask and takes its place.
	 */
	public static void main(String[] args){
		CronManager test= new CronManager(null);
		com.brilevel.ltkm.unitobjects.DataFortPickupTask testtask= new com.brilevel.ltkm.unitobjects.DataFortPickupTask("1",5000,"asf1",null);
		com.brilevel.ltkm.unitobjects.DataFortPickupTask testtask2= new com.brilevel.ltkm.unitobjects.DataFortPickupTask("2",2000,"asf2",null);
		com.brilevel.ltkm.unitobjects.DataFortPickupTask testtask3= new com.brilevel.ltkm.unitobjects.DataFortPickupTask("4",6000,"asf4",null);
		com.brilevel.ltkm.unitobjects.DataFortPickupTask testtask4= new com.brilevel.ltkm.unitobjects.DataFortPickupTask("5",3000,"asf6",null);
		com.brilevel.ltkm.unitobjects.DataFortPickupTask testtask5= new com.brilevel.ltkm.unitobjects.DataFortPickupTask("1",4000,"asf7",null);
		try{
			test.addConfigDBPickupTask(testtask);
			test.addConfigDBPickupTask(testtask2);
			test.addConfigDBPickupTask(testtask3);
			test.addConfigDBPickupTask(testtask4);
			try{
				Thread.sleep(10);
			}
			catch(Exception e){}
			test.addConfigDBPickupTask(testtask5);
		}
		catch(Exception f){
			f.printStackTrace();
		}
	}

}
