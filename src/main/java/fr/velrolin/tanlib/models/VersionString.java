package fr.velrolin.tanlib.models;

/**
 * Compares dot-separated numeric versions one component at a time. A current version must be set
 * before any comparison.
 */
public class VersionString
{
	/** The ascending order. */
	public static int ORDER_ASCENDING = -1;
	/** The descending order. */
	public static int ORDER_DESCENDING = 1;
	/** The same order. */
	public static int ORDER_SAME = 0;
	/** The current version string. */
	private String _currentVersion;
	
	/** Updates the current version string.
	 * @param version The current version string. eg. 1.0.2 
	 * @return The current VersionString instance.
	 */
	public VersionString currentVersion(String version)
	{
		// Returns this for chaining, e.g. new
		// VersionString().currentVersion("1.2").isOlderThen("1.3").
		_currentVersion = version;
		return this;
	}

	/** Compares the current version string to a given version string. 
	 * @param versionString The given version string. eg. 1.0.2 
	 * @return The order. ORDER_SAME, ORDER_ASCENDING or ORDER_DESCENDING.
	 */
	public int compareToVersion(String versionString)
	{
		int result = ORDER_SAME;
		// Identical strings return ORDER_SAME without parsing.
		if (!_currentVersion.equals(versionString))
		{
			String[] componentSourceVersion = _currentVersion.split("\\.");
			String[] componentComparingVersion = versionString.split("\\.");
			// Components compare as integers, so "1.10" is newer than "1.9". A part that is not an
			// integer, such as "0-beta", throws NumberFormatException.
			for (int indice = 0; indice < componentSourceVersion.length; indice++)
			{			
				int versionSourceInt = Integer.parseInt(componentSourceVersion[indice]);     
				// A component missing from the other version counts as 0, so "1.2.1" compared with
				// "1.2" gives ORDER_DESCENDING.
				int versionComparisonInt = 0;
				if (indice < componentComparingVersion.length)
					versionComparisonInt = Integer.parseInt(componentComparingVersion[indice]); 
				if (versionSourceInt < versionComparisonInt)
				{
					result = ORDER_ASCENDING;
					break;
				}
				if (versionSourceInt > versionComparisonInt)
				{
					result = ORDER_DESCENDING;
					break;
				}
			}
			// When the shared components are equal and the other version has more, the current one
			// is older if one of them is not 0, e.g. "1.2" against "1.2.1" but not against "1.2.0".
			for (int indice = componentSourceVersion.length; result == ORDER_SAME && indice < componentComparingVersion.length; indice++)
				if (Integer.parseInt(componentComparingVersion[indice]) > 0)
					result = ORDER_ASCENDING;
		}		
		return result;
	}
	
	/** Determines if the current version is older then a given one. 
	 * @param version The other version string to compare. eg. 1.0.2
	 * @return True when the current version is older then the given version object, otherwise false. 
	 */
	public boolean isOlderThen(String version)
	{
		return compareToVersion(version) == ORDER_ASCENDING;
	}
	
	/** Determines if the current version is newer then a given one. 
	 * @param version The other version string to compare. eg. 1.0.2
	 * @return True when the current version is newer then the given version object, otherwise false. 
	 */
	public boolean isNewerThen(String version)
	{
		return compareToVersion(version) == ORDER_DESCENDING;
	}
	
	/** Determines if the current version is equal to a given one. 
	 * @param version The other version string to compare. eg. 1.0.2
	 * @return True when the current version is equal to a given one, otherwise false.
	 */
	public boolean isEqualTo(String version)
	{
		return compareToVersion(version) == ORDER_SAME;
	}
	
	/** Determines if the current version is equal to a given one, or if it is older. 
	 * @param version The other version string to compare. eg. 1.0.2
	 * @return True when the current version is equal to a given one, or if it is older, otherwise false.
	 */
	public boolean isEqualOrOlderThen(String version)
	{
		int comparisonResult = compareToVersion(version);
		return comparisonResult == ORDER_ASCENDING || comparisonResult == ORDER_SAME;
	}
	
	/** Determines if the current version is equal to a given one, or if it is newer. 
	 * @param version The other version string to compare. eg. 1.0.2
	 * @return True when the current version is equal to a given one, or if it is newer, otherwise false.
	 */
	public boolean isEqualOrNewerThen(String version)
	{
		int comparisonResult = compareToVersion(version);
		// Anything other than ORDER_ASCENDING means equal or newer.
		return comparisonResult != ORDER_ASCENDING;
	}
}
