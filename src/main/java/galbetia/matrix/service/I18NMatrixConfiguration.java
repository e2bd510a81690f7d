package galbetia.matrix.service;

/**
 * Configuration with explicit hosts. Addresses are given as bare host names, optionally with port.
 */
public class I18NMatrixConfiguration implements Configuration {

    private String mRouterAddress;
    private String mGatewayAddress;
    private String mDomainName;
    private String mRedirectAddress;
    private String mRegionDes;
    private long mDomainId;



    public I18NMatrixConfiguration(final String domainName, long domainId, final String routerAddress, final String gatewayAddress, final String redirectAddress,
                       final String regionDesc) {
        mDomainName = domainName;
        mDomainId = domainId;
        mRouterAddress = routerAddress;
        mGatewayAddress = gatewayAddress;
        mRedirectAddress = redirectAddress;
        mRegionDes = regionDesc;
    }


    @Override
    public String getRouterAddress(){
        return "https://" +mRouterAddress;
    }

    @Override
    public String getGatewayAddress(){
        return "https://" +mGatewayAddress;
    }

    @Override
    public String getDomainName(){
        return mDomainName;
    }

    @Override
    public String getRedirectAddress(){
        return "https://" +mRedirectAddress;
    }

    @Override
    public String getRegionDes(){
        return mRegionDes;
    }

    @Override
    public long getDomainId(){
        return mDomainId;
    }

}
