/*
 * Reads a controller configuration script line by line and builds the text of a recovery script
 * from a chosen subset of its commands. A line that matches one of the command forms goes through
 * Cleaner.cleanCLILine, and when cleaning changes it, a comment holding the original line is
 * written first. Hot-spare lines are commented out when the given ConfigRecovery maps the drive to
 * a volume group that cannot be recovered without that spare. Separately, each create-volume line
 * yields a set-owner command using the cleaned label, wrapped between error-continue and
 * error-stop commands. Lines matching neither pattern are dropped from the output.
 */
package engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ConfigurationParser goes through a controller configuration script, looking for script
 * commands such as those that create host or host group configurations.  Each command is then run
 * through the Cleaner class to validate and correct the command.  These commands are collected
 * into the text of a recovery script.
 */
public class ConfigurationParser
{
	private static final String WHITESPACE_REGEX = "\\s+";
	private static final String OPTIONAL_WHITESPACE_REGEX = "\\s*";
	private static final String EQUALS = "=";
	private static final String ANYTHING = ".*?";
	private static final String CLI_COMMENT_START = "// ";
	/**
	 * Case-insensitive, so the keywords loaded from the resource bundle match in any letter case.
	 */
	private static final int COMMAND_REGEX_FLAGS = Pattern.CASE_INSENSITIVE;
	
	/**
	 * Group 1 captures the tray and group 2 the slot; for "SET DRIVE [0,10] HOTSPARE=" they are
	 * "0" and "10".
	 */
	private static final String HOT_SPARE_REGEX =
		// "SET DRIVE [0,10] HOTSPARE="
		Resource.getString("CLI_SET_COMMAND") + WHITESPACE_REGEX +
		Resource.getString("CLI_DRIVE") + OPTIONAL_WHITESPACE_REGEX + 
		"\\[" + OPTIONAL_WHITESPACE_REGEX +
		"(\\d+)" + OPTIONAL_WHITESPACE_REGEX + "," + OPTIONAL_WHITESPACE_REGEX +
		"(\\d+)" + OPTIONAL_WHITESPACE_REGEX +
		"\\]" + ANYTHING +
		Resource.getString("CLI_HOT_SPARE") + OPTIONAL_WHITESPACE_REGEX + EQUALS;
	private static final Pattern HOT_SPARE_PATTERN = Pattern.compile(
			HOT_SPARE_REGEX, COMMAND_REGEX_FLAGS);
	
	/**
	 * Group 1 is the label inside the quotes and group 2 the owner letter; at least one whitespace
	 * character must follow the owner value.
	 */
	private static final String CREATE_VOLUME_REGEX =
		// "CREATE VOLUME ... USERLABEL=\"label\" ... OWNER=A "
		Resource.getString("CLI_CREATE_COMMAND") + WHITESPACE_REGEX +
		Resource.getString("CLI_VOLUME") + WHITESPACE_REGEX +
		ANYTHING +
		WHITESPACE_REGEX +
		Resource.getString("CLI_USER_LABEL") + OPTIONAL_WHITESPACE_REGEX +
		EQUALS + OPTIONAL_WHITESPACE_REGEX +
		"\"([^\"]+)\"" +
		WHITESPACE_REGEX + "(?:" + ANYTHING + WHITESPACE_REGEX + ")*" +
		Resource.getString("CLI_OWNER") + OPTIONAL_WHITESPACE_REGEX + EQUALS + OPTIONAL_WHITESPACE_REGEX +
		"([a|b])" +
		WHITESPACE_REGEX;
	private static final Pattern CREATE_VOLUME_PATTERN = Pattern.compile(
			CREATE_VOLUME_REGEX, COMMAND_REGEX_FLAGS);
	
	/**
	 * Each entry is one accepted command form; the static block joins them into a single
	 * alternation.
	 */
	private static final String[] COMMAND_REGEX_ARRAY =
	{
			Resource.getString("CLI_CREATE_COMMAND") + WHITESPACE_REGEX + "(" +
			Resource.getString("CLI_HOST") + "|" +
			Resource.getString("CLI_HOST_GROUP") + "|" +
			Resource.getString("CLI_HOST_PORT") + "|" +
			Resource.getString("CLI_ISCSI_INITIATOR") +
			")",
			
			Resource.getString("CLI_SET_COMMAND") + WHITESPACE_REGEX +
			Resource.getString("CLI_VOLUME") + WHITESPACE_REGEX + ANYTHING + 
			Resource.getString("CLI_LOGICAL_UNIT_NUMBER") + OPTIONAL_WHITESPACE_REGEX + EQUALS,
			Resource.getString("CLI_SET_COMMAND") + WHITESPACE_REGEX +
			Resource.getString("CLI_STORAGE_ARRAY") + WHITESPACE_REGEX + ANYTHING +
			Resource.getString("CLI_MEDIA_SCAN_RATE")+ OPTIONAL_WHITESPACE_REGEX + EQUALS,
			Resource.getString("CLI_SET_COMMAND") + WHITESPACE_REGEX +
			Resource.getString("CLI_STORAGE_ARRAY") + WHITESPACE_REGEX + ANYTHING +
			Resource.getString("CLI_USER_LABEL")+ OPTIONAL_WHITESPACE_REGEX + EQUALS,
			Resource.getString("CLI_SET_COMMAND") + WHITESPACE_REGEX +
			Resource.getString("CLI_DRIVE") + ANYTHING + WHITESPACE_REGEX +
			Resource.getString("CLI_HOT_SPARE") + OPTIONAL_WHITESPACE_REGEX + EQUALS,
			Resource.getString("CLI_SET_COMMAND") + WHITESPACE_REGEX +
			Resource.getString("CLI_STORAGE_ARRAY") + WHITESPACE_REGEX +
			"(" +
				Resource.getString("CLI_CACHE_BLOCK_SIZE") + "|" +
				Resource.getString("CLI_CACHE_FLUSH_START") + "|" +
				Resource.getString("CLI_CACHE_FLUSH_STOP") + "|" +
				")" + OPTIONAL_WHITESPACE_REGEX + EQUALS,
	};
	
	private static final Pattern MAPPING_COMMANDS_PATTERN;
	
	static
	{
		// Builds "((form1)|(form2)|...).*?", so with matches() a line must begin with one of the
		// forms, and any text may follow it.
		StringBuilder regex = new StringBuilder();
		regex.append("(");
		for (int i = 0; i < COMMAND_REGEX_ARRAY.length; i++)
		{
			regex.append("(").append(COMMAND_REGEX_ARRAY[i]).append(")");
			// Separators go only between entries, so no empty alternative is added that would
			// match every line.
			if (i < COMMAND_REGEX_ARRAY.length - 1)
			{
				regex.append("|");
			}
		}
		regex.append(")").append(ANYTHING);
		MAPPING_COMMANDS_PATTERN = Pattern.compile(regex.toString(), COMMAND_REGEX_FLAGS);
	}
	
	
	/**
	 * Process the controller configuration file to replace invalid commands with valid commands.
	 * @param file				Controller configuration file to process
	 * @param configRecovery	ConfigRecovery used to look up drives; may be null
	 * @return					The text of a recovery file
	 */
	public String processConfigurationFile(File file, ConfigRecovery configRecovery)
		throws Exception
	{
		BufferedReader br = new BufferedReader(new FileReader(file));
		StringBuilder output = new StringBuilder();
		String line;
		// The matchers are created once on empty input and reset for each line to avoid
		// recompiling or reallocating.
		Matcher mappingCommandsMatcher = MAPPING_COMMANDS_PATTERN.matcher("");
		Matcher hotSpareMatcher = HOT_SPARE_PATTERN.matcher("");
		Matcher createVolumeMatcher = CREATE_VOLUME_PATTERN.matcher("");
		
		try
		{
			while ((line = br.readLine()) != null)
			{
				boolean commentOutLine = false;
				mappingCommandsMatcher.reset(line);
				if (mappingCommandsMatcher.matches())
				{
					// The cleaned line is what gets emitted; comparing it with the original
					// decides whether an explanatory note is written.
					String newLine = Cleaner.cleanCLILine(line);
					if (!newLine.equals(line))
					{
						output.append(CLI_COMMENT_START);
						output.append("Modified this command.  Used to be: ").append(line);
						output.append("\n");
					}
				
					// If the line is sparing for a drive that needs to live off of its spare, comment it out.
					hotSpareMatcher.reset(newLine);
					// With a null configRecovery, as main passes, hot-spare lines are emitted
					// without this check; the captured groups are digits only, so parseInt fails
					// only on values beyond the int range.
					if (configRecovery != null && hotSpareMatcher.find())
					{
						Drive d = configRecovery.getDrive(Integer.parseInt(hotSpareMatcher.group(1)),
								Integer.parseInt(hotSpareMatcher.group(2)));
						// A drive that no validated VolumeGroup has claimed has no m_VolumeGroup,
						// so its line stays active.
						if (d != null && d.m_VolumeGroup != null)
						{
							if (!d.m_VolumeGroup.isRecoverableWithoutSpares())
							{
								output.append(CLI_COMMENT_START);
								output.append("This command is commented out because this drive was actively ");
								output.append("sparing for drive [").append(d.getDriveRecord().getSparedForTray()).append(",");
								output.append(d.getDriveRecord().getSparedForSlot()).append("] whose ");
								output.append(Resource.getString("CLI_VOLUME_GROUP")).append(" (");
								output.append(d.m_VolumeGroup.m_UserLabel);
								output.append(") is not recoverable without using it.");
								output.append("\n");
								commentOutLine = true;
							}
						}
					}
				
					// Prefixing keeps the command visible in the recovery script but inactive.
					if (commentOutLine)
					{
						output.append(CLI_COMMENT_START);
					}
					output.append(newLine).append("\n");
				}
			
				// Runs on the original line, for every line, regardless of whether the mapping
				// match above succeeded.
				createVolumeMatcher.reset(line);
				if (createVolumeMatcher.find())
				{
					// Emit some preliminary commands
					output.append(Resource.getString("CLI_ERROR_CONTINUE")).append(";\n");
				
					String origUserLabel = createVolumeMatcher.group(1);
					String owner = createVolumeMatcher.group(2);
					// The cleaned label, not the original one, goes into the emitted command.
					String cleanUserLabel = Cleaner.cleanUserLabel(origUserLabel);
					if (!origUserLabel.equals(cleanUserLabel))
					{
						output.append(CLI_COMMENT_START);
						output.append("Modified the label in this command.  Changed (");
						output.append(origUserLabel).append(") to (");
						output.append(cleanUserLabel).append(")");
						output.append("\n");
					}
					
					// Emits a command of the form: set volume ["label"] owner=a;
					output.append(Resource.getString("CLI_SET_COMMAND")).append(" ");
					output.append(Resource.getString("CLI_VOLUME")).append(" [\"");
					output.append(cleanUserLabel).append("\"] ");
					output.append(Resource.getString("CLI_OWNER")).append("=");
					output.append(owner).append(";\n");
				
					// Emit some post-amble commands
					output.append(Resource.getString("CLI_ERROR_STOP")).append(";\n");
				}
			}
		}
		finally
		{
			// Closes the reader even when reading or cleaning throws.
			br.close();
		}
		
		return output.toString();
	}
	
	
	/**
	 * Prints the recovery text for the file named in the first argument; no ConfigRecovery is
	 * supplied, so no hot-spare lines are commented out.
	 */
	public static void main(String[] args)
		throws Exception
	{
		ConfigurationParser p = new ConfigurationParser();
		System.out.print(p.processConfigurationFile(new File(args[0]), null));
	}
};
