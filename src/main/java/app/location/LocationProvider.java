/*
 * Classifies location sources: each constant maps by switch to a course capability and a label,
 * and by list checks to two overlapping families.
 */
package app.location;

public enum LocationProvider {
	UNKNOWN,
	LINX,
	LINXGT,
	GT1,
	GT2,
	SX7,
	SW2,
	FILE,
	SR1,
	LX3,
	LX4;
	
	public boolean isPassive() {
		return false;
	}
	
	public CourseType courseType() {
		switch (this) {
		case LINXGT:
		case LX4:
			return CourseType.WITH_COURSE;
			
		case GT1:
		case GT2:
			return CourseType.SIMPLE;
			
		default: return CourseType.NONE;
		}
	}
	
	/**
	 * UNKNOWN, SX7 and SR1 have no case here and get null.
	 */
	public String displayName() {
		switch (this) {
		case LINXGT:
			return "LinxGT Location Provider";
		case LX4:
			return "LX4 Location Provider";
		case GT1:
		case GT2:
			return "GT Location Provider";
		case LINX:
			return "Linx Location Provider";
		case SW2:
			return "SW2 Location Provider";
		case FILE:
			return "FILE Location Provider";
		case LX3:
			return "LX3 Location Provider";
		}
		
		return null;
	}

	/**
	 * An empty argument list yields false.
	 */
	public boolean isAnyOf(LocationProvider... values) {
		for (LocationProvider value : values) {
			if (this.equals(value)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Matches exactly the constants whose courseType is not NONE; LINXGT and LX4 are also in the
	 * Linx family.
	 */
	public boolean isGtFamily() {
		return isAnyOf(GT1, GT2, LINXGT, LX4);
	}

	public boolean isLinxFamily() {
		return isAnyOf(LINX, LINXGT, SW2, SR1, LX3, LX4);
	}
	
	public enum CourseType {
		NONE,
		SIMPLE,
		WITH_COURSE
	}
}
