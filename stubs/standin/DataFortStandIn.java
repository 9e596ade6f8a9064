// Stands in for the DataFort appliance: one command-line program whose first
// argument names the command group; each group lives in its own class.
package standin;

import java.util.Arrays;

public class DataFortStandIn
{
	public static void main(String[] args) throws Exception
	{
		String cmd = args.length > 0 ? args[0] : "";
		String[] rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
		if (cmd.equals("configdb"))
			ConfigDBCommand.main(rest);
		else if (cmd.equals("datafiles"))
			DataFiles.main(rest);
		else if (cmd.equals("net"))
			NetCommand.main(rest);
		else
		{
			System.err.println("usage: standin.DataFortStandIn configdb|datafiles|net ...");
			System.exit(2);
		}
	}
}
