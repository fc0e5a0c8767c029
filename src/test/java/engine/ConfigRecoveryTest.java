/*
 * These tests write small CSV profiles into a temporary folder and feed them through
 * ConfigRecovery.processRecoveryFile. They check the volume recovery script it returns, and for
 * some tests the drive and volume CSVs and default mapping commands it builds along the way. The
 * recover helpers add a fixed header record, so each list of lines becomes records 2 onwards of
 * the file. The checks cover group and volume label cleaning, overlap and conflict handling,
 * missing records, spares, firmware syntax, file versions and error messages.
 */
package engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigRecoveryTest
{
	/**
	 * JUnit gives each test its own empty folder, so every test's profile.csv is a new file.
	 */
	@TempDir
	File m_Dir;

	/**
	 * Writes the lines to a profile file in the test's folder.
	 */
	File profile(String... lines) throws Exception
	{
		File file = new File(m_Dir, "profile.csv");
		Files.writeString(file.toPath(), "Header,ID1,ArrayA,1\n" + String.join("\n", lines) + "\n");
		return file;
	}

	String recover(ConfigRecovery recovery, String... lines) throws Exception
	{
		return recovery.processRecoveryFile(profile(lines));
	}

	String recover(String... lines) throws Exception
	{
		// Most tests use these arguments; the firmware test passes false to get the older command
		// syntax, and the version test passes 2 to allow the longer Volume record.
		return recover(new ConfigRecovery(true, 1), lines);
	}

	/**
	 * Two groups: G1 is RAID 5 on D1 to D3 and holds Mail and Home, and G2 is RAID 1 on D5 to D7
	 * and holds Logs. D7 is marked as a spare for drive 1,4, and D2 is the only drive whose sixth
	 * field is 2.
	 */
	static final String[] TWO_GROUPS = {
		"VolumeGroup,G1,Data 1,5,false,D1,D2,D3",
		"VolumeGroup,G2,Logs,1,false,D5,D6,D7",
		"Volume,V1,Mail,G1,512,1073741824,0,131072,1,0",
		"Volume,V2,Home,G1,512,2147483648,1048576,131072,1,0",
		"Volume,V3,Logs,G2,512,536870912,0,65536,1,0",
		"Drive,D1,\"0,1\",SN1,G1,1,false,\"\"",
		"Drive,D2,\"0,2\",SN2,G1,2,false,\"\"",
		"Drive,D3,\"0,3\",SN3,G1,1,false,\"\"",
		"Drive,D5,\"1,1\",SN5,G2,1,false,\"\"",
		"Drive,D6,\"1,2\",SN6,G2,1,false,\"\"",
		"Drive,D7,\"1,3\",SN7,G2,1,true,\"1,4\"",
	};

	/**
	 * D2 is expected to be set failed, with the command wrapped so that an error there does not
	 * stop the script.
	 */
	static final String FAULT_D2 = "on error continue;\nset drive[0,2] operationalState=failed;\non error stop;\n";

	@Test
	void recoversTwoGroupsAndFailsTheFailedDriveLast() throws Exception
	{
		ConfigRecovery recovery = new ConfigRecovery(true, 1);
		String script = recover(recovery, TWO_GROUPS);

		// The script opens by disabling media scans; generateDefaultMappingCLICommands turns them
		// back to 30 afterwards.
		assertTrue(script.startsWith("set storageArray mediaScanRate=disabled;\n"));
		// The group label's space becomes an underscore with a note. The first volume creates the
		// group from its drives and then drops the default LUN mapping. A segment size of 131072
		// bytes is written in KiB: 131072 / 1024 = 128.
		assertTrue(script.contains("// Changed volumeGroup label from (Data 1) to (Data_1)\n"
			+ "recover volume drives=(0,1 0,2 0,3 ) newVolumeGroup=\"Data_1\" userLabel=\"Mail\""
			+ " capacity=1073741824 offset=0 raidLevel=5 segmentSize=128;\n"
			+ "remove volume [\"Mail\"] lunMapping hostGroup=defaultGroup;\n"), script);
		// Home lives in the group that Mail's command already created, so it names the group
		// instead of listing drives.
		assertTrue(script.contains("recover volume volumeGroup=\"Data_1\" userLabel=\"Home\" capacity=2147483648"
			+ " offset=1048576 raidLevel=5 segmentSize=128;\n"), script);
		// D7 is sparing, so only the other two drives of G2 are listed, with a note naming the
		// spare and the drive it covers.
		assertTrue(script.contains("// The associated volumeGroup did contain active spares ([1,3] sparing for [1,4])\n"
			+ "recover volume drives=(1,1 1,2 ) newVolumeGroup=\"Logs\" userLabel=\"Logs\""
			+ " capacity=536870912 offset=0 raidLevel=1 segmentSize=64;\n"), script);
		// The failed-drive commands come after a blank line at the very end, once every volume
		// exists.
		assertTrue(script.endsWith("\n\n" + FAULT_D2), script);

		// Every drive appears, including the spare, with its tray and slot split out of the
		// location field.
		assertEquals("SN1,Tray 0,Slot 1\nSN2,Tray 0,Slot 2\nSN3,Tray 0,Slot 3\n"
			+ "SN5,Tray 1,Slot 1\nSN6,Tray 1,Slot 2\nSN7,Tray 1,Slot 3\n", recovery.getDriveCsv());
		String[] volumes = recovery.getVolumeCsv().split("\n");
		// The volume CSV order is not fixed, so it is sorted before comparing.
		Arrays.sort(volumes);
		assertArrayEquals(new String[] {"Home,Data_1,V2", "Logs,Logs,V3", "Mail,Data_1,V1"}, volumes);
		assertEquals("on error continue;\nset storageArray mediaScanRate=30;\non error stop;\n",
			recovery.generateDefaultMappingCLICommands());
	}

	@Test
	void overlappingVolumeLosesToTheLaterRecord() throws Exception
	{
		// RAID 0 on two drives: each volume takes 1024 blocks of each drive, so V2 (1000 to 2023)
		// overlaps V1 (0 to 1023) and V3 at 2048 overlaps neither.
		String script = recover(
			"VolumeGroup,G1,G1,0,false,D1,D2",
			"Volume,V1,First,G1,512,1048576,0,65536,1,0",
			"Volume,V2,Second,G1,512,1048576,1000,65536,1,0",
			"Volume,V3,Third,G1,512,1048576,2048,65536,1,0",
			"Drive,D1,\"0,1\",SN1,G1,1,false,\"\"",
			"Drive,D2,\"0,2\",SN2,G1,1,false,\"\"");

		// V2 overlaps V1 and comes later, so V1 is dropped; V2 becomes the group's first volume
		// and creates it, and V3 is added to it.
		assertFalse(script.contains("First"), script);
		assertTrue(script.contains("newVolumeGroup=\"G1\" userLabel=\"Second\""), script);
		assertTrue(script.contains("volumeGroup=\"G1\" userLabel=\"Third\""), script);
	}

	@Test
	void labelsAreCleanedAndClashesRenamed() throws Exception
	{
		String script = recover(
			"VolumeGroup,G1,Grp,0,false,D1",
			"VolumeGroup,G2,Grp,0,false,D2",
			"Volume,V1,a_b,G1,512,1048576,0,65536,1,0",
			"Volume,V2,a_b,G2,512,1048576,0,65536,1,0",
			"Volume,V3,a b,G2,512,1048576,4096,65536,1,0",
			"Drive,D1,\"0,1\",SN1,G1,1,false,\"\"",
			"Drive,D2,\"0,2\",SN2,G2,1,false,\"\"");

		// Groups keep the first label; volumes go from the last record backwards.
		assertTrue(script.contains("// Changed volumeGroup label from (Grp) to (Conflict1)\n"), script);
		// Tracing backwards over the volumes: V3 "a b" is cleaned to a_b; V2 a_b then clashes and
		// becomes Conflict1; V1 a_b becomes Conflict2. G2's duplicate Grp label becomes Conflict1.
		assertTrue(script.contains("newVolumeGroup=\"Grp\" userLabel=\"Conflict2\""), script);
		assertTrue(script.contains("// Changed volume label from (a b) to (a_b)\n"), script);
		assertTrue(script.contains("volumeGroup=\"Conflict1\" userLabel=\"a_b\""), script);
		// V2 is at offset 0, so it creates Conflict1; V3 at 4096 then joins it.
		assertTrue(script.contains("newVolumeGroup=\"Conflict1\" userLabel=\"Conflict1\""), script);
		assertTrue(script.contains("remove volume [\"Conflict2\"]"), script);
	}

	@Test
	void missingVolumeIsCommentedOut() throws Exception
	{
		ConfigRecovery recovery = new ConfigRecovery(true, 1);
		String script = recover(recovery,
			"VolumeGroup,G1,G1,0,false,D1",
			"Volume,V1,Gone,G1,512,1048576,0,65536,1,0",
			"Volume,V1,Missing",
			"Drive,D1,\"0,1\",SN1,G1,2,false,\"\"");

		// The later "Missing" record for V1 makes its commands comments, with the reason stated
		// first.
		assertTrue(script.contains("// This command is commented out because the volume was last seen as missing\n"
			+ "// recover volume drives=(0,1 )"), script);
		assertTrue(script.contains("// remove volume [\"Gone\"]"), script);
		// D1's sixth field is 2, so it gets a fail block, but that block is commented out along
		// with the rest of the group.
		assertTrue(script.contains("// on error continue;\n// set drive[0,1] operationalState=failed;\n// on error stop;\n"), script);
		// A leading # marks the missing volume's row in the volume CSV.
		assertEquals("#Gone,G1,V1\n", recovery.getVolumeCsv());
	}

	@Test
	void groupWithTooManySparesInUseIsCommentedOut() throws Exception
	{
		String script = recover(
			"VolumeGroup,G1,G1,5,false,D1,D2,D3,D4,D5",
			"Volume,V1,Vol,G1,512,1048576,0,65536,1,0",
			"Drive,D1,\"0,1\",SN1,G1,1,false,\"\"",
			"Drive,D2,\"0,2\",SN2,G1,1,false,\"\"",
			"Drive,D3,\"0,3\",SN3,G1,2,false,\"\"",
			"Drive,D4,\"0,4\",SN4,G1,1,true,\"0,8\"",
			"Drive,D5,\"0,5\",SN5,G1,1,true,\"0,9\"");

		// This RAID 5 group has two drives sparing at once. The same reason line heads its
		// recover, remove and fail commands, and each of them is commented out.
		String reason = "// This command is commented out because the volumeGroup has too many in use spares"
			+ " ([0,4] sparing for [0,8], [0,5] sparing for [0,9])\n";
		assertTrue(script.contains(reason + "// recover volume drives=(0,1 0,2 0,3 )"), script);
		assertTrue(script.contains(reason + "// remove volume"), script);
		assertTrue(script.contains(reason + "// on error continue;\n// set drive[0,3]"), script);
	}

	@Test
	void olderFirmwareRenumbersGroupsAndUsesTheOlderSyntax() throws Exception
	{
		String script = recover(new ConfigRecovery(false, 1), TWO_GROUPS);

		// With false the group is not named; the second volume refers to it by number 1, and no
		// label change is noted.
		assertTrue(script.contains("recover volume drives=(0,1 0,2 0,3 ) userLabel=\"Mail\""), script);
		assertTrue(script.contains("recover volume volumeGroup=1 userLabel=\"Home\""), script);
		assertTrue(script.contains("recover volume drives=(1,1 1,2 ) userLabel=\"Logs\""), script);
		assertFalse(script.contains("Changed volumeGroup label"), script);
	}

	@Test
	void fileVersionTwoAddsWwnPreallocationAndSsid() throws Exception
	{
		String script = recover(new ConfigRecovery(true, 2),
			"VolumeGroup,G1,G1,0,false,D1",
			"Volume,V1,Vol,G1,512,1048576,0,65536,1,0,true,7",
			"Drive,D1,\"0,1\",SN1,G1,1,false,\"\"");

		// Version 2 reads two extra Volume fields, written as dssPreAllocate and SSID, and passes
		// the volume ID as the WWN.
		assertTrue(script.contains("userLabel=\"Vol\" volumeWWN=\"V1\" capacity=1048576 offset=0 raidLevel=0"
			+ " segmentSize=64 dssPreAllocate=true SSID=7;\n"), script);
	}

	@Test
	void badRecordNamesFileAndLine() throws Exception
	{
		Exception e = assertThrows(Exception.class, () -> recover(
			"VolumeGroup,G1,G1,0,false,D1",
			"Volume,V1,Vol,G1,512,lots,0,65536,1,0"));
		assertTrue(e.getMessage().startsWith(new File(m_Dir, "profile.csv") + " line 3: "), e.getMessage());

		e = assertThrows(Exception.class, () -> recover("Drive,D1,\"0,1\",SN1,G1"));
		// A Drive record with only five fields is rejected by name.
		assertTrue(e.getMessage().endsWith(" line 2: Truncated Drive record"), e.getMessage());
	}

	@Test
	void laterMissingOrBlankDriveRecordKeepsTheDrive() throws Exception
	{
		ConfigRecovery recovery = new ConfigRecovery(true, 1);
		String script = recover(recovery,
			"VolumeGroup,G1,G1,0,false,D1",
			"Volume,V1,Vol,G1,512,1048576,0,65536,1,0",
			"Drive,D1,\"0,1\",SN1,G1,2,false,\"\"",
			"Drive,D1,\"0,1\",Missing",
			"Drive,D1,\"0,1\",,G1,1,false,\"\"");

		// The Missing record and the record with an empty serial come later but do not replace the
		// first record. D1 keeps state 2, so it is still failed, and it keeps serial SN1.
		assertTrue(script.endsWith("set drive[0,1] operationalState=failed;\non error stop;\n"), script);
		assertEquals("SN1,Tray 0,Slot 1\n", recovery.getDriveCsv());
	}

	@Test
	void groupWithOnlyAMissingDriveRecordIsNotRecovered() throws Exception
	{
		List<String> lines = new ArrayList<>(Arrays.asList(TWO_GROUPS));
		// G3's only drive record says Missing, so its volume Lost must not be recovered; the G2
		// check shows the rest of the file still is.
		lines.addAll(List.of("VolumeGroup,G3,G3,0,false,D10", "Drive,D10,\"0,7\",Missing",
			"Volume,V9,Lost,G3,512,1048576,0,65536,1,0"));

		String script = recover(lines.toArray(new String[0]));

		assertFalse(script.contains("Lost"), script);
		assertTrue(script.contains("userLabel=\"Logs\""), script);
	}
}
