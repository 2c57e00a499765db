/*
 * Collects the app-wide constants: sentinel values, log file names, permission and activity
 * request and result codes, and web service error codes. It also holds geographic scale factors,
 * status and traffic-light ids, map and navigation choices, GPS timings, service addresses, list
 * colours and retry delays.
 */
package com.melnobex.riromobile.globals;

public class Consts {
    /**
     * Sentinel for an unset int. Globals starts MapProviderId, NavigationType and VehicleStatus at
     * this value, and GetStopIndex returns it when no stop is found.
     */
    public static final int cNotDefined                                 = -1;
    public static final int cNoGeocode                                  = -1000;
    public static final String cNoValueString                           = "--";

    public static final String cLogLogFilename                          = "riro_log.txt";
    public static final String cGPSLogFilename                          = "riro_gps.txt";

    /**
     * Codes passed with permission requests, one per case, so the result callback can tell which
     * request answered.
     */
    public static final int cRequestPermissionAccessFineLocation        = 1;
    public static final int cRequestPermissionCallPhone                 = 2;
    public static final int cRequestPermissionWriteExternalStorageGPSLogging = 3;
    public static final int cRequestPermissionWriteExternalStorageLogLogging = 4;

    /**
     * Request codes start other activities, and result codes come back through setResult. The two
     * sets are compared in different places, so equal numbers across them, such as 1003, do not
     * clash.
     */
    public static final int cRequestCodeDrivers                         = 1001;
    public static final int cRequestCodeVehicles                        = 1002;
    public static final int cRequestCodeDepots                          = 1003;
    public static final int cRequestCodeOptions                         = 1000;

    /**
     * VehiclesActivity, for example, finishes with cResultCodeVehicleCredentialsSaved.
     */
    public static final int cResultCodeDriverCredentialsSaved           = 1003;
    public static final int cResultCodeVehicleCredentialsSaved          = 1004;
    public static final int cResultCodeDepots                           = 1005;
    public static final int cResultCodeOptionsCredentialsSaved          = 1000;
    public static final int cResultCodeOptionsNavigationSaved           = 1001;
    public static final int cResultCodeOptionsMailSaved                 = 1002;

    /**
     * Error values reported by the web service. 0 means success, and each negative value names the
     * credential field that was rejected.
     */
    public static final int cWebServiceError_NoError                    = 0;
    public static final int cWebServiceError_InvalidWSMobileKey         = -117;
    public static final int cWebServiceError_InvalidDriverUserDefinedId = -115;
    public static final int cWebServiceError_InvalidVehicleUserDefinedId= -111;
    public static final int cWebServiceError_InvalidDepotUserDefinedId  = -102;

    /**
     * Kilometres per unit of Y and of X. A Y difference of 0.01 is about 1.113 km, and an X
     * difference of 0.01 is about 0.703 km, so each axis is scaled separately.
     */
    public static final double cGeoYUnitInKm                            = 111.3031667;
    public static final double cGeoXUnitInKm                            = 70.29216667; // cGeoXUnitInKm * X = cGeoYUnitInKm * Y
    /**
     * 60 * 60 * 24 = 86400 seconds.
     */
    public static final int cSecondsADay                                = 60 /* min */ * 60 /* sec */ * 24 /* hour */;
    public static final int cDoublePrecision                            = 10;

    public static final int cVehicleStatusBreak                         = 0;
    public static final int cVehicleStatusDriving                       = 1;

    /**
     * Traffic-light ids act as the level passed to Logger.Add; Globals logs a credentials save
     * with green.
     */
    public static final int cTrafficLightIdRed                          = 0;
    public static final int cTrafficLightIdYellow                       = 1;
    public static final int cTrafficLightIdGreen                        = 2;

    public static final int cMapProviderIdxServers                      = 1;
    public static final int cMapProviderIdOpenStreetMaps                = 2;
    public static final int cMapProviderIdCEDA                          = 3;

    public static final int cMapProviderOpenStreetMapsZoomLevelMin      = 1;
    public static final int cMapProviderOpenStreetMapsZoomLevelMax      = 19;

    /**
     * Navigation choices stored in Globals.NavigationType, which stays cNotDefined until one is
     * chosen.
     */
    public final static int cNavigationGeo                              = 0;
    public final static int cNavigationGoogleNavigation                 = 1;
    public final static int cNavigationSygic                            = 2;
    public final static int cNavigationAponia                           = 3;
    public final static int cNavigationYandex                           = 4;
    public final static int cNavigationCityGuide                        = 5;
    public final static int cNavigationOsmAnd                           = 6;
    public final static int cNavigationWaze                             = 7;

    /**
     * 1 * 1000 = 1000 ms between position updates, and fixes are compared against an accuracy of
     * 20 m.
     */
    public static final int cGPSPositionUpdateInterval                  = (1 /* sec */ * 1000 /* ms */);
    public static final float cGPSPositionAcceptableAccuracy            = 20; // m
    /**
     * 15 * 60 * 1000 = 900000 ms, i.e. fifteen minutes.
     */
    public static final int cGPSSendDelay                               = (15 /* min */ * 60 /* sec */ * 1000 /* ms */);
    /**
     * 2 m/s equals 7.2 km/h.
     */
    public static final float cGPSStopMaximumSpeed                      = 2.0f; // m/sec

    public static final int cGPSPositionTypeDriving                     = 0;
    public static final int cGPSPositionTypeBreak                       = 1;

    /**
     * WSDL addresses for the development and production services, each in HTTP and HTTPS form,
     * plus the namespace shared by all four.
     */
    public static final String cWebServiceWSDLHttp_Development          = "http://www.routing-service.example/app_dev/MobileWebService2Interface?wsdl";
    public static final String cWebServiceWSDLHttps_Development         = "https://www.routing-service.example/app_dev/MobileWebService2Interface?wsdl";
    public static final String cWebServiceWSDLHttp                      = "http://www.routing-service.example/app/MobileWebService2Interface?wsdl";
    public static final String cWebServiceWSDLHttps                     = "https://www.routing-service.example/app/MobileWebService2Interface?wsdl";
    public static final String cWebServiceNamespace                     = "http://webservice.routing-service.example/";

    public static final String cApplicationName                         = "Fleet Routing";

    public static final boolean cDevelopmentMode                        = false;

    /**
     * ARGB colours whose alpha of 0x30 keeps them mostly transparent. The array length, two, sets
     * how often AlternateColorAdapter repeats its pattern.
     */
    public static final int[] cListViewBackgroundColors                 = { 0x30ffffff, 0x30909090 };

    /**
     * Both retry delays are 1 * 60 * 1000 = 60000 ms.
     */
    public static final int cGetMinimumClientVersionRetryDelay          = (1 /* min */ * 60 /* sec */ * 1000 /* ms */);
    public static final int cGetSetupRetryDelay                         = (1 /* min */ * 60 /* sec */ * 1000 /* ms */);
    /**
     * Partly transparent ARGB colour, again with alpha 0x30.
     */
    public static final int cRouteColor                               = 0x308d6dd7;
}
