/*
 * Fixed lookup from club number to Club, filled once by the static initializer before any call to
 * findById.
 */
package app.club;

import java.util.HashMap;

public class ClubTable
{
	private static HashMap<Integer, Club> clubsById;


	/**
	 * Returns null for any number not in the map, such as 35 or anything below 0 or above 38;
	 * ClubDataLoader labels such clubs --.
	 */
	public static Club findById(int id)
	{
		return clubsById.get(id);
	}

	/**
	 * Numbers 0 to 34 and 36 to 38 are mapped, each Club stored under its own id; the int keys are
	 * boxed and compared by value.
	 */
	static
	{
		clubsById = new HashMap<>();
		clubsById.put(0, new Club(0, "--"));
		clubsById.put(1, new Club(1, "Dr"));
		clubsById.put(2, new Club(2, "3w"));
		clubsById.put(3, new Club(3, "4w"));
		clubsById.put(4, new Club(4, "5w"));
		clubsById.put(5, new Club(5, "7w"));
		clubsById.put(6, new Club(6, "9w"));
		clubsById.put(7, new Club(7, "H1"));
		clubsById.put(8, new Club(8, "H2"));
		clubsById.put(9, new Club(9, "H3"));
		clubsById.put(10, new Club(10, "H4"));
		clubsById.put(11, new Club(11, "H5"));
		clubsById.put(12, new Club(12, "H6"));
		clubsById.put(13, new Club(13, "H7"));
		clubsById.put(14, new Club(14, "2i"));
		clubsById.put(15, new Club(15, "3i"));
		clubsById.put(16, new Club(16, "4i"));
		clubsById.put(17, new Club(17, "5i"));
		clubsById.put(18, new Club(18, "6i"));
		clubsById.put(19, new Club(19, "7i"));
		clubsById.put(20, new Club(20, "8i"));
		clubsById.put(21, new Club(21, "9i"));
		clubsById.put(22, new Club(22, "PW"));
		clubsById.put(23, new Club(23, "GW"));
		clubsById.put(24, new Club(24, "SW"));
		clubsById.put(25, new Club(25, "LW"));
		clubsById.put(26, new Club(26, "P"));
		clubsById.put(27, new Club(27, "X1"));
		clubsById.put(28, new Club(28, "X2"));
		clubsById.put(29, new Club(29, "X3"));
		clubsById.put(30, new Club(30, "X4"));
		clubsById.put(31, new Club(31, "X5"));
		clubsById.put(32, new Club(32, "PS"));
		clubsById.put(33, new Club(33, "OB"));
		clubsById.put(34, new Club(34, "LB"));
		clubsById.put(36, new Club(36, "1i"));
		clubsById.put(37, new Club(37, "TS"));
		clubsById.put(38, new Club(38, "**"));
	}
}
