package engine;

/**
 * Single Volume record.
 */
public class VolumeRecord
{
  protected String m_Wwn;
  protected boolean m_IsMissing;
  protected String m_UserLabel;
  protected String m_VolumeGroupWwn;
  protected int    m_BlockSize;
  protected long   m_Capacity;
  protected long   m_Offset;
  protected int    m_SegmentSize;
  protected int    m_Status;
  protected int    m_Action;
  protected String m_DssPrealloc;
  protected int    m_SSID;
  protected int    m_FileVersion;

  /**
   * Parse a single VOLUME record
   *
   * @param   record        the fields of a single line from a saved configuration
   * @param   fileVersion   version of the file the record was read from
   * @throws  Exception if the record is invalid or truncated
   */
  public VolumeRecord(String record[], int fileVersion) throws Exception
  {
    // Three fields guarantee the WWN and the field tested for "Missing" exist.
    if (   record.length < 3
        || record[0].equals("Volume") == false
       )
    {
      throw new Exception("Invalid Volume record");
    }
    int index=1;

    m_FileVersion = fileVersion;

    m_Wwn = record[index++];

    // A "Missing" record keeps only its WWN and file version. The other fields stay null or 0.
    if (record[index].equals("Missing"))
    {
      m_IsMissing = true;
      ++index;
    }
    else
    {
      // Ten fields are the tag, the WWN and the eight fields read below. The two version-2 fields
      // are not covered by this check, so a shorter version-2 record throws
      // ArrayIndexOutOfBoundsException.
      if (record.length < 10)
      {
        throw new Exception("Truncated Volume record");
      }
      m_IsMissing      = false;
      m_UserLabel      = record[index++];
      m_VolumeGroupWwn = record[index++];
      m_BlockSize      = Integer.parseInt(record[index++]);
      // Capacity and offset are parsed as long. The int fields throw NumberFormatException on
      // values outside the int range.
      m_Capacity       = Long.parseLong(record[index++]);
      m_Offset         = Long.parseLong(record[index++]);
      m_SegmentSize    = Integer.parseInt(record[index++]);
      m_Status         = Integer.parseInt(record[index++]);
      m_Action         = Integer.parseInt(record[index++]);

      // Only version 2 carries DssPrealloc and SSID. Other versions leave them null and 0, and any
      // trailing fields are ignored.
      if (m_FileVersion == 2)
      {
        m_DssPrealloc = record[index++];
        m_SSID = Integer.parseInt(record[index++]);
      }
    }
    return;
  }

  /**
   * Diagnostic debug dump
   */
  public void dump()
  {
    System.out.println("*** VOLUME:");
    System.out.println("   >> Wwn=" + m_Wwn);
    System.out.println("   >> IsMissing=" + m_IsMissing);
    System.out.println("   >> UserLabel=" + m_UserLabel);
    System.out.println("   >> VolumeGroupWwn=" + m_VolumeGroupWwn);
    System.out.println("   >> BlockSize=" + m_BlockSize);
    System.out.println("   >> Capacity=" + m_Capacity);
    System.out.println("   >> Offset=" + m_Offset);
    System.out.println("   >> SegmentSize=" + m_SegmentSize);
    System.out.println("   >> Status=" + m_Status);
    System.out.println("   >> Action=" + m_Action);
    // These are printed only for version 2, matching what the constructor parsed.
    if (m_FileVersion == 2)
    {
      System.out.println("   >> dssPrealloc=" + m_DssPrealloc);
      System.out.println("   >> SSID=" + m_SSID);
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
   * Access Method:  getVolumeGroupWwn
   */
  public String getVolumeGroupWwn()
  {
    return m_VolumeGroupWwn;
  }
  /**
   * Access Method:  getBlockSize
   */
  public int getBlockSize()
  {
    return m_BlockSize;
  }
  /**
   * Access Method:  getCapacity
   */
  public long getCapacity()
  {
    return m_Capacity;
  }
  /**
   * Access Method:  getOffset
   */
  public long getOffset()
  {
    return m_Offset;
  }
  /**
   * Access Method:  getSegmentSize
   */
  public int getSegmentSize()
  {
    return m_SegmentSize;
  }
  /**
   * Access Method:  getStatus
   */
  public int getStatus()
  {
    return m_Status;
  }
  /**
   * Access Method:  getAction
   */
  public int getAction()
  {
    return m_Action;
  }
  /**
   * Access Method:  getDssPrealloc
   */
  public String getDssPrealloc()
  {
    return m_DssPrealloc;
  }
  /**
   * Access Method:  getSSID
   */
  public int getSSID()
  {
    return m_SSID;
  }
}
