/*
 * These tests run each program's main on one temporary input file and compare what it prints to
 * standard output.
 */
package engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each command-line program once on a file and reads what it prints.
 */
class MainsTest
{
	@TempDir
	File m_Dir;

	interface Main
	{
		void run(String[] args) throws Exception;
	}

	String run(Main main, String text) throws Exception
	{
		File file = new File(m_Dir, "input");
		Files.writeString(file.toPath(), text);
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Output is captured by swapping System.out; the finally block puts it back even when main
		// throws, so later tests still print normally.
		System.setOut(new PrintStream(bytes, true));
		try
		{
			main.run(new String[] {file.getPath()});
		}
		finally
		{
			System.setOut(out);
		}
		// Line separators are normalised so the expected text can use \n on any platform.
		return bytes.toString().replace(System.lineSeparator(), "\n");
	}

	@Test
	void configRecoveryPrintsTheVolumeScript() throws Exception
	{
		String out = run(ConfigRecovery::main, "Header,ID1,ArrayA,1\n"
			+ "VolumeGroup,G1,G1,0,false,D1\n"
			+ "Volume,V1,Vol,G1,512,1048576,0,65536,1,0\n"
			+ "Drive,D1,\"0,1\",SN1,G1,1,false,\"\"\n");
		// The volume script is followed by three line breaks, which come from its empty trailing
		// sections.
		assertEquals("set storageArray mediaScanRate=disabled;\n"
			+ "recover volume drives=(0,1 ) newVolumeGroup=\"G1\" userLabel=\"Vol\" capacity=1048576 offset=0"
			+ " raidLevel=0 segmentSize=64;\n"
			+ "remove volume [\"Vol\"] lunMapping hostGroup=defaultGroup;\n\n\n\n", out);
	}

	@Test
	void configurationParserPrintsTheMappingScript() throws Exception
	{
		assertEquals("create hostGroup userLabel=\"Cluster\";\n",
			run(ConfigurationParser::main, "show \"x\";\ncreate hostGroup userLabel=\"Cluster\";\n"));
	}

	@Test
	void csvParserPrintsTheWordsOfEachLine() throws Exception
	{
		// Spaces around words are trimmed and quotes removed while keeping the comma inside them.
		// The blank second line is listed with no words.
		assertEquals("Line 1:\n  Word 1: <Drive>\n  Word 2: <0,1>\n  Word 3: <a b>\nLine 2:\n",
			run(CsvParser::main, "Drive, \"0,1\" , a b\n\n"));
	}
}
