/*
 * Holds three integer resource identifiers as public constants for use elsewhere.
 */
package resids;

/**
 * Resource identifiers.
 */
public final class ResourceIds
{
    public static final int resIdFirst = 2130968626;
    public static final int resIdSecond = 2130969157;
    public static final int resIdThird = 2130969367;
}
