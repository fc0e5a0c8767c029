package engine;

/**
 * This class wraps a Drive line in the array configuration file.
 * It appears as:
 * <PRE>
 * Drive,wwn,"tray,slot",Missing
 * Drive,wwn,"tray,slot",serialNumber,volumeGroupWwn,status,isHotSpare,"sparedForTray,sparedForSlot"
 * </PRE>
 * The location may also be given as "tray,drawer,slot".
 */
public class DriveRecord
{
	/**
	 * For a Missing record only the WWN and location are set. Serial number and volume-group WWN
	 * stay null.
	 */
	protected String m_Wwn;
	protected String m_SerialNumber;
	protected String m_VolumeGroupWwn;
	protected boolean m_IsMissing = false;
	protected boolean m_IsHotSpare = false;
	protected int m_Status = -1;
	protected int m_SparedForTray = -1;
	protected int m_SparedForSlot = -1;
	protected int m_Tray = -1;
	protected int m_Slot = -1;
	protected int m_Drawer = -1;  // Drawer number in tray identified by m_Tray when the location has three parts.  Otherwise == -1.
	/**
	 * Set only when the location has three parts.
	 */
	public boolean m_IsWembley = false;
	
	/**
	 * Create a DriveRecord from parsed strings describing various fields in the Drive line
	 * @param words
	 * @throws Exception if the record is invalid or truncated
	 */
	public DriveRecord(String[] words)
		throws Exception
	{
		// At least four fields are needed so words[3], either Missing or the serial number, can be
		// read.
		if (words.length < 4 || !words[0].equals("Drive")) {
			throw new Exception("Invalid Drive record");
		}
		
		int i = 1;
		m_Wwn = words[i++];
		// The location is a quoted field containing commas, so it arrives as one word and is split
		// again here.
		String[] locationWords = CsvParser.splitWords(words[i++]);
		// Any other number of parts leaves tray, drawer and slot at -1.
		if (locationWords.length == 2) {
			m_Tray = Integer.parseInt(locationWords[0]);
			m_Slot = Integer.parseInt(locationWords[1]);
		} else if (locationWords.length == 3) {
			m_IsWembley = true;
			m_Tray = Integer.parseInt(locationWords[0]);
			m_Drawer = Integer.parseInt(locationWords[1]);
			m_Slot = Integer.parseInt(locationWords[2]);
		} 

		if (words[i].equals("Missing")) {
			m_IsMissing = true;
			i++;
		} else {
			// If not missing, must have at least 8 fields
			if (words.length < 8) {
				throw new Exception("Truncated Drive record");
			}

			m_IsMissing = false;
			// A non-missing record is read from indices 3 through 7.
			m_SerialNumber = words[i++];
			m_VolumeGroupWwn = words[i++];
			// A non-numeric status or location throws NumberFormatException out of the
			// constructor.
			m_Status = Integer.parseInt(words[i++]);
			m_IsHotSpare = words[i++].equalsIgnoreCase("true");
			// The spared-for location stays -1,-1 unless it has exactly two parts; "2,5" gives
			// tray 2, slot 5.
			locationWords = CsvParser.splitWords(words[i++]);
			if (locationWords.length == 2) {
				m_SparedForTray = Integer.parseInt(locationWords[0]);
				m_SparedForSlot = Integer.parseInt(locationWords[1]);
			}
		}
	}
	
	public void dump() {
		System.out.println("*** DRIVE:");
		System.out.println("   >> Wwn=" + m_Wwn);
		System.out.println("   >> IsMissing=" + m_IsMissing);
		System.out.println("   >> Tray=" + m_Tray);
		System.out.println("   >> Slot=" + m_Slot);
		System.out.println("   >> SerialNumber=" + m_SerialNumber);
		System.out.println("   >> VolumeGroupWwn=" + m_VolumeGroupWwn);
		System.out.println("   >> Status=" + m_Status);
		System.out.println("   >> IsHotSpare=" + m_IsHotSpare);
		System.out.println("   >> SparedForTray=" + m_SparedForTray);
		System.out.println("   >> SparedForSlot=" + m_SparedForSlot);
	}
	
	public String getWwn() { return m_Wwn; }
	public boolean isMissing() { return m_IsMissing; }
	public int getTray() { return m_Tray; }
	public int getSlot() { return m_Slot; }
	public String getSerialNumber() { return m_SerialNumber; }
	public String getVolumeGroupWwn() { return m_VolumeGroupWwn; }
	public int getStatus() { return m_Status; }
	public boolean isHotSpare() { return m_IsHotSpare; }
	public int getSparedForTray() { return m_SparedForTray; }
	public int getSparedForSlot() { return m_SparedForSlot; }
};
