/*
 * Holds the driver's fixed version string and build coordinates, and derives the major and minor
 * numbers from the string once, when the class loads.
 */
package com.galrilor.jdbcdriver;

public final class DriverVersion
{
    private static final String version = "4.0.7-SNAPSHOT";

    private static final String groupId = "com.galrilor";
    private static final String artifactId = "rapids-jdbc";


    private static final int majorVersion;
    private static final int minorVersion;
    private static final boolean isSnapshot;
    
    static {
        // 4.0.7-SNAPSHOT splits into 4, 0 and 7-SNAPSHOT, giving major 4 and minor 0; the '-'
        // split removes a suffix on the minor part, e.g. 4.1-SNAPSHOT gives 1. A string with no
        // '.' fails class initialization.
        String[] components = version.split("\\.");
        majorVersion= Integer.parseInt(components[0]);
        minorVersion= Integer.parseInt(components[1].split("-")[0]);
        isSnapshot = version.contains("-SNAPSHOT");
    }

    public static String getVersion()
    {
        return version;
    }
 
    public static int getMajorVersion()
    {
        return majorVersion;
    }
    
 
    public static int getMinorVersion()
    {
        return minorVersion;
    }


    public static String getArtifactId()
    {
        return artifactId;
    }
    


    public static String getGroupId()
    {
        return groupId;
    }

}
