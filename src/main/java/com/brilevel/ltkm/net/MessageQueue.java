/*
 * Passes commands between processes through a directory, where every message or response is an
 * empty file whose name carries all of its data: "m_<id>_<command>" or "r_<id>_<result>". A sender
 * writes an m_ file and then polls once a second for an r_ file with the same id. A receiver polls
 * for m_ files, deletes each one it takes, and answers with write(Response). Building a queue
 * creates the directory and deletes every file already in it.
 */
package com.brilevel.ltkm.net;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;

public class MessageQueue
{
	/**
	 * Created when the class loads, so loading it also empties q/msg/service, relative to the
	 * working directory.
	 */
	public static MessageQueue SERVICE = new MessageQueue( "q/msg/service" );

	public static class Message
	{
		private long m_id;
		public long getId(){ return m_id; }
		
		public static final int CMD_SHUTDOWN = 1;
		public static final int CMD_RESTART = 2; 
		
		private int m_cmd;
		public int getCommand(){ return m_cmd; }
		
		public Message( int cmd )
		{
			// The id is the creation time in milliseconds; the response file repeats it so the
			// sender can find its answer.
			m_id = System.currentTimeMillis();
			m_cmd = cmd;
		}
		
		public Message( String fileName )
		{
			// For example, "m_1700_2" splits into id 1700 and command 2.
			String[] strs = fileName.split("_");
			m_id = Long.parseLong( strs[1] ); 
			m_cmd = Integer.parseInt( strs[2] );
		}
	};
	
	public static class Response
	{
		private long m_id;
		public long getId(){ return m_id; }
		
		private int m_result;
		public int getResult(){ return m_result; }
		
		public Response( Message m, int res )
		{
			m_id = m.getId();
			m_result = res;
		}
		
		/**
		 * For example, "r_1700_0" gives id 1700 and result 0.
		 */
		public Response( String fileName )
		{
			String[] strs = fileName.split("_");
			m_result = Integer.parseInt( strs[2] ); 
			m_id = Long.parseLong( strs[1] );
		}
	};
	
	public Response sendMessage( Message m, int timeout ) 
		throws IOException, InterruptedException
	{
		Response resp = null;
		write( m );
		// timeout counts one-second polls, so 60 means about a minute. If no response file appears
		// in that time, the result is null.
		for( int cnt = 0; resp == null && cnt < timeout; cnt++ )
		{
			resp = read( m );
			Thread.sleep( 1000 );
		}
		return resp;
	}
	
	public Message checkMessage( int interval ) throws InterruptedException
	{
		FilenameFilter filter = new FilenameFilter()
		{
			public boolean accept( File s, String name)
			{
				return name.startsWith( "m_" );
			}
		};
				
		while( true )
		{
			// listFiles gives no order, so with several messages waiting, any one of them may be
			// taken first.
			File[] files = m_q.listFiles( filter );
			if( files.length > 0 )
			{
				String name = files[0].getName();
				// The file is deleted before returning so that the next poll does not return the
				// same message again.
				files[0].delete();
				return new Message( name );
			}
			Thread.sleep( interval * 1000 );
		}		
	}
	
	private void write( Message m ) throws IOException, FileNotFoundException
	{
		File f = new File( m_q, "m_" + m.getId() + "_" + m.getCommand() );
		f.createNewFile();
	}
	
	public void write( Response r ) throws IOException, FileNotFoundException
	{
		File f = new File( m_q, "r_" + r.getId() + "_" + r.getResult() );
		f.createNewFile();
	}
	
	private Response read( Message m )
	{
		class Filter implements FilenameFilter
		{
			Message msg;
			Filter( Message m ){ msg = m; }
			public boolean accept( File s, String name)
			{
				return name.startsWith( "r_" + msg.getId() );
			}
		};
		
		File[] files = m_q.listFiles( new Filter( m ) );
		if( files.length == 0 )
			return null;
		
		String name = files[0].getName();
		files[0].delete();
		return new Response( name );
	}
	
	public String getName(){ return m_q.getName(); }
	
	private MessageQueue( String name ) 
	{ 
		m_q = new File( name );
		// Files left in the directory are deleted so that old messages or responses are not picked
		// up by the new queue.
		m_q.mkdirs();
		File[] files = m_q.listFiles();
		for( int i = 0; i < files.length; i++ )
			files[i].delete();
	}
	
	public static void main( String[] args )
	{
		// Sends a shutdown command and waits up to 60 one-second polls for an answer.
		try{ MessageQueue.SERVICE.sendMessage( new Message( MessageQueue.Message.CMD_SHUTDOWN ), 60 ); }
		catch(Exception e){ e.printStackTrace(); }
	}

	private File m_q;
}
