/*
 * Fixed branding values: a user agent name, a server key string and a type code.
 */
package branding;

public class BrandingConstants {
    public static final String USER_AGENT_NAME = "gloCOM GO Android v1.2";
    public static final String SERVER = "server";
    public static final int GLOCOM_TYPE = 0;
}
