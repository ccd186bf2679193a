package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the stand-in for the native game library: every native call the Java layer makes is
 * appended here with its arguments, in order, for runs and tests to read.
 */
public final class Journal
{
	private static final List<String> methods = new ArrayList<>();
	private static final List<Object[]> arguments = new ArrayList<>();

	public static synchronized void record(String method, Object... args)
	{
		methods.add(method);
		arguments.add(args);
	}

	/** The arguments of each call to method, oldest first. */
	public static synchronized List<Object[]> calls(String method)
	{
		List<Object[]> found = new ArrayList<>();
		for (int i = 0; i < methods.size(); i++)
			if (methods.get(i).equals(method))
				found.add(arguments.get(i));
		return found;
	}

	public static boolean called(String method)
	{
		return !calls(method).isEmpty();
	}

	public static synchronized List<String> lines()
	{
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < methods.size(); i++)
		{
			String args = Arrays.deepToString(arguments.get(i));
			lines.add(methods.get(i) + "(" + args.substring(1, args.length() - 1) + ")");
		}
		return lines;
	}

	public static synchronized void clear()
	{
		methods.clear();
		arguments.clear();
	}
}
