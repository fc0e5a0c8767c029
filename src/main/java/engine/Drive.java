package engine;

/**
 * This class holds a Drive record.  A newer record only replaces the current one
 * when it is not MISSING and its SerialNumber is not blank.
 */
public class Drive
{
	/**
	 * The sequence number of the record currently held. It is replaced together with the record.
	 */
	int m_SequenceNumber;
	DriveRecord m_DriveRecord;
	VolumeGroup m_VolumeGroup;  // Set when a VolumeGroup being validated claims this drive
	
	public Drive(int sequenceNumber, DriveRecord driveRecord)
	{
		m_SequenceNumber = sequenceNumber;
		m_DriveRecord = driveRecord;
		m_VolumeGroup = null;
	}
	
	public DriveRecord getDriveRecord() {  return m_DriveRecord; }
	public int getSequenceNumber() {  return m_SequenceNumber; }
	
	/**
	 * Update the Drive's record with a new record for the same drive, unless the new
	 * record is missing or has a blank serial number.
	 * @param newSequenceNumber
	 * @param newDriveRecord
	 */
	public void update(int newSequenceNumber, DriveRecord newDriveRecord)
	{
		if (newDriveRecord.getWwn().equals(m_DriveRecord.getWwn())) {
			if (!newDriveRecord.isMissing() && newDriveRecord.getSerialNumber().length() > 0) {
				m_DriveRecord = newDriveRecord;
				m_SequenceNumber = newSequenceNumber;
			}
		}
	}
	
	/**
	 * Emit a diagnostic dump of the object to System.out
	 */
	public void dump() {
		System.out.println("*** DRIVE: SequenceNumber=" + m_SequenceNumber);
		m_DriveRecord.dump();
	}
};
