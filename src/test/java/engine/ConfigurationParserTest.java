/*
 * These tests write configuration scripts into a temporary folder and compare what
 * ConfigurationParser.processConfigurationFile returns. They cover dropped and modified commands,
 * label cleaning and hot-spare handling. Without a ConfigRecovery the parser works on the script
 * alone. When given one that has already read a profile, it also uses the spare state from that
 * profile.
 */
package engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationParserTest
{
	@TempDir
	File m_Dir;

	File write(String name, String text) throws Exception
	{
		File file = new File(m_Dir, name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	void keepsAndCleansMappingCommandsAndSetsVolumeOwners() throws Exception
	{
		File config = write("array.cfg",
			"// saved configuration\n"
			+ "show \"Setting attributes\";\n"
			+ "set storageArray userLabel=\"Array A!\";\n"
			+ "SET STORAGEARRAY cacheBlockSize=16;\n"
			+ "create volume drives=(0,1 0,2) raidLevel=1 userLabel=\"Mail box\" owner=b segmentSize=128;\n"
			+ "create host userLabel=\"web1\" hostType=2;\n"
			+ "set volume [\"Mail box\"] logicalUnitNumber=0 hostGroup=\"Cluster\";\n"
			+ "delete volume [\"Mail box\"];\n");

		// Comments and the show command are dropped, as is delete volume. The create volume
		// command becomes only a guarded owner setting. The cleaned label is used again in the
		// later mapping command. The uppercase line is kept as it is.
		assertEquals("// Modified this command.  Used to be: set storageArray userLabel=\"Array A!\";\n"
			+ "set storageArray userLabel=\"Array_A_\";\n"
			+ "SET STORAGEARRAY cacheBlockSize=16;\n"
			+ "on error continue;\n"
			+ "// Modified the label in this command.  Changed (Mail box) to (Mail_box)\n"
			+ "set volume [\"Mail_box\"] owner=b;\n"
			+ "on error stop;\n"
			+ "create host userLabel=\"web1\" hostType=2;\n"
			+ "// Modified this command.  Used to be: set volume [\"Mail box\"] logicalUnitNumber=0 hostGroup=\"Cluster\";\n"
			+ "set volume [\"Mail_box\"] logicalUnitNumber=0 hostGroup=\"Cluster\";\n",
			new ConfigurationParser().processConfigurationFile(config, null));
	}

	@Test
	void cleansOnlyTheQuotedLabelAndTakesItLiterally() throws Exception
	{
		File config = write("array.cfg",
			"create host userLabel=\"C:\\Export data\" hostType=2;\n"
			+ "create host hostType=2 userLabel=\"Type=2\";\n");

		// Only the quoted text is cleaned: colon, backslash and space each become an underscore.
		// "Type=2" inside quotes is label text, not a parameter, so its = is replaced too.
		assertEquals("// Modified this command.  Used to be: create host userLabel=\"C:\\Export data\" hostType=2;\n"
			+ "create host userLabel=\"C__Export_data\" hostType=2;\n"
			+ "// Modified this command.  Used to be: create host hostType=2 userLabel=\"Type=2\";\n"
			+ "create host hostType=2 userLabel=\"Type_2\";\n",
			new ConfigurationParser().processConfigurationFile(config, null));
	}

	@Test
	void hotSpareNeededByItsGroupIsCommentedOut() throws Exception
	{
		ConfigRecovery recovery = new ConfigRecovery(true, 1);
		// Busy is RAID 5 with two drives sparing, while Calm has only one, so only a spare of Busy
		// should be held back.
		recovery.processRecoveryFile(write("profile.csv",
			"VolumeGroup,G1,Busy,5,false,D1,D2,D3,D4\n"
			+ "VolumeGroup,G2,Calm,5,false,D5,D6,D7\n"
			+ "Drive,D1,\"0,1\",SN1,G1,1,false,\"\"\n"
			+ "Drive,D2,\"0,2\",SN2,G1,1,false,\"\"\n"
			+ "Drive,D3,\"0,3\",SN3,G1,1,true,\"0,8\"\n"
			+ "Drive,D4,\"0,4\",SN4,G1,1,true,\"0,9\"\n"
			+ "Drive,D5,\"1,1\",SN5,G2,1,false,\"\"\n"
			+ "Drive,D6,\"1,2\",SN6,G2,1,false,\"\"\n"
			+ "Drive,D7,\"1,3\",SN7,G2,1,true,\"1,4\"\n"));
		File config = write("array.cfg",
			"set drive [0,3] hotSpare=TRUE;\nset drive [1,3] hotSpare=TRUE;\nset drive [2,0] hotSpare=TRUE;\n");

		// [1,3] spares for Calm, which the recovery keeps, and [2,0] is in no profile group, so
		// both are kept.
		assertEquals("// This command is commented out because this drive was actively sparing for drive [0,8]"
			+ " whose volumeGroup (Busy) is not recoverable without using it.\n"
			+ "// set drive [0,3] hotSpare=TRUE;\n"
			+ "set drive [1,3] hotSpare=TRUE;\n"
			+ "set drive [2,0] hotSpare=TRUE;\n",
			new ConfigurationParser().processConfigurationFile(config, recovery));
	}
}
