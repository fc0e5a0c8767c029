package engine;

/**
 * Single Volume Group record.
 */
public class VolumeGroupRecord
{
  protected String  m_Wwn;
  protected boolean m_IsMissing;
  protected String  m_UserLabel;
  protected int     m_RaidLevel;
  protected boolean m_IsOffline;
  protected String  m_DriveList[];

  /**
   * Parse a single VOLUMEGROUP record
   *
   * @param   record   the fields of a single line from a saved configuration
   * @throws  Exception if the record is invalid or truncated
   */
  public VolumeGroupRecord(String record[]) throws Exception
  {
    // Three fields are the minimum for either form: tag, WWN and one more, so the "Missing" test
    // below always has a field to read.
    if (   record.length < 3
        || record[0].equals("VolumeGroup") == false
       )
    {
      throw new Exception("Invalid VolumeGroup record");
    }
    int index=1;

    m_Wwn  = record[index++];

    // A "Missing" record carries only its WWN. Label, RAID level and offline flag keep their
    // defaults, and the drive list stays null.
    if (record[index].equals("Missing"))
    {
      m_IsMissing = true;
      index++;
    }
    else
    {
      // The full form needs the tag, WWN, label, RAID level, offline flag and at least one drive,
      // so six fields.
      if (record.length < 6)
      {
        throw new Exception("Truncated VolumeGroup record");
      }
      m_IsMissing  = false;
      m_UserLabel  = record[index++];
      m_RaidLevel  = Integer.parseInt(record[index++]);
      // Any value other than "true", in any letter case, reads as not offline.
      m_IsOffline  = record[index++].equalsIgnoreCase("true");
      // Every field after the offline flag is a drive. For example, 8 fields give 3 drives.
      m_DriveList  = new String[record.length - index];
      for (int i=0; i < m_DriveList.length; ++i)
      {
        m_DriveList[i] = record[index++];
      }
    }
    return;
  }

  /**
   * Diagnostic debug dump
   */
  public void dump()
  {
    System.out.println("*** VOLUME GROUP:");
    System.out.println("   >> Wwn=" + m_Wwn);
    System.out.println("   >> IsMissing=" + m_IsMissing);
    System.out.println("   >> UserLabel=" + m_UserLabel);
    System.out.println("   >> RaidLevel=" + m_RaidLevel);
    System.out.println("   >> IsOffline=" + m_IsOffline);
    System.out.println("   >> DriveList:");
    // The null check covers "Missing" records, which have no drive list.
    for (int i=0; m_DriveList != null && i < m_DriveList.length; ++i)
    {
      System.out.println("      " + i + "=" + m_DriveList[i]);
    }
    return;
  }

  /**
   * Access Method:  getWwn
   */
  public String getWwn()
  {
    return m_Wwn;
  }
  /**
   * Access Method:  isMissing
   */
  public boolean isMissing()
  {
    return m_IsMissing;
  }
  /**
   * Access Method:  getUserLabel
   */
  public String getUserLabel()
  {
    return m_UserLabel;
  }
  /**
   * Access Method:  getRaidLevel
   */
  public int getRaidLevel()
  {
    return m_RaidLevel;
  }
  /**
   * Access Method:  isOffline
   */
  public boolean isOffline()
  {
    return m_IsOffline;
  }
  /**
   * Access Method:  getDriveList
   */
  public String[] getDriveList()
  {
    return m_DriveList;
  }
}
