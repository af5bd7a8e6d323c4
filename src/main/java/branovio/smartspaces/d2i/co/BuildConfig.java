package branovio.smartspaces.d2i.co;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "branovio.smartspaces.d2i.co";
    public final static String BUILD_TYPE = "release";
    public final static String VERSION_NAME = "3.1.47";
    public final static int VERSION_CODE = 20522;
}
