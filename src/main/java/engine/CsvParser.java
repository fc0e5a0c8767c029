package engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * This class is used to parse text files in comma-separated-value format, one line at a time.
 * 
 * It is also convenient to parse a single line of this format into its fields,
 * so splitWords is a public method suitable for that purpose.
 */
public class CsvParser
{
	/**
	 * Set to null by close(), so later calls to close() do nothing.
	 */
	BufferedReader m_Reader = null;
	
	public CsvParser(String filename)
		throws IOException
	{
		this(new File(filename));
	}
	
	public CsvParser(File file)
		throws IOException
	{
		m_Reader = new BufferedReader(new FileReader(file));
	}
	
	/**
	 * Returns null at end of file. An empty line yields a zero-length array.
	 */
	public String[] nextLine()
		throws IOException
	{
		String line = m_Reader.readLine();
		if (line == null) return null;
		return splitWords(line);
	}
	
	public void close()
	{
		if (m_Reader != null)
		{
			try { m_Reader.close(); } catch (Exception e) {};
			m_Reader = null;
		}
	}
	
	/**
	 * Utility routine to split a line of a .csv file into its component words.
	 * @param line those fields surrounded by quotation marks will have
	 * the quotation marks removed, and their embedded commas will be treated
	 * as part of the word rather than delimiters.
	 */
	public static String[] splitWords(String line)
	{
		// Fields are trimmed, quoted ones included. A leading comma yields an empty first field,
		// but a trailing comma adds no empty last field: ",a," gives ["", "a"].
		Vector<String> words = new Vector<String>();
		StringBuffer word = null;
		int pos = 0;
		while (true)
		{
			if (pos >= line.length())
			{
				if (word != null)
				{
					words.add(word.toString().trim());
					word = null;
				}
				break;
			}
			if (word == null)
			{
				word = new StringBuffer();
			}
			if (line.charAt(pos) == ',')
			{
				// Terminate current word; advance to new word
				words.add(word.toString().trim());
				word = null;
				pos++;
			}
			else if (line.charAt(pos) != '"')
			{
				// Copy one character
				word.append(line.charAt(pos++));
			}
			else
			{
				// Copy to terminating quote
				int startPos = pos + 1;
				int endPos = line.indexOf('"', pos+1);
				// An unterminated quote takes the rest of the line. pos then passes the end, and
				// the loop closes the word.
				if (endPos == -1)
				{
					endPos = line.length();
				}
				// Quoted text is appended to whatever the field already holds, so a"b"c yields
				// abc.
				word.append(line.substring(startPos, endPos));
				pos = endPos + 1;
			}
		}
		
		String[] result = new String[words.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = words.elementAt(i);
		}
		return result;
	}
	
	/**
	 * Releases the reader if the caller never called close().
	 */
	@Override
	protected void finalize()
	{
		close();
	}
	
	public static void main(String[] args)
	{
		if (args.length != 1)
		{
			System.err.println("Usage: java CsvParser csvFileName");
			System.exit(1);
		}
		
		try
		{
			CsvParser p = new CsvParser(new File(args[0]));
			
			int num = 0;
			String[] line;
			while ((line = p.nextLine()) != null)
			{
				num++;
				System.out.println("Line " + num + ":");
				for (int i = 0; i < line.length; i++)
				{
					System.out.println("  Word " + (i+1) + ": <" + line[i] + ">");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
};
