/*
 * Turns a CSV recovery file of VolumeGroup, Volume and Drive rows into a CLI script that recreates
 * the volumes. processRecoveryFile clears the per-run state, parses rows into record vectors,
 * folds records that share a WWN into one object per WWN, validates groups against the drive map
 * and volumes against the group map, and makes validated labels unique. It then optionally
 * renumbers group labels and emits the commands. getDriveCsv, getVolumeCsv and getDrive read the
 * maps left by the last processRecoveryFile call, so they give empty results before it.
 */
package engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class ConfigRecovery
{
//-------------------------------------------------------------------------------------------------
// Private Constants
//-------------------------------------------------------------------------------------------------

    private static final int BYTES_PER_KILOBYTE = 1024;

    /**
     * Prefixed to explanatory notes and to every statement of a command that must not run.
     */
    private static final String CLI_COMMENT_START = "// ";
    private static final String CSV_COMMENT_START = "#";

    /**
     * Only these two drive status values are exempt from set-drive-failed commands; every other
     * status gets one.
     */
    private static final int DRIVE_STATUS_OPTIMAL = 1;
    private static final int DRIVE_STATUS_REPLACED = 3;

//-------------------------------------------------------------------------------------------------
// Public Static Methods
//-------------------------------------------------------------------------------------------------

    public static void main(String[] args) throws Exception
    {
        // Exactly one argument, the CSV path, is accepted; anything else prints usage and exits
        // with status 1.
        if (args.length != 1)
        {
            System.err.println("Usage: java ConfigRecovery csvFileName");
            System.exit(1);
        }

        // Post-firmware syntax with file version 1, so the version-2 fields (WWN, DSS prealloc,
        // SSID) are left out of recovery commands.
        ConfigRecovery configRecovery = new ConfigRecovery(true, 1);
        System.out.println(configRecovery.processRecoveryFile(new File(args[0])));
    }

//-------------------------------------------------------------------------------------------------
// Private Data
//-------------------------------------------------------------------------------------------------

    private Vector<VolumeGroupRecord> m_VolumeGroupRecords = new Vector<>();
    private Vector<VolumeRecord> m_VolumeRecords = new Vector<>();
    private Vector<DriveRecord> m_DriveRecords = new Vector<>();

    /**
     * Keyed by WWN, one object per distinct WWN after extractRecords.
     */
    private Hashtable<String, Drive> m_Drives = new Hashtable<>();
    private Hashtable<String, Volume> m_Volumes = new Hashtable<>();
    private Hashtable<String, VolumeGroup> m_VolumeGroups = new Hashtable<>();

    /**
     * Labels already given out in this run; checkForLabelConflict consults and fills them to keep
     * labels unique.
     */
    private Set<String> m_VolumeLabels = new TreeSet<>();
    private Set<String> m_VolumeGroupLabels = new TreeSet<>();

    /**
     * Selects the recovery command syntax. When false, group labels are also renumbered before
     * commands are built.
     */
    private boolean m_PostRAIDCore2FW = true;
    /**
     * Passed to VolumeRecord when parsing; only the value 2 adds the extra WWN, DSS prealloc and
     * SSID fields to recovery commands.
     */
    private int m_FileVersion;

//-------------------------------------------------------------------------------------------------
// Public Constructors
//-------------------------------------------------------------------------------------------------

    public ConfigRecovery(boolean postRAIDCore2FW, int version)
    {
        m_PostRAIDCore2FW = postRAIDCore2FW;
        m_FileVersion = version;
    }

//-------------------------------------------------------------------------------------------------
// Public Methods
//-------------------------------------------------------------------------------------------------

    public String processRecoveryFile(File file) throws Exception
    {
        // Clearing first lets one instance process several files without carrying over records,
        // objects or taken labels.
        initialize();
        extractRecords(file);

        if (!m_PostRAIDCore2FW)
        {
            reAlignVolumeGroupUserLabel();
        }

        return generateCLICommands();
    }

    public String getDriveCsv()
    {
        // Sorted by tray, then slot. Example output row: serial,Tray 0,Slot 5.
        Set<Drive> sortedDrives = new TreeSet<>(new DriveComparator());
        StringBuilder string = new StringBuilder();

        sortedDrives.addAll(m_Drives.values());

        for (Drive drive : sortedDrives)
        {
            // Drives flagged missing get no row.
            if (!drive.m_DriveRecord.m_IsMissing)
            {
                string.append(drive.m_DriveRecord.m_SerialNumber).append(",");
                string.append("Tray ").append(drive.m_DriveRecord.m_Tray).append(",");
                string.append("Slot ").append(drive.m_DriveRecord.m_Slot);
                string.append("\n");
            }
        }
        return string.toString();
    }

    public String getVolumeCsv()
    {
        StringBuilder string = new StringBuilder();

        // Hashtable iteration order is unspecified, so rows come out in no set order.
        for (Volume volume : m_Volumes.values())
        {
            VolumeGroup group = m_VolumeGroups.get(volume.m_VolumeRecord.m_VolumeGroupWwn);

            if (volume.isValidated())
            {
                // Missing volumes are still listed, but their row begins with the CSV comment
                // mark.
                if (volume.getVolumeRecord().isMissing())
                {
                    string.append(CSV_COMMENT_START);
                }

                string.append(volume.m_UserLabel).append(",");
                string.append(group.m_UserLabel).append(",");
                string.append(volume.m_VolumeRecord.m_Wwn);
                string.append("\n");
            }
        }

        return string.toString();
    }

    public String generateDefaultMappingCLICommands()
    {
        StringBuilder string = new StringBuilder();

        // Emits three statements: continue on error, set the array media scan rate back to its
        // default, stop on error. It undoes the disabled scan rate written by
        // buildSetupCLICommands.
        string.append(Resource.getString("CLI_ERROR_CONTINUE")).append(";\n");
        string.append(Resource.getString("CLI_SET_COMMAND")).append(" ");
        string.append(Resource.getString("CLI_STORAGE_ARRAY")).append(" ");
        string.append(Resource.getString("CLI_MEDIA_SCAN_RATE")).append("=");
        string.append(Resource.getString("CLI_MEDIA_SCAN_DEFAULT")).append(";\n");
        string.append(Resource.getString("CLI_ERROR_STOP")).append(";\n");

        return string.toString();
    }

//-------------------------------------------------------------------------------------------------
// Package Methods
//-------------------------------------------------------------------------------------------------

    Drive getDrive(int tray, int slot)
    {
        // Linear search over all drives; returns null when no drive sits at that tray and slot.
        Drive foundDrive = null;

        for (Drive drive : m_Drives.values())
        {
            if ((drive.getDriveRecord().getTray() == tray) &&
                (drive.getDriveRecord().getSlot() == slot))
            {
                foundDrive = drive;
                break;
            }
        }

        return foundDrive;
    }

//-------------------------------------------------------------------------------------------------
// Private Methods
//-------------------------------------------------------------------------------------------------

    private void initialize()
    {
        m_VolumeGroupRecords.clear();
        m_VolumeRecords.clear();
        m_DriveRecords.clear();

        m_Drives.clear();
        m_Volumes.clear();
        m_VolumeGroups.clear();

        m_VolumeLabels.clear();
        m_VolumeGroupLabels.clear();
    }

    private void extractRecords(File file) throws Exception
    {
        CsvParser csvParser = new CsvParser(file);
        String[] tokens;
        // Counts rows returned by the parser, starting at 1, so a parse error can name the failing
        // row.
        int lineNumber = 1;

        try
        {
            while ((tokens = csvParser.nextLine()) != null)
            {
                try
                {
                    // Rows whose first token is none of the three kinds are skipped without error.
                    if (tokens.length >= 1)
                    {
                        if (tokens[0].equals("VolumeGroup"))
                        {
                            m_VolumeGroupRecords.add(new VolumeGroupRecord(tokens));
                        }
                        else if (tokens[0].equals("Volume"))
                        {
                            m_VolumeRecords.add(new VolumeRecord(tokens, m_FileVersion));
                        }
                        else if (tokens[0].equals("Drive"))
                        {
                            m_DriveRecords.add(new DriveRecord(tokens));
                        }
                    }
                }
                catch (Exception e)
                {
                    // Rewraps the error with the file and row number and keeps the original as the
                    // cause.
                    throw new Exception(file + " line " + lineNumber + ": " + e.getMessage(), e);
                }
                lineNumber ++;
            }
        }
        finally
        {
            // Closes the parser whether parsing ends normally or by an exception.
            csvParser.close();
        }

        // The first record for a WWN creates the object with its index; each later record with the
        // same WWN is passed to update with its own index.
        for (int index = 0; index < m_VolumeGroupRecords.size(); index++)
        {
            VolumeGroupRecord volumeGroupRecord = m_VolumeGroupRecords.elementAt(index);
            VolumeGroup volumeGroup = m_VolumeGroups.get(volumeGroupRecord.getWwn());

            if (volumeGroup == null)
            {
                m_VolumeGroups.put(volumeGroupRecord.getWwn(), new VolumeGroup(index, volumeGroupRecord));
            }
            else
            {
                volumeGroup.update(index, volumeGroupRecord);
            }
        }

        for (int index = 0; index < m_VolumeRecords.size(); index++)
        {
            VolumeRecord volumeRecord = m_VolumeRecords.elementAt(index);
            Volume volume = m_Volumes.get(volumeRecord.getWwn());

            if (volume == null)
            {
                m_Volumes.put(volumeRecord.getWwn(), new Volume(index, volumeRecord));
            }
            else
            {
                volume.update(index, volumeRecord);
            }
        }

        for (int index = 0; index < m_DriveRecords.size(); index++)
        {
            DriveRecord driveRecord = m_DriveRecords.elementAt(index);
            Drive drive = m_Drives.get(driveRecord.getWwn());

            if (drive == null)
            {
                m_Drives.put(driveRecord.getWwn(), new Drive(index, driveRecord));
            }
            else
            {
                drive.update(index, driveRecord);
            }
        }

        // Groups are validated in ascending sequence order, so when two cleaned labels clash, the
        // group read earlier keeps its label and the later one is renamed. Groups are done before
        // volumes because volume validation is given the group map.
        Set<VolumeGroup> volumeGroupSet = new TreeSet<>(new VolumeGroupComparator());
        volumeGroupSet.addAll(m_VolumeGroups.values());

        for (VolumeGroup volumeGroup : volumeGroupSet)
        {
            volumeGroup.validate(m_Drives);

            if (volumeGroup.isValidated())
            {
                checkForLabelConflict(volumeGroup);
            }
        }

        // Volumes run in descending sequence order, so on a label clash the volume read last keeps
        // its label.
        Set<Volume> volumeSet = new TreeSet<>(new VolumeComparator());
        volumeSet.addAll(m_Volumes.values());

        for (Volume volume : volumeSet)
        {
            volume.validate(m_VolumeGroups);

            if (volume.isValidated())
            {
                checkForLabelConflict(volume);
            }
        }
    }


    /**
     * Starts with the setup command, then has two passes over validated groups in ascending
     * sequence order. The first pass writes, per group, recovery and unmapping commands: present
     * volumes first, then missing ones. The first volume written carries the drive list. The
     * second pass appends drive-fault commands after every recovery command.
     */
    private String generateCLICommands()
    {
        StringBuilder cliCommands = new StringBuilder();
        List<Volume> missingVolumeList = new ArrayList<>();

        cliCommands.append(buildSetupCLICommands());

        Set<VolumeGroup> sortedVolumeGroups = new TreeSet<>(new VolumeGroupComparator());
        sortedVolumeGroups.addAll(m_VolumeGroups.values());

        for (VolumeGroup volumeGroup : sortedVolumeGroups)
        {
            // Reset per group so missing volumes are written only under their own group.
            missingVolumeList.clear();
            boolean isFirst = true;

            if (volumeGroup.isValidated())
            {
                for (Volume volume : volumeGroup.m_VolumeSet)
                {
                    if (volume.getVolumeRecord().isMissing())
                    {
                        missingVolumeList.add(volume);
                    }
                    else
                    {
                        cliCommands.append(buildRecoveryCommand(volume, volumeGroup, isFirst));
                        cliCommands.append(buildUnmappingCommand(volume, volumeGroup));
                        isFirst = false;
                        cliCommands.append("\n");
                    }
                }

                for (Volume volume : missingVolumeList)
                {
                    cliCommands.append(buildRecoveryCommand(volume, volumeGroup, isFirst));
                    cliCommands.append(buildUnmappingCommand(volume, volumeGroup));

                    // Only when a group's first written volume is missing are its fault commands
                    // emitted here, all commented out. Such a group has no present volumes,
                    // because present ones would have been written first, so the second pass adds
                    // nothing for it.
                    if (isFirst)
                    {
                        cliCommands.append(buildDriveFaultCommands(volume, volumeGroup));
                    }

                    isFirst = false;
                    cliCommands.append("\n");
                }

                // A blank line separates groups that had any volumes.
                if (volumeGroup.m_VolumeSet.size() > 0)
                {
                    cliCommands.append("\n");
                }
            }
        }

        // For each group that has a present volume, fault commands are added once. They use the
        // first present volume, so they are not commented out for a missing volume.
        for (VolumeGroup volumeGroup : sortedVolumeGroups)
        {
            boolean isFirst = true;

            if (volumeGroup.isValidated())
            {
                for (Volume volume : volumeGroup.m_VolumeSet)
                {
                    if (!volume.getVolumeRecord().isMissing())
                    {
                        if (isFirst)
                        {
                            cliCommands.append(buildDriveFaultCommands(volume, volumeGroup));
                        }

                        isFirst = false;
                    }
                }
            }
        }

        return cliCommands.toString();
    }

    private String buildSetupCLICommands()
    {
        StringBuilder string = new StringBuilder();

        // Disables the array media scan for the duration of the script.
        string.append(Resource.getString("CLI_SET_COMMAND")).append(" ");
        string.append(Resource.getString("CLI_STORAGE_ARRAY")).append(" ");
        string.append(Resource.getString("CLI_MEDIA_SCAN_RATE")).append("=");
        string.append(Resource.getString("CLI_MEDIA_SCAN_DISABLED")).append(";\n");
        return string.toString();
    }

    private String buildDriveFaultCommands(Volume volume, VolumeGroup volumeGroup)
    {
        StringBuilder string = new StringBuilder();

        // Drives are taken in the group's drive list order; hot spares are included when their
        // status qualifies.
        for (Drive drive : volumeGroup.m_DriveList)
        {
            if ((drive.getDriveRecord().getStatus() != DRIVE_STATUS_OPTIMAL) &&
                (drive.getDriveRecord().getStatus() != DRIVE_STATUS_REPLACED))
            {
                string.append(buildDriveFaultCommand(drive, volume, volumeGroup));
            }
        }

        return string.toString();
    }

    /**
     * Builds the three statements continue on error, set drive[tray,slot] failed, stop on error.
     * If the volume is missing or the group is not recoverable without spares, each applicable
     * reason adds a note line, and all three statements are prefixed with the comment mark.
     */
    private String buildDriveFaultCommand(Drive drive, Volume volume, VolumeGroup volumeGroup)
    {
        boolean isCommentedOut = false;
        StringBuilder string = new StringBuilder();

        if (volume.getVolumeRecord().isMissing())
        {
            string.append(CLI_COMMENT_START);
            string.append("This command is commented out because the ");
            string.append(Resource.getString("CLI_VOLUME"));
            string.append(" was last seen as missing");
            string.append("\n");
            isCommentedOut = true;
        }

        if (!volumeGroup.isRecoverableWithoutSpares())
        {
            string.append(CLI_COMMENT_START);
            string.append("This command is commented out because the ");
            string.append(Resource.getString("CLI_VOLUME_GROUP"));
            string.append(" has too many in use spares (");
            string.append(buildSpareString(volumeGroup));
            string.append(")\n");
            isCommentedOut = true;
        }

        // The mark goes on each statement separately, because each one ends with its own newline.
        if (isCommentedOut)
        {
            string.append(CLI_COMMENT_START);
        }

        string.append(Resource.getString("CLI_ERROR_CONTINUE")).append(";\n");

        if (isCommentedOut)
        {
            string.append(CLI_COMMENT_START);
        }

        string.append(Resource.getString("CLI_SET_COMMAND")).append(" ");
        string.append(Resource.getString("CLI_DRIVE"));
        string.append("[").append(drive.getDriveRecord().getTray());
        string.append(",").append(drive.getDriveRecord().getSlot()).append("] ");
        string.append(Resource.getString("CLI_OPERATIONAL_STATE")).append("=");
        string.append(Resource.getString("CLI_FAILED_STATE")).append(";\n");

        if (isCommentedOut)
        {
            string.append(CLI_COMMENT_START);
        }

        string.append(Resource.getString("CLI_ERROR_STOP")).append(";\n");

        return string.toString();
    }

    /**
     * Removes the volume's LUN mapping from the default host group. It is commented out for the
     * same two reasons as the fault command, and it repeats the label-change note when cleaning or
     * conflict renaming altered the volume label.
     */
    private String buildUnmappingCommand(Volume volume, VolumeGroup volumeGroup)
    {
        boolean isCommentedOut = false;
        StringBuilder string = new StringBuilder();

        if (!volume.m_VolumeRecord.m_UserLabel.equals(volume.m_UserLabel))
        {
            string.append(CLI_COMMENT_START);
            string.append("Changed ");
            string.append(Resource.getString("CLI_VOLUME"));
            string.append(" label from (");
            string.append(volume.m_VolumeRecord.m_UserLabel);
            string.append(") to (").append(volume.m_UserLabel).append(")");
            string.append("\n");
        }

        if (volume.getVolumeRecord().isMissing())
        {
            string.append(CLI_COMMENT_START);
            string.append("This command is commented out because the ");
            string.append(Resource.getString("CLI_VOLUME"));
            string.append(" was last seen as missing");
            string.append("\n");
            isCommentedOut = true;
        }

        if (!volumeGroup.isRecoverableWithoutSpares())
        {
            string.append(CLI_COMMENT_START);
            string.append("This command is commented out because the ");
            string.append(Resource.getString("CLI_VOLUME_GROUP"));
            string.append(" has too many in use spares (");
            string.append(buildSpareString(volumeGroup));
            string.append(")\n");
            isCommentedOut = true;
        }

        if (isCommentedOut)
        {
            string.append(CLI_COMMENT_START);
        }

        string.append(Resource.getString("CLI_REMOVE_COMMAND")).append(" ");
        string.append(Resource.getString("CLI_VOLUME"));
        // Uses the final cleaned and unique label, which matches the label given in the recovery
        // command.
        string.append(" [\"").append(volume.m_UserLabel).append("\"] ");
        string.append(Resource.getString("CLI_LUN_MAPPING")).append(" ");
        string.append(Resource.getString("CLI_HOST_GROUP")).append("=");
        string.append(Resource.getString("CLI_DEFAULT_HOST_GROUP"));
        string.append(";\n");

        return string.toString();
    }

    /**
     * Builds one recover-volume statement. The first volume of a group lists the group's non-spare
     * drives, and in post-firmware mode names a new group. Later volumes refer to the existing
     * group by label.
     */
    private String buildRecoveryCommand(Volume volume, VolumeGroup volumeGroup, boolean isFirstVolume)
    {
        boolean isCommentedOut = false;
        StringBuilder string = new StringBuilder();

        if (!volume.m_VolumeRecord.m_UserLabel.equals(volume.m_UserLabel))
        {
            string.append(CLI_COMMENT_START);
            string.append("Changed ");
            string.append(Resource.getString("CLI_VOLUME"));
            string.append(" label from (");
            string.append(volume.m_VolumeRecord.m_UserLabel);
            string.append(") to (").append(volume.m_UserLabel).append(")");
            string.append("\n");
        }

        if (!volumeGroup.m_VolumeGroupRecord.m_UserLabel.equals(volumeGroup.m_UserLabel))
        {
            string.append(CLI_COMMENT_START);
            string.append("Changed ");
            string.append(Resource.getString("CLI_VOLUME_GROUP"));
            string.append(" label from (");
            string.append(volumeGroup.m_VolumeGroupRecord.m_UserLabel);
            string.append(") to (").append(volumeGroup.m_UserLabel).append(")");
            string.append("\n");
        }

        if (volume.getVolumeRecord().isMissing())
        {
            string.append(CLI_COMMENT_START);
            string.append("This command is commented out because the");
            string.append(" ").append(Resource.getString("CLI_VOLUME"));
            string.append(" was last seen as missing");
            string.append("\n");
            isCommentedOut = true;
        }

        if (!volumeGroup.isRecoverableWithoutSpares())
        {
            string.append(CLI_COMMENT_START);
            string.append("This command is commented out because the");
            string.append(" ").append(Resource.getString("CLI_VOLUME_GROUP"));
            string.append(" has too many in use spares (");
            string.append(buildSpareString(volumeGroup));
            string.append(")\n");
            isCommentedOut = true;
        }
        else if (volumeGroup.m_SpareCount > 0)
        {
            string.append(CLI_COMMENT_START);
            string.append("The");
            string.append(" associated ");
            string.append(Resource.getString("CLI_VOLUME_GROUP"));
            string.append(" did contain active");
            string.append(" spares (");
            string.append(buildSpareString(volumeGroup));
            string.append(")\n");
        }

        if (isCommentedOut)
        {
            string.append(CLI_COMMENT_START);
        }

        string.append(Resource.getString("CLI_RECOVER_COMMAND")).append(" ");
        string.append(Resource.getString("CLI_VOLUME"));

        if (isFirstVolume)
        {
            List<Drive> driveList = volumeGroup.getDriveList();
            string.append(" ").append(Resource.getString("CLI_DRIVES")).append("=(");

            // Each non-spare drive is written as tray,slot or, for drives flagged m_IsWembley,
            // tray,drawer,slot, each followed by a space. For example, two drives give (0,1 0,2 ).
            for (Drive drive : driveList)
            {
                if (!drive.getDriveRecord().isHotSpare())
                {
                    if (!drive.getDriveRecord().m_IsWembley)
                    {
                        string.append(drive.getDriveRecord().m_Tray).append(",");
                        string.append(drive.getDriveRecord().m_Slot).append(" ");
                    }
                    else
                    {
                        string.append(drive.getDriveRecord().m_Tray).append(",");
                        string.append(drive.getDriveRecord().m_Drawer).append(",");
                        string.append(drive.getDriveRecord().m_Slot).append(" ");
                    }
                }
            }

            string.append(")");

            if (m_PostRAIDCore2FW)
            {
                string.append(" ").append(Resource.getString("CLI_NEW_VOLUME_GROUP"));
            }
        }
        else
        {
            string.append(" ").append(Resource.getString("CLI_VOLUME_GROUP"));
        }

        // Post-firmware mode always writes the quoted group label. Pre-firmware mode writes it
        // unquoted, and only on later volumes, so a first volume in that mode carries a drive list
        // but no group label.
        if (m_PostRAIDCore2FW)
        {
            string.append("=\"").append(volumeGroup.m_UserLabel).append("\"");
        }
        else if (!isFirstVolume)
        {
            string.append("=").append(volumeGroup.m_UserLabel);
        }


        string.append(" ").append(Resource.getString("CLI_USER_LABEL"));
        string.append("=\"").append(volume.m_UserLabel).append("\"");

        if (m_FileVersion == 2)
        {
            string.append(" ").append(Resource.getString("CLI_VOLUME_WWN"));
            string.append("=\"").append(volume.m_VolumeRecord.m_Wwn).append("\"");
        }

        string.append(" ").append(Resource.getString("CLI_CAPACITY"));
        string.append("=").append(volume.m_VolumeRecord.m_Capacity);

        string.append(" ").append(Resource.getString("CLI_OFFSET"));
        string.append("=").append(volume.m_VolumeRecord.m_Offset);

        string.append(" ").append(Resource.getString("CLI_RAID_LEVEL"));
        string.append("=").append(volumeGroup.m_VolumeGroupRecord.m_RaidLevel);

        string.append(" ").append(Resource.getString("CLI_SEGMENT_SIZE"));
        // Segment size is converted from bytes to kilobytes by integer division, for example
        // 131072 becomes 128.
        string.append("=").append(volume.m_VolumeRecord.m_SegmentSize / BYTES_PER_KILOBYTE);

        if (m_FileVersion == 2)
        {
            string.append(" ").append(Resource.getString("CLI_DSSPREALLOC"));
            string.append("=").append(volume.m_VolumeRecord.m_DssPrealloc);

            string.append(" ").append(Resource.getString("CLI_SSID"));
            string.append("=").append(volume.m_VolumeRecord.m_SSID);
        }

        string.append(";\n");

        return string.toString();
    }

    /**
     * The label is cleaned first. While it is taken, it is replaced with the CONFLICT_NAME text
     * plus a counter starting at 1: if that text plus 1 is also taken, the text plus 2 is tried
     * next, and so on. The final label is added to the set so later volumes see it.
     */
    private void checkForLabelConflict(Volume volume)
    {
        int counter = 1;

        volume.m_UserLabel = Cleaner.cleanUserLabel(volume.m_UserLabel);

        while (m_VolumeLabels.contains(volume.m_UserLabel))
        {
            volume.m_UserLabel = Resource.getString("CONFLICT_NAME") + counter ++;
        }

        m_VolumeLabels.add(volume.m_UserLabel);
    }

    /**
     * Same scheme as for volumes, but over the separate set of group labels, so a volume and a
     * group may share a label.
     */
    private void checkForLabelConflict(VolumeGroup volumeGroup)
    {
        int counter = 1;

        volumeGroup.m_UserLabel = Cleaner.cleanUserLabel(volumeGroup.m_UserLabel);

        while (m_VolumeGroupLabels.contains(volumeGroup.m_UserLabel))
        {
            volumeGroup.m_UserLabel = Resource.getString("CONFLICT_NAME") + counter ++;
        }

        m_VolumeGroupLabels.add(volumeGroup.m_UserLabel);
    }

    /**
     * Lists every hot spare in the group with the drive it replaces, for example [0,5] sparing for
     * [0,2], [1,3] sparing for [1,1]. It is empty when the group has no hot spares.
     */
    private String buildSpareString(VolumeGroup volumeGroup)
    {
        StringBuilder string = new StringBuilder();
        boolean isFirst = true;

        for (Drive drive : volumeGroup.getDriveList())
        {
            if (drive.getDriveRecord().isHotSpare())
            {
                if (!isFirst)
                {
                    string.append(", ");
                }

                string.append("[");
                string.append(drive.getDriveRecord().getTray()).append(",");
                string.append(drive.getDriveRecord().getSlot());
                string.append("] sparing for [");
                string.append(drive.getDriveRecord().getSparedForTray()).append(",");
                string.append(drive.getDriveRecord().getSparedForSlot());
                string.append("]");
                isFirst = false;
            }
        }

        return string.toString();
    }

    /**
     * Validated groups are renumbered 1, 2, 3 and so on in sequence order. Non-numeric labels are
     * always replaced. labelInteger keeps its previous value when parsing fails, so isNotNumeric
     * forces the rewrite in that case.
     */
    private void reAlignVolumeGroupUserLabel()
    {
        int index = 1;
        int labelInteger = 0;
        boolean isNotNumeric = false;

        Set<VolumeGroup> sortedVolumeGroups = new TreeSet<>(new VolumeGroupComparator());
        sortedVolumeGroups.addAll(m_VolumeGroups.values());

        for (VolumeGroup volumeGroup: sortedVolumeGroups)
        {
            if (volumeGroup.isValidated())
            {
                try
                {
                    labelInteger = Integer.parseInt(volumeGroup.m_UserLabel);
                }
                catch (NumberFormatException e)
                {
                    isNotNumeric = true;
                }

                if ((labelInteger != index) || isNotNumeric)
                {
                    volumeGroup.m_UserLabel = Integer.toString(index);
                    // The record label is overwritten too, so buildRecoveryCommand sees no
                    // difference and writes no label-changed note for renumbering.
                    volumeGroup.m_VolumeGroupRecord.m_UserLabel = volumeGroup.m_UserLabel;
                }

                // Reset for every validated group, so a parse failure affects only that group's
                // decision.
                isNotNumeric = false;
                index++;
            }
        }
    }

//-------------------------------------------------------------------------------------------------
// Private Inner Classes
//-------------------------------------------------------------------------------------------------

    private class VolumeGroupComparator implements Comparator<VolumeGroup>
    {
        /**
         * Ascending, so groups read earlier are processed and emitted first.
         */
        public int compare(VolumeGroup left, VolumeGroup right)
        {
            // Ascending order by sequence number

            return left.m_SequenceNumber - right.m_SequenceNumber;
        }
    }

    private class VolumeComparator implements Comparator<Volume>
    {
        /**
         * Descending, so newer volume records are checked for label conflicts first.
         */
        public int compare(Volume left, Volume right)
        {
            // Descending order by sequence number

            return right.m_SequenceNumber - left.m_SequenceNumber;
        }
    }

    private class DriveComparator implements Comparator<Drive>
    {
        public int compare(Drive left, Drive right)
        {
            // Orders by tray, then by slot within a tray.
            int result = left.m_DriveRecord.m_Tray - right.m_DriveRecord.m_Tray;

            if (result == 0)
            {
                result = left.m_DriveRecord.m_Slot - right.m_DriveRecord.m_Slot;
            }

            return result;
        }
    }
}
