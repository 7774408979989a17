/*
 * Holds a key-to-string settings map loaded from the local settings reader. When a configuration
 * service origin is set, it overwrites the endpoint settings with URLs fetched from the config
 * service. The constructor starts the fetch on the background executor if the device is online.
 * Otherwise it registers a network-change handler that schedules the fetch once a connection
 * appears, and that handler is removed after a successful fetch. getString can also run the fetch
 * synchronously for endpoint keys, and the typed getters parse the string it returns.
 */
package com.belrerel.android.momentum.configuration;

import android.net.NetworkInfo;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.TargetDimension;
import com.belrerel.android.momentum.library.model.Marketplace;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.NetworkUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Proxy service which translates Settings and merges retrieved configurations with the local configurations
 */
@Singleton
public class SettingsService
{

    /** The settings. */
    private Map<String, Object> _settings;

    /** The config service. */
    private ConfigService _configService;

    /** The Localsettings reader. */
    private LocalSettingsReader _localSettingsReader;

    private BackgroundExecutor _backgroundExecutor;

    private NetworkUtils _networkUtils;

    /**
     * Maps each local endpoint setting key to the name used in the config service response. These
     * keys are also the ones for which getString may trigger a fetch.
     */
    static Map<String, String> _endpointMap = new HashMap<String, String>();

    static
    {
        _endpointMap.put("Endpoints/DirectEntitlement", "external_signin");
        _endpointMap.put("Endpoints/DirectEntitlementVersion", "external_signin_version");
        _endpointMap.put("Endpoints/ExplodedContentService", "exploded_content");
        _endpointMap.put("Endpoints/FulfillmentEdge", "edge");
        _endpointMap.put("Endpoints/FulfillmentOrigin", "origin");
        _endpointMap.put("Endpoints/EntitlementOrigin", "entitlement");
        _endpointMap.put("Endpoints/LoggingService", "logging");
    }

    @Inject
    public SettingsService(final ConfigService configService, final LocalSettingsReader localSettingsReader, final BackgroundExecutor backgroundExecutor, final NetworkUtils networkUtils)
    {
        this._configService = configService;
        this._localSettingsReader = localSettingsReader;
        this._backgroundExecutor = backgroundExecutor;
        this._networkUtils = networkUtils;
        // The map must be loaded before the getString call below reads it. The refresher and
        // handler field initializers have already run at this point, so both are non-null here.
        this._settings = this._localSettingsReader.getSettings();
        // The origin key is not in _endpointMap, so this lookup never starts a fetch or recurses.
        if (!Strings.isNullOrEmpty(this.getString("Endpoints/ConfigurationServiceOrigin")))
        {
            if (this._networkUtils.isOnline())
            {
                this._backgroundExecutor.execute(this._endpointSettingsRefresher);
            }
            else
            {
                // While offline, the fetch is deferred until the handler sees the device come
                // online.
                this._networkUtils.getNetworkChangedSignal().add(this._networkChangeHandler);
            }
        }
        else
        {
            DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");
        }
    }

    /**
     * run is synchronized on the Runnable, so a background run and a synchronous run from
     * getString cannot interleave. After one success, the hasRetrievedEndpoints check makes any
     * later run do nothing.
     */
    private Runnable _endpointSettingsRefresher = new Runnable()
    {
        @Override
        public synchronized void run()
        {
            if (!SettingsService.this._configService.hasRetrievedEndpoints())
            {
                ConfigService.ViewerRoleResponse response = SettingsService.this._configService.getViewerRoleEndpoints(SettingsService.this.getString("Endpoints/ConfigurationServiceOrigin"), SettingsService.this.getString("AccountId"),
                        SettingsService.this.getString("IntegratorId"), null);
                // If the fetch failed, nothing changes and the handler stays registered, so the
                // next network change or endpoint lookup retries.
                if(SettingsService.this._configService.hasRetrievedEndpoints()){
	                DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : Apply configuration from service: ");
	                for(java.util.Map.Entry<String, String> entry : _endpointMap.entrySet())
	                {
	                    DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " + entry.getKey() + " : " + response.endpoints.get(entry.getValue()));
	                    String registeredEndpoints = response.endpoints.get(entry.getValue());
	                    if(SettingsService.this._settings.containsKey(entry.getKey()))
	                    {
	                        registeredEndpoints = replaceRootPath(registeredEndpoints, SettingsService.this._settings.get(entry.getKey()).toString());
	                    }
	                    // A key with no local entry gets the service value exactly as received.
	                    SettingsService.this._settings.put(entry.getKey(), registeredEndpoints);
	                }
	                // The handler is removed only on success, ending further retries.
	                SettingsService.this._networkUtils.getNetworkChangedSignal().remove(SettingsService.this._networkChangeHandler);
                }
            }
        }
    };
    
    /**
     * If either URL fails to parse, the local URL is returned unchanged. If building the combined
     * URL fails, the parsed service URL is returned as it was.
     */
    private String replaceRootPath(String configServiceUrlStr, String localUrlStr)
    {
        URL c_url;
        try
        {
        	c_url  = new URL(configServiceUrlStr);
        }
        catch (MalformedURLException e1)
        {
        	DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service." + configServiceUrlStr);
            return localUrlStr;
        }
        
        URL l_url;
        try
        {
           l_url = new URL(localUrlStr);
        }
        catch (MalformedURLException e1)
        {
        	DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting." + localUrlStr);
            return localUrlStr;
        }
        
        try
        {
        	// Only paths are joined, so any query or fragment in either URL is dropped.
        	c_url = new URL(c_url.getProtocol(), c_url.getHost(), c_url.getPort(), (c_url.getPath() + l_url.getPath()));
        }
        catch (MalformedURLException e)
        {
        	DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");
        }
        
        return c_url.toString();
    }

    /**
     * Reacts to every network change. Extra scheduled refreshes after a success are harmless
     * because of the refresher's retrieved check.
     */
    private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>()
    {
        @Override
        public void onDispatch(NetworkInfo networkInfo)
        {
            if (SettingsService.this._networkUtils.isOnline())
            {
                SettingsService.this._backgroundExecutor.execute(SettingsService.this._endpointSettingsRefresher);
            }
        }
    };

    /**
     * For an endpoint key, with an origin set, endpoints not yet retrieved and the device online,
     * this runs the fetch on the calling thread. The caller then blocks on the network and on the
     * refresher's lock. Stored values read here must be Strings.
     */
    public String getString(String key)
    {
        String loadedVaue = null;
        if (_endpointMap.containsKey(key))
        {
            if (!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin")))
            {
                if (!this._configService.hasRetrievedEndpoints())
                {
                    if (this._networkUtils.isOnline())
                    {
                        this._endpointSettingsRefresher.run();
                    }
                }
            }
        }
        loadedVaue = (String) _settings.get(key);
        return loadedVaue;
    }

    public Integer getInteger(String key)
    {
        String str = getString(key);
        // Gives null for a missing key, non-numeric text or a value outside int range. For
        // example, "12" gives 12 and "1.5" gives null.
        return str != null ? Ints.tryParse(str) : null;
    }

    public Float getFloat(String key)
    {
        String str = getString(key);
        // Gives null for a missing key or text that does not parse as a float.
        return str != null ? Floats.tryParse(str) : null;
    }

    public Boolean getBoolean(String key)
    {
        Boolean bool = null;

        String str = getString(key);
        if (str != null)
        {
            // The match ignores case, and any other text gives null. For example, "TRUE" gives
            // true and "yes" gives null.
            if ("true".equalsIgnoreCase(str))
            {
                bool = true;
            }
            else if ("false".equalsIgnoreCase(str))
            {
                bool = false;
            }
        }

        return bool;
    }

    public Marketplace getMarketplace()
    {
        Marketplace marketPlace = null;
        try
        {
            // The match is case-sensitive, so "amazon" gives NONE. A missing Marketplace key makes
            // equals throw, and the catch below turns that into NONE.
            marketPlace = (getString("Marketplace").equals("GooglePlay")) ? Marketplace.GOOGLE : (getString("Marketplace").equals("Samsung")) ? Marketplace.SAMSUNG : (getString("Marketplace").equals("Amazon")) ? Marketplace.AMAZON : Marketplace.NONE;

        }
        catch (Throwable t)
        {
            marketPlace = Marketplace.NONE;
        }
        return marketPlace;
    }

    public Collection<TargetDimension> getSupportedRenditions()
    {
        // Reads the map directly, bypassing getString, and expects the stored value to be a
        // collection of TargetDimension.
        return (Collection<TargetDimension>) _settings.get("SupportedRenditions");
    }
    
    public String getSupportedRenditionsAsServerString()
    {
        Collection<TargetDimension> supportedRenditions = getSupportedRenditions();
        // Joins the elements' string forms with commas. An empty or missing collection gives null
        // rather than an empty string.
        return supportedRenditions != null && supportedRenditions.size() > 0 ? Joiner.on(",").join(supportedRenditions) : null;
    }
    
    public boolean isAdobeContentViewer(){
        // True when AccountId is missing or empty.
        return Strings.isNullOrEmpty(getString("AccountId"));
    }
}
