// Stands in for the DataFort appliance's network side: the `net` command group of the DataFort stand-in.
// It talks to a running LKM service as a DataFort would (ping, V1/V2 key queries, config DB upload, key backup,
// config DB export, LKM command lines), over plain sockets or over SSL with the AKEP2 client handshake
// (the project's own AKEP2 and DataFortCommunicator.createSSLSocket), and prints what it sent and got.
package standin;

import COM.claymoresystems.ptls.SSLSocket;

import com.brilevel.ltkm.net.AKEP2;
import com.brilevel.ltkm.net.DataFortCommunicator;
import com.brilevel.ltkm.net.DataFortQueryProcessor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class NetCommand
{
	static final String USAGE =
		"usage: net [-host H] [-port BASE] [-ssl] [-secret S] [-entity N] <command>\n" +
		"  ping                              ping the query, config DB and command ports (with -ssl: the SSL ports)\n" +
		"  query-v1 MKID CKID                V1 key query\n" +
		"  query-v2 MKID[,MKID..] [-ckid C] [-hostwwn W] [-portwwn W] [-lun L] [-start T] [-end T]\n" +
		"           [-iscsi N] [-pool P] [-media M]   V2 key query\n" +
		"  upload FILE.df                    send a config DB file to the config DB port\n" +
		"  backup FILE.xml                   send a key backup (<Brilevel><DBBackup ...>) to the query port\n" +
		"  export ID BLOBFILE                send a config DB export blob for DataFort ID to the query port\n" +
		"  cmd \"LINE\" [\"LINE\" ...]           send LKM command lines to the command port (plain only)";

	static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	String host = "127.0.0.1";
	int base = 15362;
	boolean ssl = false;
	String secret = "";
	byte entity = 1;

	public static void main(String[] args) throws Exception
	{
		NetCommand net = new NetCommand();
		int i = 0;
		for (; i < args.length - 1 && args[i].startsWith("-"); i++)
		{
			if (args[i].equals("-ssl")) net.ssl = true;
			else if (args[i].equals("-host")) net.host = args[++i];
			else if (args[i].equals("-port")) net.base = Integer.parseInt(args[++i]);
			else if (args[i].equals("-secret")) net.secret = args[++i];
			else if (args[i].equals("-entity")) net.entity = (byte) Integer.parseInt(args[++i]);
			else break;
		}
		if (i >= args.length)
		{
			System.err.println(USAGE);
			System.exit(2);
		}
		String cmd = args[i];
		String[] rest = Arrays.copyOfRange(args, i + 1, args.length);
		if (cmd.equals("ping"))
		{
			int[] ports = net.ssl ? new int[] { DataFortCommunicator.getQueryPort(net.base, true), DataFortCommunicator.getConfigDBPort(net.base, true) }
				: new int[] { net.base, DataFortCommunicator.getConfigDBPort(net.base, false), DataFortCommunicator.getCommandPort(net.base) };
			boolean all = true;
			for (int p = 0; p < ports.length; p++)
			{
				String got;
				try { got = net.send(ports[p], DataFortQueryProcessor.PING.getBytes(StandardCharsets.US_ASCII), true); }
				catch (Exception e) { got = e.toString(); }
				boolean up = DataFortQueryProcessor.isAcknowledged(got);
				all &= up;
				System.out.println("port " + ports[p] + ": " + (up ? "Up" : "Down"));
			}
			System.exit(all ? 0 : 1);
		}
		else if (cmd.equals("query-v1") && rest.length == 2)
			net.query(queryV1(rest[0], rest[1]));
		else if (cmd.equals("query-v2") && rest.length >= 1 && rest.length % 2 == 1)
			net.query(queryV2(rest[0].split(","), Arrays.copyOfRange(rest, 1, rest.length)));
		else if (cmd.equals("upload") && rest.length == 1)
			net.send(DataFortCommunicator.getConfigDBPort(net.base, net.ssl), Files.readAllBytes(Paths.get(rest[0])), false);
		else if (cmd.equals("backup") && rest.length == 1)
			net.query(new String(Files.readAllBytes(Paths.get(rest[0])), StandardCharsets.UTF_8).trim());
		else if (cmd.equals("export") && rest.length == 2)
			net.query(export(rest[0], new String(Files.readAllBytes(Paths.get(rest[1])), StandardCharsets.UTF_8)));
		else if (cmd.equals("cmd") && rest.length >= 1)
		{
			for (int c = 0; c < rest.length; c++)
				net.send(DataFortCommunicator.getCommandPort(net.base), rest[c].getBytes(StandardCharsets.US_ASCII), true);
		}
		else
		{
			System.err.println(USAGE);
			System.exit(2);
		}
	}

	public NetCommand() { }

	public NetCommand(String host, int base, boolean ssl, String secret)
	{
		this.host = host;
		this.base = base;
		this.ssl = ssl;
		this.secret = secret;
	}

	public static String queryV1(String mkid, String ckid)
	{
		return XML_HEAD + "<Brilevel><LKMQuery version=\"1\"><MasterKeyID>" + mkid + "</MasterKeyID><CryptainerKeyID>" + ckid
			+ "</CryptainerKeyID></LKMQuery></Brilevel>";
	}

	/** filters: pairs of -ckid, -hostwwn, -portwwn, -lun, -start, -end, -iscsi, -pool, -media and a value */
	public static String queryV2(String[] mkids, String[] filters)
	{
		List<String> opt = Arrays.asList("-ckid", "-hostwwn", "-portwwn", "-lun", "-start", "-end", "-iscsi", "-pool", "-media");
		String[] tags = { "CryptainerKeyID", "HostWWN", "PortWWN", "Lun", "StartTimestamp", "EndTimestamp", "ISCSIName", "PoolLabel", "MediaLabel" };
		StringBuilder sb = new StringBuilder(XML_HEAD + "<Brilevel><LKMQuery version=\"2\">");
		for (int i = 0; i < mkids.length; i++)
			sb.append("<MasterKeyID>").append(mkids[i]).append("</MasterKeyID>");
		for (int i = 0; i + 1 < filters.length; i += 2)
		{
			String tag = tags[opt.indexOf(filters[i])];
			sb.append('<').append(tag).append('>').append(filters[i + 1]).append("</").append(tag).append('>');
		}
		return sb.append("</LKMQuery></Brilevel>").toString();
	}

	public static String export(String dfid, String blob)
	{
		return XML_HEAD + "<Brilevel><DBBackupInfo><DFID>" + dfid + "</DFID><DBBackup_Blob>" + blob
			+ "</DBBackup_Blob></DBBackupInfo></Brilevel>";
	}

	/** sends an XML request to the (SSL) query port and answers the reply */
	public String query(String xml) throws Exception
	{
		return send(DataFortCommunicator.getQueryPort(base, ssl), xml.getBytes(StandardCharsets.UTF_8), true);
	}

	/** connects (SSL: TLS and AKEP2), sends data, and when reply is set reads until the service closes */
	public String send(int port, byte[] data, boolean reply) throws Exception
	{
		Socket s;
		if (ssl)
		{
			SSLSocket ssls = DataFortCommunicator.createSSLSocket(InetAddress.getByName(host), port);
			try
			{
				new AKEP2().runClient(entity, ssls, secret.getBytes("US-ASCII"));
			}
			catch (Exception e)
			{
				ssls.close();
				System.out.println("AKEP2 handshake with port " + port + " failed: " + e);
				throw e;
			}
			s = ssls;
		}
		else
			s = new Socket(InetAddress.getByName(host), port);
		try
		{
			s.setSoTimeout(DataFortCommunicator.SOCKET_TIMEOUT);
			OutputStream os = s.getOutputStream();
			os.write(data);
			os.flush();
			System.out.println("sent to " + host + ":" + port + (ssl ? " (SSL)" : "") + ": "
				+ (data.length > 400 ? data.length + " bytes" : new String(data, StandardCharsets.UTF_8)));
			if (!reply)
				return null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream is = s.getInputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = is.read(buf)) > 0; )
				bos.write(buf, 0, n);
			String got = bos.toString("UTF-8");
			System.out.println("got: " + got);
			return got;
		}
		finally
		{
			s.close();
		}
	}
}
