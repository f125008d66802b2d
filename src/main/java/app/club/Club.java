/*
 * Immutable pairing of a club number with its name; toString returns the name, which is what
 * ArrayAdapter displays.
 */
package app.club;

public class Club
{
	private final int id;
	private final String name;

	public Club(int id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
