/*
 * Derives service addresses from a run mode and a region code. Sandbox mode and test mode each use
 * one fixed host whatever the region; any other mode counts as production and picks a
 * region-specific host. Router addresses use https, while gateway and redirect addresses use http
 * with ports 9001 and 9100.
 */
package galbetia.matrix.service;

public class MatrixConfiguration implements Configuration {

    private static final String TEST_HOST = "test.galbetia.cn";
    private static final String SANDBOX_HOST = "sandbox.galbetia.cn";
    private static final String ROUTER_HOST = "router.galbetia.cn";
    private static final String GATEWAY_HOST = "ws.galbetia.cn";
    private static final String REDIRECT_HOST = "device.galbetia.cn";
    private static String CLOUD_PUBLIC_KEY="0xb8,0xd9,0x35,0xe4,0xd6,0xd8,0xf2,0xd6,0xc8,0x28,0x2f,0x9f,0xd9,0x62,0x48,0xc7,0x96,0xa9,0xed,0x5b,0x5a,0x1a,0x95,0x59,0xd2,0x3c,0xbb,0x5f,0x1b,0x03,0x07,0x3f,0x01,0x00,0x01,0x00";

    public static final int REGION_CHINA = 0;
    public static final int REGION_SOUTHEAST_ASIA = 1;
    public static final int REGION_NORTH_AMERICA = 3;
    public static final int REGION_CENTRAL_EUROPE = 4;


    /**
     * Matrix mode: Test
     */
    public static final int TEST_MODE = 0;

    /**
     * Matrix mode: production
     */
    public static final int PRODUCTION_MODE = 1;

    /**
     * Matrix mode: Sandbox
     */
    static final int SANDBOX_MODE = -1;

    /**
     * Package-visible and immutable; region affects addresses only in production mode.
     */
    final String domainName;
    final int mode;
    final long domainId;
    final int region;

    /**
     * Matrix Service Configuration
     *
     * @param domainName current product domain name
     * @param mode       current matrix running mode, choose from {@link MatrixConfiguration#PRODUCTION_MODE} or {@link MatrixConfiguration#TEST_MODE}
     */
    public MatrixConfiguration(final String domainName, long domainId, final int mode, final int actualRegion) {
        this.domainName = domainName;
        this.domainId = domainId;
        this.mode = mode;
        region = actualRegion;
    }

    /**
     * Maps a region to the short prefix placed before the gateway and redirect hosts. China and
     * any unknown code, such as 2, get an empty prefix, leaving the plain host.
     */
    private String regionPrefix() {
        switch (region) {
            case REGION_NORTH_AMERICA:
                return "us";
            case REGION_CENTRAL_EUROPE:
                return "eu";
            case REGION_SOUTHEAST_ASIA:
                return "ea";
            case REGION_CHINA:
                return "";
            default: return "";
        }
    }

    /**
     * Checks sandbox first, then test, so the region is read only in production. The test host has
     * no explicit port, while the sandbox router and the non-China production routers carry port
     * 9005.
     */
    @Override
    public String getRouterAddress() {
        String host;
        if (mode == SANDBOX_MODE) {
            host = SANDBOX_HOST + ":9005";
        } else if (mode == TEST_MODE) {
            host = TEST_HOST;
        } else {
            switch (region) {
                case REGION_NORTH_AMERICA:
                    host = "usrouter.galbetia.cn:9005";
                    break;
                case REGION_CENTRAL_EUROPE:
                    host = "eurouter.galbetia.cn:9005";
                    break;
                case REGION_SOUTHEAST_ASIA:
                    host = "earouter.galbetia.cn:9005";
                    break;
                case REGION_CHINA:
                    host = ROUTER_HOST;
                    break;
                default:
                    host = ROUTER_HOST;
                    break;
            }
        }
        return "https://" + host;
    }

    @Override
    public String getGatewayAddress() {
        // Example: mode 1 with REGION_CENTRAL_EUROPE puts "eu" before the gateway host and appends
        // port 9001.
        String host = mode == SANDBOX_MODE ? SANDBOX_HOST : (mode == TEST_MODE ? TEST_HOST : (regionPrefix() + GATEWAY_HOST));
        return "http://" + host + ":9001";
    }

    @Override
    public String getDomainName() {
        return domainName;
    }

    @Override
    public String getRedirectAddress() {
        // Same mode and region choice as the gateway, with port 9100.
        String host = mode == SANDBOX_MODE ? SANDBOX_HOST : (mode == TEST_MODE ? TEST_HOST : (regionPrefix() + REDIRECT_HOST));
        return "http://" + host + ":9100";
    }

    /**
     * Defaults to "test", which is kept for TEST_MODE. Sandbox gives "dev", and production maps
     * each region to its short code, with unknown regions treated like China.
     */
    @Override
    public String getRegionDes(){
        String region_description = "test";
        if(mode == SANDBOX_MODE){
            region_description = "dev";
        }else if(mode != TEST_MODE){
            switch (region) {
                case REGION_NORTH_AMERICA:
                    region_description = "bm";
                    break;
                case REGION_CENTRAL_EUROPE:
                    region_description = "oz";
                    break;
                case REGION_SOUTHEAST_ASIA:
                    region_description = "dny";
                    break;
                case REGION_CHINA:
                    region_description = "hb";
                    break;
                default:
                    region_description = "hb";
                    break;
            }
        }
        return region_description;
    }

    @Override
    public long getDomainId() {
        return domainId;
    }
}
