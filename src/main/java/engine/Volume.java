package engine;

import java.util.Hashtable;

/**
 * This class holds a Volume record.  A Volume is only valid when its VolumeGroup
 * exists and has been validated, and it does not collide with another Volume within
 * the same VolumeGroup.
 */
public class Volume
{
	int m_SequenceNumber;
	VolumeRecord m_VolumeRecord;
	/**
	 * Set only by validate().
	 */
	boolean m_IsValidated = false;
	
	String m_UserLabel;
	
	public Volume(int sequenceNumber, VolumeRecord volumeRecord)
	{
		m_SequenceNumber = sequenceNumber;
		m_VolumeRecord = volumeRecord;
		
		m_UserLabel = volumeRecord.m_UserLabel;
	}
	
	public VolumeRecord getVolumeRecord() {  return m_VolumeRecord; }
	public int getSequenceNumber() { return m_SequenceNumber; }
	public boolean isValidated() { return m_IsValidated; }
	
	/**
	 * Update the Volume's VolumeRecord from a later VolumeRecord for the same volume.
	 * A missing record only marks the current record as missing.
	 * @param newSequenceNumber
	 * @param newVolumeRecord
	 */
	public void update(int newSequenceNumber, VolumeRecord newVolumeRecord)
	{
		if (newVolumeRecord.getWwn().equals(m_VolumeRecord.getWwn())) {
			if (newVolumeRecord.isMissing()) {
				m_VolumeRecord.m_IsMissing = true;
			} else {
				m_SequenceNumber = newSequenceNumber;
				m_VolumeRecord = newVolumeRecord;
				m_UserLabel = m_VolumeRecord.m_UserLabel;
			}
		}
	}
	
	/**
	 * See whether the Volume is valid: its VolumeGroup exists, has been validated,
	 * and its location within the VolumeGroup is not occupied by another Volume
	 * @param volumeGroups
	 * @return whether the Volume is valid
	 */
	public boolean validate(Hashtable<String,VolumeGroup> volumeGroups) {
		// Fails when the group is absent or not yet validated, so groups must be validated before
		// their volumes. A successful addVolume leaves this Volume in the group's set.
		VolumeGroup vg = volumeGroups.get(m_VolumeRecord.getVolumeGroupWwn());
		if (vg != null && vg.isValidated()) {
			m_IsValidated = vg.addVolume(this);
		} else {
			m_IsValidated = false;
		}
		return m_IsValidated;
	}
	
	/**
	 * Emit to stdout a line recording the volume as a recovery command.
	 */
	public void emitRecoveryCommand() {
		// Volumes that are not validated print nothing.
		if (!m_IsValidated) {
			return;
		}
		
		System.out.print("recoverVolume");
		System.out.print(" wwn=" + m_VolumeRecord.getWwn());
		System.out.print(" userlabel=" + m_VolumeRecord.getUserLabel());
		System.out.print(" capacity=" + m_VolumeRecord.getCapacity());
		System.out.print(" segsize=" + m_VolumeRecord.getSegmentSize());
		System.out.print(" blocksize=" + m_VolumeRecord.getBlockSize());
		System.out.print(" vgwwn=" + m_VolumeRecord.getVolumeGroupWwn());
		System.out.print(" vgOffset=" + m_VolumeRecord.getOffset());
		System.out.println();
	}
	
	/**
	 * Emit a diagnostic dump of the object to System.out
	 */
	public void dump() {
		System.out.println("*** VOLUME: SequenceNumber=" + m_SequenceNumber + "; IsValidated=" + m_IsValidated);
		m_VolumeRecord.dump();
	}
};
