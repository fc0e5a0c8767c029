package engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class holds a VolumeGroup record.  A VolumeGroup is only valid when every
 * Drive in its drive list exists and belongs to this VolumeGroup.
 */
public class VolumeGroup
{
	final static int RAID0 = 0;
	final static int RAID1 = 1;
	final static int RAID3 = 3;
	final static int RAID5 = 5;
	final static int RAID6 = 6;

	int m_SequenceNumber;
	VolumeGroupRecord m_VolumeGroupRecord;
	boolean m_IsValidated = false;
	
	/**
	 * Ordered by offset and filled only through addVolume.
	 */
	SortedSet<Volume> m_VolumeSet;
	String m_UserLabel;
	/**
	 * Counts hot-spare entries seen by validate(), which adds to it without resetting it.
	 */
	int m_SpareCount = 0;
	List<Drive> m_DriveList;
	
	public VolumeGroup(int sequenceNumber, VolumeGroupRecord volumeGroupRecord)
	{
		m_SequenceNumber = sequenceNumber;
		m_VolumeGroupRecord = volumeGroupRecord;
		
		m_UserLabel = volumeGroupRecord.m_UserLabel;
		m_VolumeSet = new TreeSet<Volume>(new VolumeOffsetComparator());
		m_DriveList = new ArrayList<Drive>();
	}
	
	public VolumeGroupRecord getVolumeGroupRecord() {  return m_VolumeGroupRecord; }
	public int getSequenceNumber() {  return m_SequenceNumber; }
	public boolean isValidated() { return m_IsValidated; }
	public List<Drive> getDriveList() { return m_DriveList; }
	public int getSpareCount() { return m_SpareCount; }
	
	/**
	 * Update the VolumeGroup's record with a new record for the same group: later records win.
	 * A missing record only marks the current record as missing.
	 * @param newSequenceNumber
	 * @param newVgRecord
	 */
	public void update(int newSequenceNumber, VolumeGroupRecord newVgRecord)
	{
		if (newVgRecord.getWwn().equals(m_VolumeGroupRecord.getWwn())) {
			if (newVgRecord.isMissing()) {
				m_VolumeGroupRecord.m_IsMissing = true;
			} else {
				m_SequenceNumber = newSequenceNumber;
				m_VolumeGroupRecord = newVgRecord;
				
				m_UserLabel = m_VolumeGroupRecord.m_UserLabel;
			}
		}
	}
	
	/**
	 * See whether the VolumeGroup is valid: its drives exist and are valid members of the group.
	 * While scanning its drive list, count the hot spares and collect the drives.
	 * @param drives
	 * @return whether the VolumeGroup is valid
	 */
	public boolean validate(Hashtable<String, Drive> drives) {
		// Stops at the first drive that is unknown or belongs to another group. Drives checked
		// before that keep their link to this group and their spare count. A drive listed twice is
		// counted as a spare twice but added to m_DriveList once.
		String[] driveWwns = m_VolumeGroupRecord.getDriveList();
		boolean valid = true;
		for (int i = 0; i < driveWwns.length && valid; i++) {
			Drive d = drives.get(driveWwns[i]);
			if (d == null || !m_VolumeGroupRecord.getWwn().equals(d.getDriveRecord().getVolumeGroupWwn())) {
				valid = false;
			} else {
				if (d.getDriveRecord().isHotSpare()) {
					m_SpareCount++;
				}
				if (!m_DriveList.contains(d)) {
					m_DriveList.add(d);
					d.m_VolumeGroup = this;
				}
			}	
		}
		
		m_IsValidated = valid;
		return m_IsValidated;
	}
	
	/**
	 * Emit to stdout a line recording the volume group as a recovery command.
	 */
	public void emitRecoveryCommand(Hashtable<String,Drive> drives)
	{
		if (!m_IsValidated) {
			return;
		}

		// Drives are looked up by WWN again, so the command keeps the record's drive order.
		String[] driveWwns = m_VolumeGroupRecord.getDriveList();
		Drive[] driveObjs = new Drive[driveWwns.length];
		for (int i = 0; i < driveObjs.length; i++) {
			driveObjs[i] = drives.get(driveWwns[i]);
		}

		System.out.print("recoverVG");
		System.out.print(" vgwwn=" + m_VolumeGroupRecord.getWwn());
		System.out.print(" raidlevel=" + m_VolumeGroupRecord.getRaidLevel());
		System.out.print(" userlabel=" + m_VolumeGroupRecord.getUserLabel());
		System.out.print(" drives=");
		for (int i = 0; i < driveObjs.length; i++) {
			if (i > 0) System.out.print(",");
			System.out.print(driveObjs[i].getDriveRecord().getWwn());
		}
		System.out.println();
	}
	
	/**
	 * Emit a diagnostic dump of the object to System.out
	 */
	public void dump() {
		System.out.println("*** VOLUME GROUP: SequenceNumber=" + m_SequenceNumber + "; IsValidated=" + m_IsValidated);
		m_VolumeGroupRecord.dump();
	}
	
	/**
	 * Add a volume to the VolumeGroup's volume set, unless it overlaps a Volume already in the set.
	 * @param v - Volume to add to the VolumeGroup's volume set
	 * @return true if the volume was successfully added, or
	 *  false if it overlaps another Volume.
	 */
	public boolean addVolume(Volume v) {
		for (Volume vAdded : m_VolumeSet) {
			if (doVolumesOverlap(v, vAdded)) {
				return false;
			}
		}
		m_VolumeSet.add(v);
		return true;
	}
	
	/**
	 * Determine whether the volume group can be recovered without use of the global spare(s)
	 * @return whether the spare count is within what the RAID level tolerates
	 */
	public boolean isRecoverableWithoutSpares() {
		int neededSpareCount;
		// For RAID1, 6 drives of which 2 are spares gives (6-2)/2 = 2, so up to 2 spares pass.
		// Levels not listed are handled like RAID3 and RAID5.
		switch (m_VolumeGroupRecord.getRaidLevel()) {
		case RAID0:
			neededSpareCount = 0;
			break;
		case RAID1:
			neededSpareCount = (m_DriveList.size() - m_SpareCount) / 2;
			break;
		default:
		case RAID3:
		case RAID5:
			neededSpareCount = 1;
			break;
		case RAID6:
			neededSpareCount = 2;
			break;
		}
		return m_SpareCount <= neededSpareCount;
	}
	
	/**
	 * This method will answer whether two volumes overlap
	 * within the VolumeGroup's different Drives
	 * @param v0
	 * @param v1
	 * @return whether the block ranges of the two volumes overlap
	 */
	private boolean doVolumesOverlap(Volume v0, Volume v1) {
		long v0Start = getStart(v0);
		long v0End = getEnd(v0);
		long v1Start = getStart(v1);
		long v1End = getEnd(v1);
		// Ranges are inclusive, so touching ends count as overlap. The first two tests catch v0's
		// start or end inside v1, and the third catches v1 lying wholly inside v0.
		return (v0Start >= v1Start && v0Start <= v1End)
				|| (v0End >= v1Start && v0End <= v1End)
				|| (v1Start >= v0Start && v1Start <= v0End);
	}
	
	/**
	 * Compute the inclusive ending block on a drive holding the end of the volume
	 * @param v - Volume in question
	 * @return end offset
	 */
	private long getEnd(Volume v) {
		// Data drives per stripe: RAID1 halves the count, RAID3 and RAID5 drop one drive, and
		// RAID6 drops two. Unknown levels throw here.
		int dataDriveCount = m_VolumeGroupRecord.m_DriveList.length;
		switch (m_VolumeGroupRecord.m_RaidLevel) {
		case RAID0:
			break;
		case RAID1:
			dataDriveCount /= 2;
			break;
		case RAID3:
		case RAID5:
			dataDriveCount--;
			break;
		case RAID6:
			dataDriveCount -= 2;
			break;
		default:
			throw new RuntimeException("Unhandled RAID level " + m_VolumeGroupRecord.m_RaidLevel);
		}
		// Capacity is rounded up to a whole stripe. For RAID5 on 5 drives (4 data), 512-byte
		// blocks and a 65536-byte segment give chunkSize 128*4 = 512. A 512000-byte volume is 1000
		// blocks, rounded up to 1024, which is 256 blocks per drive, so the end is offset + 255.
		long capacityBlocks = v.m_VolumeRecord.m_Capacity / v.m_VolumeRecord.m_BlockSize;
		long chunkSize = (v.m_VolumeRecord.m_SegmentSize / v.m_VolumeRecord.m_BlockSize) * dataDriveCount;
		long remainder;
		if ((remainder = capacityBlocks % chunkSize) != 0) {
			capacityBlocks += chunkSize - remainder;
		}
		long blocksPerDrive = capacityBlocks / dataDriveCount;
		return getStart(v) + blocksPerDrive - 1;
	}
	
	
	/**
	 * The offset of the volume, for comparison with the end block of another volume
	 * @param v
	 * @return start offset
	 */
	private long getStart(Volume v) {
		// The offset is treated as a per-drive block position, matching the blocksPerDrive added
		// in getEnd.
		return v.m_VolumeRecord.m_Offset;
	}
	
	/**
	 * Compare Volumes by comparing their offsets
	 */
	private static class VolumeOffsetComparator implements Comparator<Volume> {
		@Override
		public int compare(Volume v0, Volume v1) {
			// Volumes with equal offsets compare equal, so the set would keep only one of them.
			// addVolume already rejects such a pair as overlapping.
			long diff = v0.getVolumeRecord().getOffset() - v1.getVolumeRecord().getOffset();
			int result;
			if (diff < 0) {
				result = -1;
			} else if (diff > 0) {
				result = 1;
			} else {
				result = 0;
			}
			return result;
		}	
	}
};
