/*
 * Holds a fixed version string and build time in static fields, which two static getters return
 * unchanged.
 */
package ui;

/**
 * Container for compiled-in version information.
 */
public class VersionStamp
{
  private static String m_Version = "90.00.X5.19";
  private static String m_BuildTime = "Wed Jun 02 10:01:35 CDT 2010";

  public static String getVersion()
  {
    return m_Version;
  }
  public	static String getBuildTime()
  {
    return m_BuildTime;
  }
}
