/*
 * Parses dotted version strings into major, minor and patch numbers and compares them.
 * compareVersionStrings parses both strings and passes them to compareVersions. compareVersions
 * returns -1 when the first version is higher, 1 when it is lower and 0 when they are equal, the
 * reverse of the usual comparator sign.
 */
package com.obnomex.p4pnext.util;

public class VersionUtils
{
    public static class VersionNumber
    {
        int major;
        int minor;
        int patch;
    }

    public static VersionNumber parseVersion(String version)
    {
        VersionNumber vn = new VersionNumber();

        String[] parts = version.split("\\.");
        if (parts.length > 0)
        {
            for (int i = 0; i < parts.length; i++)
            {
                if (i == 0)
                {
                    try
                    {
                        vn.major = Integer.parseInt(parts[i]);
                    }
                    catch (NumberFormatException e)
                    {
                        vn.major = 0;
                    }
                }
                else if (i == 1)
                {
                    try
                    {
                        vn.minor = Integer.parseInt(parts[i]);
                    }
                    catch (NumberFormatException e)
                    {
                        vn.minor = 0;
                    }
                }
                else if (i == 2)
                {
                    try
                    {
                        vn.patch = Integer.parseInt(parts[i]);
                    }
                    catch (NumberFormatException e)
                    {
                        vn.patch = 0;
                    }
                }
            }
        }
        else
        {
            vn.major = 0;
            vn.minor = 0;
            vn.patch = 0;
        }
        return vn;
    }


    /**
     * The first of major, minor and patch that differs decides, compared as numbers, so 1.2.0
     * against 1.10.0 gives 1 (first lower).
     */
    public static int compareVersions(VersionNumber version1, VersionNumber version2)
    {
        int comparisonResult = 0;

        if (version1.major != version2.major || version1.minor != version2.minor || version1.patch != version2.patch)
        {
            if (version1.major > version2.major)
            {
                comparisonResult = -1;
            }
            else if (version1.major < version2.major)
            {
                comparisonResult = 1;
            }
            else if (version1.major == version2.major && version1.minor > version2.minor)
            {
                comparisonResult = -1;
            }
            else if (version1.major == version2.major && version1.minor < version2.minor)
            {
                comparisonResult = 1;
            }
            else if (version1.major == version2.major && version1.minor == version2.minor && version1.patch > version2.patch)
            {
                comparisonResult = -1;
            }
            else if (version1.major == version2.major && version1.minor == version2.minor && version1.patch < version2.patch)
            {
                comparisonResult = 1;
            }
        }
        return comparisonResult;
    }

    /**
     * For example ("2.3", "2.4.1") parses to 2.3.0 and 2.4.1 and returns 1.
     */
    public static int compareVersionStrings(String version1, String version2)
    {
        return compareVersions(parseVersion(version1), parseVersion(version2));
    }
}
